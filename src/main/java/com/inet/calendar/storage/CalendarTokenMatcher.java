package com.inet.calendar.storage;

import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Handles the {@code cal:} search prefix. Calendars with a name token starting with the
 * search value are matched with an {@code IN} condition against the calendar tag.
 */
public class CalendarTokenMatcher implements ConditionTokenMatcher<CalenderEventId> {

    @Nonnull
    @Override
    public String getTag() {
        return "cal";
    }

    @Nonnull
    @Override
    public String getDisplayName() {
        return CalendarServerPlugin.SERVER_MSG.getMsg("calendar.search.field.calendar");
    }

    @Override
    public boolean isSuggestedTag() {
        return true;
    }

    @Override
    public boolean isUsedForFreeSearch() {
        return true;
    }

    @Nonnull
    @Override
    public SearchExpression createSearchExpression(@Nonnull String value, @Nonnull SearchCondition.SearchTermOperator operator,
                                                   boolean quote, boolean useGenericLocale) {
        // Collects the ids of calendars that have at least one name token starting with value,
        // ignoring case. The break adds each id at most once.
        HashSet<String> ids = new HashSet<>();
        for (var entry : CalendarManager.getInstance().getCalendarSearchMetaData().entrySet()) {
            for (String token : TextSearchTokenizer.DEFAULT.tokens(entry.getValue(), 1)) {
                if (token.toLowerCase().startsWith(value.toLowerCase())) {
                    ids.add(entry.getKey());
                    break;
                }
            }
        }
        // An empty set is passed on when no calendar name matches.
        return new SearchCondition(CalendarSearch.CALENDAR, SearchCondition.SearchTermOperator.IN, ids);
    }

    @Nonnull
    @Override
    public Iterator<String> createDisplayValuesIterator(String startsWith, Predicate<CalenderEventId> filter) {
        // Offers the search text of every calendar from the same metadata map used above that
        // starts with the typed prefix, ignoring case.
        String prefix = startsWith != null ? startsWith.toLowerCase() : "";
        return CalendarManager.getInstance().getCalendarSearchMetaData().values().stream()
                .filter(text -> text.toLowerCase().startsWith(prefix)).iterator();
    }

}
