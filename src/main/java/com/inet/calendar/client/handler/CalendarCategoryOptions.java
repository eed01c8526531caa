package com.inet.calendar.client.handler;

import com.inet.annotations.InternalApi;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.id.GUID;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * {@link UISelectOptions} for the calendar category field. Suggests existing categories
 * already used in events plus the typed value itself.
 */
@InternalApi
public class CalendarCategoryOptions implements UISelectOptions {

    /** {@inheritDoc} */
    @Override
    public String getExtensionName() {
        // Key under which these options are registered; changing it detaches any field that refers
        // to it.
        return "calendar.categories";
    }

    /** {@inheritDoc} */
    @Override
    public SelectOption convertValue(Object value) {
        if (value instanceof String s) {
            return new SelectOption(s, s);
        }
        return new SelectOption("", "");
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    @Nonnull
    public SelectOptionResult getSelectValues(@Nonnull SelectOptionsRequest payload) {
        String searchTerm = payload.getSearchTerm();
        String filter = searchTerm != null ? searchTerm.trim() : "";
        List<GUID> visibleIds = CalendarManager.getInstance().listCalendars().stream()
                .map(CalendarMeta::getId)
                .toList();
        Predicate<CalenderEventId> visibleFilter = id -> visibleIds.contains(id.getCalendarId());
        List<String> matches = CalendarSearch.INSTANCE.getCategorySuggestions(filter, visibleFilter);

        int chunkSize = payload.getChunkSize();
        int offset = payload.getCurrentSize();
        // The typed text is offered only when it is non-empty and no suggestion already equals it
        // ignoring case, and it is listed only on the first chunk.
        boolean typedOffered = !filter.isEmpty()
                && !matches.stream().anyMatch(m -> filter.equalsIgnoreCase(m));
        boolean includeTyped = typedOffered && offset == 0;

        List<SelectOption> options = new ArrayList<>();
        // The typed entry takes one slot of the first chunk: a chunk size of 10 yields the typed
        // value plus matches 0 to 8, and the next chunk starts at match 9.
        int databaseStart = typedOffered ? Math.max(0, offset - 1) : offset;
        if (includeTyped) {
            options.add(new SelectOption(filter, filter));
        }
        int databaseEnd = Math.min(matches.size(), databaseStart + chunkSize - (includeTyped ? 1 : 0));
        for (int i = databaseStart; i < databaseEnd; i++) {
            String category = matches.get(i);
            options.add(new SelectOption(category, category));
        }

        // The total counts the typed entry, so it reports one more than the number of matches.
        return new SelectOptionResult(matches.size() + (typedOffered ? 1 : 0), options);
    }
}
