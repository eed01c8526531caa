package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.provider.ProviderSearchResult;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service method for 'calendar.search'.
 * <p>
 * Returns suggested search terms and concrete event results in a single list.
 * When the search phrase is empty only suggestions are returned.
 */
@JsonData
public class CalendarSearchHandler extends ServiceMethod<CalendarSearchHandler.SearchRequest, CalendarSearchHandler.SearchResponse> {

    /**
     * Upper bound on suggestions from the local index; provider suggestions are not limited by it.
     */
    private static final int MAX_SUGGESTED_VALUES = 13;
    /**
     * Cap on event entries in one response, applied separately to the main results and to the
     * fallback fill. It also serves as the per-provider search limit.
     */
    private static final int MAX_EVENT_RESULTS = 20;

    /**
     * Search request payload: the search phrase (may be {@code null}), the view date
     * as ISO local date and the view type ({@code "month"}, {@code "week"},
     * {@code "day"} or {@code "year"}).
     */
    @JsonData
    public static class SearchRequest {

        private String phrase;

        /**
         * Defaults to today in the server's default zone, not the client's zone.
         */
        private String date = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);

        /**
         * Any value other than year, week or day falls back to the six-week month range in
         * computeViewRange.
         */
        private String view = "month";

        /**
         * @return search phrase
         */
        @Nullable
        public String getPhrase() {
            return phrase;
        }

        /**
         * @return view date in ISO format
         */
        @Nonnull
        public String getDate() {
            return date;
        }

        /**
         * @return view type
         */
        @Nonnull
        public String getView() {
            return view;
        }
    }

    /**
     * Search response payload.
     */
    @JsonData
    public static class SearchResponse {

        private List<SearchResultEntry> entries;

        /** Default constructor for JSON deserialization. */
        public SearchResponse() {
            // default
        }

        /**
         * @param entries
         *            result entries
         */
        public SearchResponse(@Nonnull List<SearchResultEntry> entries) {
            this.entries = entries;
        }

        /**
         * @return result entries
         */
        @Nonnull
        public List<SearchResultEntry> getEntries() {
            // Null after deserialization via the default constructor; an empty list is returned
            // instead.
            return entries != null ? entries : Collections.emptyList();
        }
    }

    /**
     * Base class for search result entries.
     */
    @JsonData
    public static class SearchResultEntry {

        private String type;

        /**
         * @return entry type discriminator
         */
        @Nonnull
        public String getType() {
            // Every subclass constructor sets the discriminator, so "" appears only for a plain
            // base instance.
            return type != null ? type : "";
        }

        /**
         * @param type
         *            entry type discriminator
         */
        protected void setType(@Nonnull String type) {
            this.type = type;
        }
    }

    /**
     * A suggested search field.
     */
    @JsonData
    public static class SearchResultSuggestedField extends SearchResultEntry {

        private LocalizedKey field;

        /** Default constructor for JSON deserialization. */
        public SearchResultSuggestedField() {
            // The JSON type discriminator; each entry kind has its own fixed value.
            setType("suggestedfield");
        }

        /**
         * @param key
         *            field key
         * @param label
         *            field label
         */
        public SearchResultSuggestedField(@Nonnull String key, @Nonnull String label) {
            this();
            this.field = new LocalizedKey(key, label);
        }

        /**
         * @return localized field key and label
         */
        @Nonnull
        public LocalizedKey getField() {
            return field;
        }
    }

    /**
     * A suggested search value for a field.
     */
    @JsonData
    public static class SearchResultSuggestedValue extends SearchResultEntry {

        private LocalizedKey value;

        /** Default constructor for JSON deserialization. */
        public SearchResultSuggestedValue() {
            setType("suggestedvalue");
        }

        /**
         * @param key
         *            value key
         * @param label
         *            value label
         */
        public SearchResultSuggestedValue(@Nonnull String key, @Nonnull String label) {
            this();
            this.value = new LocalizedKey(key, label);
        }

        /**
         * @return localized value key and label
         */
        @Nonnull
        public LocalizedKey getValue() {
            return value;
        }
    }

    /**
     * A matching event.
     */
    @JsonData
    public static class SearchResultEvent extends SearchResultEntry {

        private String eventId;

        private String summary;

        private long startTime;

        private long endTime;

        private boolean allDay;

        private String calendarId;

        private String calendarName;

        private String calendarColor;

        private String syncKey;

        private String iconKey;

        /** Default constructor for JSON deserialization. */
        public SearchResultEvent() {
            setType("event");
        }

        /**
         * @param eventId
         *            event id
         * @param summary
         *            event summary, may be {@code null}
         * @param startTime
         *            start time in epoch milliseconds
         * @param endTime
         *            end time in epoch milliseconds
         * @param allDay
         *            {@code true} for an all-day event
         * @param calendarId
         *            calendar id
         * @param calendarName
         *            calendar display name, may be {@code null}
         * @param calendarColor
         *            hex color string
         * @param syncKey
         *            sync key, {@code event:calendarId:eventId} or {@code occurrence:calendarId:masterId:start}
         * @param iconKey
         *            event icon key, may be {@code null}
         */
        public SearchResultEvent(@Nonnull String eventId, @Nullable String summary, long startTime, long endTime,
                boolean allDay, @Nonnull String calendarId, @Nullable String calendarName,
                @Nullable String calendarColor, @Nonnull String syncKey, @Nullable String iconKey) {
            this();
            this.eventId = eventId;
            this.summary = summary;
            this.startTime = startTime;
            this.endTime = endTime;
            this.allDay = allDay;
            this.calendarId = calendarId;
            this.calendarName = calendarName;
            this.calendarColor = calendarColor;
            this.syncKey = syncKey;
            this.iconKey = iconKey;
        }

        /**
         * @return event id
         */
        @Nonnull
        public String getEventId() {
            return eventId;
        }

        /**
         * @return event summary
         */
        @Nullable
        public String getSummary() {
            return summary;
        }

        /**
         * @return start time in epoch milliseconds
         */
        public long getStartTime() {
            return startTime;
        }

        /**
         * @return end time in epoch milliseconds
         */
        public long getEndTime() {
            return endTime;
        }

        /**
         * @return {@code true} for an all-day event
         */
        public boolean isAllDay() {
            return allDay;
        }

        /**
         * @return calendar id
         */
        @Nonnull
        public String getCalendarId() {
            return calendarId;
        }

        /**
         * @return calendar display name
         */
        @Nullable
        public String getCalendarName() {
            return calendarName;
        }

        /**
         * @return hex color string
         */
        @Nullable
        public String getCalendarColor() {
            return calendarColor;
        }

        /**
         * @return sync key identifying the event or occurrence
         */
        @Nonnull
        public String getSyncKey() {
            return syncKey;
        }

        /**
         * @return event icon key
         */
        @Nullable
        public String getIconKey() {
            return iconKey;
        }
    }

    /**
     * Locale-independent key plus already localized label.
     */
    @JsonData
    public static class LocalizedKey {

        private String key;

        private String label;

        /** Default constructor for JSON deserialization. */
        public LocalizedKey() {
            // default
        }

        /**
         * @param key
         *            field key
         * @param label
         *            field label
         */
        public LocalizedKey(@Nonnull String key, @Nonnull String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * @return field key
         */
        @Nonnull
        public String getKey() {
            return key;
        }

        /**
         * @return localized field label
         */
        @Nonnull
        public String getLabel() {
            return label;
        }
    }

    /** {@inheritDoc} */
    @Override
    public SearchResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, SearchRequest payload)
            throws IOException {
        List<SearchResultEntry> entries = new ArrayList<>();
        // A null phrase counts as empty, which yields suggestions only and no event entries.
        String phrase = payload.phrase != null ? payload.phrase : "";

        CalendarManager manager = CalendarManager.getInstance();
        // Snapshot of the calendars the current listing returns. Every index hit, provider call
        // and fallback hit is checked against this set.
        Set<GUID> visibleCalendarIds = new HashSet<>();
        for (CalendarMeta meta : manager.listCalendars()) {
            visibleCalendarIds.add(meta.getId());
        }
        Predicate<CalenderEventId> visibleFilter = eventId -> visibleCalendarIds.contains(eventId.getCalendarId());
        SuggestedValuesFilter<CalenderEventId> filter = new SuggestedValuesFilter<>() {
            @Override
            public int getMaxValues() {
                return MAX_SUGGESTED_VALUES;
            }

            @Override
            @Nonnull
            public Predicate<CalenderEventId> getCondition() {
                return visibleFilter;
            }
        };
        // Local-index suggestions come first in the response and are restricted to visible
        // calendars.
        for (SuggestedValue suggestedValue : CalendarSearch.INSTANCE.getSearch().getSuggestedValues(phrase, filter)) {
            switch (suggestedValue.getType()) {
                case FIELD -> entries.add(new SearchResultSuggestedField(suggestedValue.getKey(), suggestedValue.getDisplayName()));
                case FIELDVALUE, VALUE -> entries.add(new SearchResultSuggestedValue(suggestedValue.getKey(), suggestedValue.getDisplayName()));
                // Suggestion types other than field, field value and value are dropped.
                default -> {
                }
            }
        }

        // An empty phrase gives a command with no expressions. extractTimeWindow still adds date
        // conditions to it, and providers are searched with it.
        SearchCommand command = phrase.isEmpty() ? new SearchCommand(new SearchExpression[0]) : new TextSearchCommandBuilder(CalendarSearch.INSTANCE.getSearch(), phrase).build();
        // This must run before extractTimeWindow. That method adds start and end conditions, so a
        // later check would always return true.
        boolean hasExplicitDateFilter = hasExplicitDateFilter(command);
        // This mutates the command by adding the missing date conditions. Providers and the index
        // search below therefore only see the window.
        long[] timeWindow = extractTimeWindow(command);
        // LocalDate.parse throws DateTimeParseException for a date not in ISO form.
        long[] viewRange = computeViewRange(payload);
        Set<String> seenSuggestedValueKeys = new HashSet<>();
        Map<GUID, ProviderSearchResult> providerSearchResults = new HashMap<>();

        // Providers are queried even for an empty phrase so that their suggestions are returned.
        // Their events are used only when the phrase is non-empty.
        for (CalendarMeta meta : manager.listCalendars()) {
            GUID calId = meta.getId();
            if (!visibleCalendarIds.contains(calId)) {
                continue;
            }
            CalendarProvider provider = ProviderRegistry.getInstance().getProvider(meta.getProviderType());
            if (provider == null) {
                continue;
            }
            ProviderSearchResult providerResult = provider.search(calId, command, MAX_EVENT_RESULTS);
            for (SuggestedValue suggestedValue : providerResult.suggestedValues()) {
                // Duplicates are removed only among provider suggestions. The dedup key joins key
                // and display name with '|'. Local-index suggestions added above are not part of
                // this set.
                String suggestedValueKey = suggestedValue.getKey() + '|' + suggestedValue.getDisplayName();
                if (!seenSuggestedValueKeys.add(suggestedValueKey)) {
                    continue;
                }
                switch (suggestedValue.getType()) {
                    case FIELD -> entries.add(new SearchResultSuggestedField(suggestedValue.getKey(), suggestedValue.getDisplayName()));
                    case FIELDVALUE, VALUE -> entries.add(new SearchResultSuggestedValue(suggestedValue.getKey(), suggestedValue.getDisplayName()));
                    default -> {
                    }
                }
            }
            // The result is kept so the event pass below reuses it instead of searching the
            // provider again.
            providerSearchResults.put(calId, providerResult);
        }

        if (!phrase.isEmpty()) {
            int resultCount = 0;
            for (CalenderEventId eventId : CalendarSearch.INSTANCE.getSearch().simpleSearch(command)) {
                // The cap is checked per hit. A recurring hit can add several occurrences, and
                // addEventWithRecurrence also stops at the cap.
                if (resultCount >= MAX_EVENT_RESULTS) {
                    break;
                }
                if (!visibleCalendarIds.contains(eventId.getCalendarId())) {
                    continue;
                }
                CalendarEvent event = CalendarStorage.INSTANCE.loadEvent(eventId.getCalendarId(), eventId.getEventId());
                CalendarMeta meta = manager.getCalendar(eventId.getCalendarId());
                // Hits whose event or calendar cannot be loaded are skipped and do not count.
                if (event != null && meta != null) {
                    resultCount = addEventWithRecurrence(entries, event, eventId.getCalendarId(), meta, timeWindow, resultCount);
                }
            }

            // Provider events follow the local ones. Calendars with no stored result are skipped
            // because they are not visible or have no provider.
            for (CalendarMeta meta : manager.listCalendars()) {
                GUID calId = meta.getId();
                ProviderSearchResult providerResult = providerSearchResults.get(calId);
                if (providerResult == null) {
                    continue;
                }
                for (CalendarEvent event : providerResult.events()) {
                    if (resultCount >= MAX_EVENT_RESULTS) {
                        break;
                    }
                    resultCount = addEventWithRecurrence(entries, event, calId, meta, timeWindow, resultCount);
                }
            }
            // After sorting, suggestions come first, then events by start time, truncated to
            // MAX_EVENT_RESULTS. The fill below appends after this sorted block.
            sortSearchResults(entries);

            // Without an explicit date filter, fill the remaining slots with hits from
            // the parts of the visible view that lie outside the searched time window.
            if (!hasExplicitDateFilter && resultCount < MAX_EVENT_RESULTS) {
                // For a view of [100, 200) and a window of [150, 300], the only fallback window is
                // [100, 150).
                List<long[]> fallbackWindows = uncovered(viewRange, timeWindow);
                if (!fallbackWindows.isEmpty()) {
                    fillFromWindows(entries, fallbackWindows, phrase, visibleCalendarIds, manager, resultCount);
                }
            }
        }

        return new SearchResponse(entries);
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    public String getMethodName() {
        return "calendar.search";
    }

    /** {@inheritDoc} */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Determines the searched time window and adds the missing date conditions to
     * the command. By default the window reaches from the first day of the current
     * week to one year from now. An explicit {@code end} condition sets the window
     * start, an explicit {@code start} condition sets the window end; only missing
     * conditions are added.
     *
     * @param command
     *            the search command
     * @return {@code [startEpochMillis, endEpochMillis]}
     */
    private static long[] extractTimeWindow(@Nonnull SearchCommand command) {
        // The week start follows the client locale and the date follows the client time zone. Both
        // are read from thread-bound request state.
        DayOfWeek firstDayOfWeek = WeekFields.of(ClientLocale.getThreadLocale()).getFirstDayOfWeek();
        ZoneId zone = ClientTimezone.getTimeZone().toZoneId();
        LocalDate currentDate = LocalDate.now(zone);
        // Default window: first day of the current week up to one year from now.
        LocalDate weekStart = currentDate.with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
        long start = weekStart.atStartOfDay(zone).toInstant().toEpochMilli();
        // Exactly 365 days of 24 hours from now, not one calendar year from today.
        long end = Instant.now().plus(365, ChronoUnit.DAYS).toEpochMilli();

        // Take the bounds from explicit date conditions.
        boolean userProvidedEnd = false;
        boolean userProvidedStart = false;
        for (SearchExpression expr : command.getSearchExpression()) {
            if (expr instanceof SearchCondition cond) {
                // The bounds are crossed on purpose. An event overlaps the window when its end is
                // after the window start, so an "end" condition supplies the window start.
                if ("end".equals(cond.getLeftOperand())) {
                    userProvidedEnd = true;
                    // A condition whose operand is not a Number still marks the bound as provided,
                    // but the default value is kept.
                    if (cond.getRightOperand() instanceof Number) {
                        start = ((Number) cond.getRightOperand()).longValue();
                    }
                } else if ("start".equals(cond.getLeftOperand())) {
                    userProvidedStart = true;
                    if (cond.getRightOperand() instanceof Number) {
                        end = ((Number) cond.getRightOperand()).longValue();
                    }
                }
            }
        }

        // Only inject a default end filter if the user didn't provide one.
        if (!userProvidedEnd) {
            // Both conditions are inserted at index 0, so when both are added the start condition
            // ends up first and the end condition second.
            command.getSearchExpression().add(0,
                    new SearchCondition("end", SearchCondition.SearchTermOperator.GT, start));
        }
        // Only inject a default start filter if the user didn't provide one.
        if (!userProvidedStart) {
            command.getSearchExpression().add(0,
                    new SearchCondition("start", SearchCondition.SearchTermOperator.LT, end));
        }
        // The returned pair is the window used both for overlap filtering and for expanding
        // recurrences.
        return new long[]{start, end};
    }

    /**
     * Checks whether the search command already contains a start/end date
     * condition, i.e. the user has specified an explicit date filter.
     *
     * @param command
     *            the search command
     * @return {@code true} when an explicit date filter is present
     */
    private static boolean hasExplicitDateFilter(@Nonnull SearchCommand command) {
        for (SearchExpression expr : command.getSearchExpression()) {
            if (expr instanceof SearchCondition cond) {
                if ("start".equals(cond.getLeftOperand()) || "end".equals(cond.getLeftOperand())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the parts of the view range that lie outside the searched time
     * window: at most one range before and one range after it.
     *
     * @param viewRange
     *            the {@code [start, end]} epoch-millis of the currently visible view
     * @param timeWindow
     *            the {@code [start, end]} epoch-millis we injected
     * @return at most two {@code [start, end)} epoch-millis ranges, in chronological order
     */
    private static @Nonnull List<long[]> uncovered(long[] viewRange, long[] timeWindow) {
        long viewStart = viewRange[0];
        long viewEnd = viewRange[1];
        long coveredStart = timeWindow[0];
        long coveredEnd = timeWindow[1];
        List<long[]> windows = new ArrayList<>(2);
        // Example: view [100, 200) and window [120, 180] give [100, 120) and [180, 200). A window
        // covering the whole view gives an empty list.
        if (viewStart < coveredStart) {
            windows.add(new long[] { viewStart, Math.min(coveredStart, viewEnd) });
        }
        // A view lying wholly after the window yields [viewStart, viewEnd), because max clamps the
        // start to the view.
        if (viewEnd > coveredEnd) {
            windows.add(new long[] { Math.max(coveredEnd, viewStart), viewEnd });
        }
        return windows;
    }

    /**
     * Builds a text search command whose hits must overlap the {@code [start, end)}
     * window.
     *
     * @param phrase
     *            the user search phrase
     * @param start
     *            window start, epoch millis
     * @param end
     *            window end, epoch millis
     * @return the parsed command with both date conditions prepended at index 0
     */
    private static @Nonnull SearchCommand buildWindowCommand(@Nonnull String phrase, long start, long end) {
        // The phrase is parsed again for each window, so these conditions do not leak into the
        // main command or into other windows.
        SearchCommand command = new TextSearchCommandBuilder(CalendarSearch.INSTANCE.getSearch(), phrase).build();
        command.getSearchExpression().add(0,
                new SearchCondition("start", SearchCondition.SearchTermOperator.LT, end));
        command.getSearchExpression().add(0,
                new SearchCondition("end", SearchCondition.SearchTermOperator.GT, start));
        return command;
    }

    /**
     * Searches every window in {@code windows} and adds the hits that are not yet
     * contained in {@code entries}, sorted by start time, up to
     * {@link #MAX_EVENT_RESULTS} event entries in total.
     *
     * @param entries
     *            accumulated results, extended in place
     * @param windows
     *            fallback windows to search
     * @param phrase
     *            the user search phrase, used to build the per-window command
     * @param visibleCalendarIds
     *            every calendar the user may see
     * @param manager
     *            the calendar manager
     * @param count
     *            current number of event entries
     * @return the updated event count
     */
    private static int fillFromWindows(@Nonnull List<SearchResultEntry> entries,
            @Nonnull List<long[]> windows,
            @Nonnull String phrase,
            @Nonnull Set<GUID> visibleCalendarIds,
            @Nonnull CalendarManager manager,
            int count) throws IOException {
        int added = 0;
        // Sync keys already in the response are seeded here so fallback hits never repeat them.
        // The same set also removes duplicates across windows and between index and provider hits.
        Set<String> seenKeys = new HashSet<>();
        for (SearchResultEntry entry : entries) {
            if (entry instanceof SearchResultEvent ev) {
                seenKeys.add(ev.getSyncKey());
            }
        }
        List<SearchResultEvent> collected = new ArrayList<>();
        for (long[] window : windows) {
            SearchCommand cmd = buildWindowCommand(phrase, window[0], window[1]);
            for (CalenderEventId eventId : CalendarSearch.INSTANCE.getSearch().simpleSearch(cmd)) {
                if (!visibleCalendarIds.contains(eventId.getCalendarId())) {
                    continue;
                }
                CalendarEvent event = CalendarStorage.INSTANCE.loadEvent(eventId.getCalendarId(), eventId.getEventId());
                CalendarMeta meta = manager.getCalendar(eventId.getCalendarId());
                if (event != null && meta != null) {
                    collectFiller(collected, seenKeys, event, eventId.getCalendarId(), meta, window);
                }
            }
            for (CalendarMeta meta : manager.listCalendars()) {
                GUID calId = meta.getId();
                if (!visibleCalendarIds.contains(calId)) {
                    continue;
                }
                CalendarProvider provider = ProviderRegistry.getInstance().getProvider(meta.getProviderType());
                if (provider == null) {
                    continue;
                }
                // Providers are searched again for every fallback window with that window's
                // command.
                ProviderSearchResult providerResult = provider.search(calId, cmd, MAX_EVENT_RESULTS);
                for (CalendarEvent event : providerResult.events()) {
                    collectFiller(collected, seenKeys, event, calId, meta, window);
                }
            }
        }
        // Sorting across all windows before truncating keeps the earliest hits when the remaining
        // slots are fewer than the candidates.
        collected.sort((a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
        // With 15 events already present, at most 5 are added. A count of MAX_EVENT_RESULTS or
        // more gives a non-positive limit and adds nothing.
        int limit = Math.min(MAX_EVENT_RESULTS - count, collected.size());
        for (int i = 0; i < limit; i++) {
            entries.add(collected.get(i));
            added++;
        }
        return count + added;
    }

    /**
     * Adds the occurrences of {@code event} within {@code window} to {@code collected},
     * skipping entries whose sync key is already in {@code seen}.
     */
    private static void collectFiller(@Nonnull List<SearchResultEvent> collected,
            @Nonnull Set<String> seen,
            @Nonnull CalendarEvent event,
            @Nonnull GUID calId,
            @Nonnull CalendarMeta meta,
            long[] window) {
        List<CalendarEvent> candidates;
        if (event.getRecurrence() != null) {
            List<CalendarEvent> recurring = new ArrayList<>();
            // Only occurrences inside this window are expanded, at most MAX_EVENT_RESULTS per
            // event.
            CalendarProvider.appendEvents(recurring, event, window[0], window[1], MAX_EVENT_RESULTS);
            candidates = recurring;
        } else {
            candidates = List.of(event);
        }
        for (CalendarEvent candidate : candidates) {
            SearchResultEvent entry = toSearchResultEvent(candidate, calId, meta);
            // The sync key separates occurrences of one master by start time, so each occurrence
            // is kept once.
            if (seen.add(entry.getSyncKey())) {
                collected.add(entry);
            }
        }
    }

    /**
     * Computes the epoch-millis window of the currently visible view from the
     * request's {@code date} and {@code view}, or the month window as default.
     *
     * @param payload
     *            the request payload
     * @return {@code [startInclusive, endExclusive)} epoch millis
     */
    private static long[] computeViewRange(@Nonnull SearchRequest payload) {
        // The view date is interpreted in the client time zone, not the zone used for the request
        // default.
        LocalDate date = LocalDate.parse(payload.date, DateTimeFormatter.ISO_LOCAL_DATE);
        String view = payload.view;
        DayOfWeek firstDayOfWeek = WeekFields.of(ClientLocale.getThreadLocale()).getFirstDayOfWeek();
        ZoneId zone = ClientTimezone.getTimeZone().toZoneId();

        switch (view) {
            case "year" -> {
                // The year view runs from January 1 up to, but excluding, January 1 of the next
                // year.
                LocalDate yearStart = date.withDayOfYear(1);
                return new long[] {
                        yearStart.atStartOfDay(zone).toInstant().toEpochMilli(),
                        yearStart.plusYears(1).atStartOfDay(zone).toInstant().toEpochMilli()
                };
            }
            case "week" -> {
                // The week view starts on the locale's first day on or before the date and spans 7
                // days.
                LocalDate weekStart = date.with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
                return new long[] {
                        weekStart.atStartOfDay(zone).toInstant().toEpochMilli(),
                        weekStart.plusWeeks(1).atStartOfDay(zone).toInstant().toEpochMilli()
                };
            }
            case "day" -> {
                return new long[] {
                        date.atStartOfDay(zone).toInstant().toEpochMilli(),
                        date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                };
            }
            case "month" -> {
                // The month view starts on the week start on or before the 1st and always spans 6
                // weeks (42 days). Example: the 1st is a Wednesday with Monday week starts, so the
                // view begins two days earlier.
                LocalDate monthStart = date.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
                return new long[] {
                        monthStart.atStartOfDay(zone).toInstant().toEpochMilli(),
                        monthStart.plusWeeks(6).atStartOfDay(zone).toInstant().toEpochMilli()
                };
            }
            default -> {
                LocalDate monthStart = date.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
                return new long[] {
                        monthStart.atStartOfDay(zone).toInstant().toEpochMilli(),
                        monthStart.plusWeeks(6).atStartOfDay(zone).toInstant().toEpochMilli()
                };
            }
        }
    }

    /**
     * Adds a search result event, expanding recurring occurrences individually.
     *
     * @param entries
     *            result entries to add to
     * @param event
     *            the matched event
     * @param calId
     *            the calendar id
     * @param meta
     *            the calendar metadata
     * @param timeWindow
     *            {@code [startEpochMillis, endEpochMillis]} — the range within
     *            which recurring occurrences must fall
     * @param currentCount
     *            number of event entries already collected
     * @return the new total event count
     */
    private static int addEventWithRecurrence(@Nonnull List<SearchResultEntry> entries, @Nonnull CalendarEvent event, @Nonnull GUID calId, @Nonnull CalendarMeta meta, long[] timeWindow, int currentCount) {
        if (event.getRecurrence() != null) {
            List<CalendarEvent> expanded = new ArrayList<>();
            // Only the remaining capacity is requested. The loop still checks the cap in case more
            // occurrences come back.
            CalendarProvider.appendEvents(expanded, event, timeWindow[0], timeWindow[1], MAX_EVENT_RESULTS - currentCount);
            for (CalendarEvent occurrence : expanded) {
                if (currentCount >= MAX_EVENT_RESULTS) {
                    return currentCount;
                }
                addSearchResultEvent(entries, occurrence, calId, meta);
                currentCount++;
            }
            return currentCount;
        }
        // A non-recurring event always counts as one entry, without a window check here.
        addSearchResultEvent(entries, event, calId, meta);
        return currentCount + 1;
    }

    /**
     * Adds a single search result event to the entries list.
     */
    private static void addSearchResultEvent(List<SearchResultEntry> entries, CalendarEvent event, GUID calId, CalendarMeta meta) {
        entries.add(toSearchResultEvent(event, calId, meta));
    }

    /**
     * Builds the result entry for one search hit, using the calendar's color and
     * name with the remote values and defaults as fallback.
     */
    private static @Nonnull SearchResultEvent toSearchResultEvent(@Nonnull CalendarEvent event,
            @Nonnull GUID calId,
            @Nonnull CalendarMeta meta) {
        // Color precedence is the local color, then the remote color, then a fixed default.
        String eventColor = meta.getColor() != null ? meta.getColor()
                : meta.getRemoteColor() != null ? meta.getRemoteColor() : "#2E86C1";
        // getName() is dereferenced directly. An empty name falls back to the remote name, then to
        // "".
        String calendarName = !meta.getName().isEmpty() ? meta.getName()
                : meta.getRemoteName() != null ? meta.getRemoteName() : "";
        String calendarId = calId.toString();
        return new SearchResultEvent(event.getId().toString(),
                event.getSummary(), event.getStartTime(), event.getEndTime(), event.isAllDay(),
                calendarId, calendarName, eventColor, buildSyncKey(event, calendarId), event.getIconKey());
    }

    private static @Nonnull String buildSyncKey(@Nonnull CalendarEvent event, @Nonnull String calendarId) {
        GUID masterId = event.getMasterId();
        // Occurrences carry a master id and are told apart by start time. Plain events are keyed
        // by their own id.
        return masterId != null ? "occurrence:" + calendarId + ":" + masterId.toString() + ":" + event.getStartTime()
                : "event:" + calendarId + ":" + event.getId().toString();
    }

    private static void sortSearchResults(@Nonnull List<SearchResultEntry> entries) {
        List<SearchResultEntry> suggestions = new ArrayList<>();
        List<SearchResultEntry> eventResults = new ArrayList<>();
        for (SearchResultEntry entry : entries) {
            if (entry instanceof SearchResultEvent) {
                eventResults.add(entry);
            } else {
                suggestions.add(entry);
            }
        }
        // List.sort is stable, so events with equal start times keep their order, with local hits
        // before provider hits.
        eventResults.sort((a, b) -> Long.compare(((SearchResultEvent) a).getStartTime(), ((SearchResultEvent) b).getStartTime()));
        int limit = Math.min(eventResults.size(), MAX_EVENT_RESULTS);
        entries.clear();
        entries.addAll(suggestions);
        // Truncation happens after sorting, so the earliest events are kept and later ones
        // dropped.
        entries.addAll(eventResults.subList(0, limit));
    }
}
