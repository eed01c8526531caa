package com.inet.calendar.taskplanner.server.series;

import biweekly.component.VEvent;
import biweekly.io.text.ICalReader;
import biweekly.property.Attendee;
import biweekly.property.TextProperty;
import biweekly.util.ICalDate;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.taskplanner.server.api.series.Series;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A series that reads entries from a calendar (iCal format).
 */
public class CalendarSeries implements Series {

    private GUID taskId;

    private final URL url;

    private Instant startTime;

    private Instant endTime;

    /**
     * Shared by all instances and keyed by the task id string. The synchronized wrapper makes each
     * single put and get atomic.
     */
    private static Map<String, Set<String>> seenStartDates = Collections.synchronizedMap(new HashMap<>());

    /**
     * @param taskId the task id
     * @param file the calendar file
     * @param startDays the start of the range, in days relative to now
     * @param endDays the end of the range, in days relative to now
     */
    public CalendarSeries( GUID taskId, String file, Integer startDays, Integer endDays ) {
        this.taskId = taskId;
        this.url = IOFunctions.getURLFromString( file );
        // Both bounds are fixed once, at construction. For example, startDays -7 and endDays 14
        // give a window from a week ago to two weeks ahead.
        this.startTime = now().plus( Duration.ofDays( startDays ) );
        this.endTime = now().plus( Duration.ofDays( endDays ) );

        // check permission
        if ("file".equals( url.getProtocol() ) && SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get().booleanValue()
            && !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION )) {
            // Only file URLs require CONFIGURATION permission, and only while system permissions
            // are enabled. Other protocols are not checked here.
            throw new RuntimeException(CalendarServerPlugin.MSG.getMsg("taskplanner.fileAccessDenied", Permission.CONFIGURATION.getDisplayName()));
        }
    }

    /**
     * @return the current Instant, can be overridden
     */
    protected Instant now() {
        return Instant.now();
    }

    /** {@inheritDoc} */
    @SuppressFBWarnings(justification="File access is secured for admin users only. Other URLs have to deliver in JSON format.", value="URLCONNECTION_SSRF_FD")
    public Iterator<Map<String, String>> iterator() {
        List<Map<String, String>> events = loadEvents();
        // taskId must not be null from here on, because it names the persistence entry.
        PersistenceEntry seenDatesEntry = Persistence.getInstance().resolve("taskplanner").resolve("calendarseries").resolve(taskId.toString());
        Set<String> seenDates = loadSeenStartDates(seenDatesEntry);

        seenStartDates.put(taskId.toString(), seenDates);

        // Duplicates are detected by start-date string only. Two events starting at the same
        // instant count as one. Events without DTSTART all share "", so after the first such event
        // the rest are dropped. Duplicates within one run are all kept, because seenDates is only
        // extended afterwards.
        List<Map<String, String>> newEvents = events.stream().filter(c -> !seenDates.contains(c.getOrDefault("calendar.event.startDate", ""))).collect(Collectors.toList());

        // store what was found as "seen"
        seenDates.addAll(newEvents.stream().map(c -> c.getOrDefault("calendar.event.startDate", "")).collect(Collectors.toList()));

        // This goes to a temporary entry. Only cleanUp of a non-preview run copies it to the
        // permanent one, so previews never mark events as seen.
        PersistenceEntry temp = Persistence.getInstance().resolve("taskplanner").resolve("calendarseries").resolve("tmp" + taskId.toString());
        temp.setString(new Json().toJson(seenDates));

        return newEvents.iterator();
    }

    /**
     * Overridable source of events, for example to supply fixed events without reading a URL.
     */
    protected List<Map<String, String>> loadEvents() {
        return readEvents(url, startTime, endTime);
    }

    /**
     * Load the set of seen start dates of calendar entries.
     * This is used to avoid returning the same occurrence twice.
     *
     * @param persistenceEntry the persistence entry
     * @return the set of seen start dates
     */
    @SuppressWarnings("unchecked")
    private Set<String> loadSeenStartDates( PersistenceEntry persistenceEntry ) {
        // read previously stored set
        String storedJson = persistenceEntry.getString();
        Set<String> seenDates = new HashSet<>();
        if (storedJson != null) {
            // convert the stored entries to strings
            Set<?> storedDates = new Json().fromJson( storedJson, Set.class );
            // JSON may give back non-string elements, so each one is normalised with toString
            // before it is compared to start-date strings.
            seenDates = storedDates.stream().map( Object::toString ).collect( Collectors.toSet() );
        }
        return seenDates;
    }

    /**
     * Read the events from the given URL and return them if they are in the given range.
     *
     * @param url the URL to read from
     * @param startTime the start time (start of range)
     * @param endTime the end time (end of range)
     * @return the events in the given range
     */
    public static List<Map<String, String>> readEvents( URL url, Instant startTime, Instant endTime ) {
        return readEventsWithDuration( url, startTime, endTime, false );
    }

    /**
     *
     * Read the events from the given URL and return them if they are in the given range.
     *
     * @param url          the URL to read from
     * @param startTime    the start time (start of range)
     * @param endTime      the end time (end of range)
     * @param withDuration if the entry even starts before the start time but is still active during the given range the entry is included
     * @return the events in the given range
     */
    @SuppressFBWarnings(justification = "Opening this url is the whole point. Files are already checked re: permissions beforehand.", value = "URLCONNECTION_SSRF_FD")
    public static List<Map<String, String>> readEventsWithDuration( URL url, Instant startTime, Instant endTime, boolean withDuration )
    {
        // Read the calendar from the given URL. always closed using try-with-resources
        try (FastBufferedInputStream inputStream = new FastBufferedInputStream( url.openStream() );
             ICalReader reader = new ICalReader( inputStream )) {

            // Create the task info for the task planer, the content of the task info depends on the contents of a calendar entry
            List<Map<String, String>> items = new ArrayList<>();

            // Read all calendars from the stream and process them
            reader.readAll().forEach( calendar -> {

                // Collect per UID the occurrences that are overridden by a separate 'RECURRENCE-ID' event,
                // so that they are not handled twice.
                Map<String, Set<Long>> changedDates = new HashMap<>();
                // The first pass collects every override before the second pass starts. An
                // override can appear before or after its master event in the file.
                for( VEvent event : calendar.getEvents() ) {
                    if (event.getRecurrenceId() != null && event.getRecurrenceId().getValue() != null && event.getUid() != null && event.getUid().getValue() != null) {
                        // Keyed by epoch millis so it can be compared with the Date.getTime() of
                        // the master's iterated occurrences.
                        changedDates.computeIfAbsent( event.getUid().getValue(), uid -> new HashSet<>() ).add(
                                event.getRecurrenceId().getValue().getTime() );
                    }
                }

                // process the events in the calendar and convert them to task info objects
                calendar.getEvents().forEach( event -> {

                    // Ignore canceled events
                    if (event.getRecurrenceId() != null && event.getStatus() != null && event.getStatus().isCancelled()) {
                        // Only cancelled overrides are dropped. A cancelled event without
                        // RECURRENCE-ID still goes through.
                        return;
                    }

                    // get the first occurrence of the event in the given range
                    Date firstOccurrence = findNextOccurrence( event, startTime, endTime, withDuration,
                                                               event.getRecurrenceId() == null ? changedDates.getOrDefault( event.getUid() != null ? event.getUid().getValue() : null, Set.of() ) : Set.of() );
                    // No occurrence inside the window means no task for this event.
                    if (firstOccurrence == null) {
                        return;
                    }
                    Map<String, String> item = toEventMap( event, firstOccurrence );

                    // Add the item to the list of items
                    items.add( item );
                } );
            } );

            return items;
        } catch( JsonException | IOException | AccessDeniedException e ) {
            // Only these checked failures are wrapped with the URL in the message. Other runtime
            // exceptions pass through unchanged.
            throw new RuntimeException( CalendarServerPlugin.MSG.getMsg( "series.calendar.error", url ), e );
        }
    }

    /**
     * Find the next occurrence of the event in the given range.
     *
     * @param event          the VEvent
     * @param startTime      the start time (start of range)
     * @param endTime        the end time (end of range)
     * @param withFullLength if the entry even starts before the start time but is still active during the given range the entry is included
     * @param removedDates   the dates that are removed from the event
     * @return the first occurrence of the event in the given range
     */
    private static @Nullable Date findNextOccurrence( VEvent event, Instant startTime, Instant endTime, boolean withFullLength, Set<Long> removedDates ) {
        long durationInMillis = 0;

        // Check if the event duration is needed, this is only the case if the entry is interesting even when it started before the start time (so the filter works on a different value)
        if (withFullLength) {
            Long duration = getDurationMillis( event );
            if (duration == null) {
                // When full length is required, an event without DTEND or DURATION is dropped.
                return null;
            }
            durationInMillis = duration;
        }

        // Get the first occurrence of the event in the given range
        DateIterator it = event.getDateIterator( TimeZone.getDefault() );
        // Starting one duration early reaches occurrences that began before the window but still
        // run into it. For example, a window start of 10:00 and a 2h duration advance to 08:00, so
        // a 09:00 occurrence (ending 11:00) is found.
        it.advanceTo( Date.from( startTime.minusMillis( durationInMillis ) ) );

        while( it.hasNext() ) {
            Date firstOccurence = it.next();
            // With duration 0, end is simply the occurrence start.
            Instant end = firstOccurence.toInstant().plusMillis( durationInMillis );

            // skip occurrences before the range
            if (end.isBefore( startTime )) {
                continue;
            }

            // skip occurrences that are overridden by a separate event
            if (removedDates.contains( firstOccurence.getTime() )) {
                // That instance is emitted from its own override event instead.
                continue;
            }

            // even the first occurrence is outside the range, so we stop here and return null. The
            // range end is widened by the duration, so an occurrence still active at the range end is kept.
            if (isOutsideRange( startTime, endTime.plusMillis( durationInMillis ), end )) {
                // Here end is not before startTime, so this means the occurrence starts after
                // endTime. The method returns null rather than looking further.
                return null;
            }

            return firstOccurence;
        }
        return null;
    }

    /**
     * Convert the event to a map of strings, including the calculated end time etc.
     *
     * @param event the event
     * @param firstOccurrence the first occurrence
     * @return the map of strings
     */
    static Map<String, String> toEventMap( VEvent event, Date firstOccurrence ) {
        Map<String, String> item = new HashMap<>();
        // init map entries with empty string (they're replaced later)..
        item.put( "calendar.event.summary", "" );
        item.put( "calendar.event.description", "" );
        item.put( "calendar.event.comments", "" );
        item.put( "calendar.event.creationDate", "" );
        item.put( "calendar.event.startDate", "" );
        item.put( "calendar.event.endDate", "" );
        item.put( "calendar.event.startDatePretty", "" );
        item.put( "calendar.event.endDatePretty", "" );
        item.put( "calendar.event.organizerName", "" );
        item.put( "calendar.event.organizerEmail", "" );
        item.put( "calendar.event.priority", "" );
        item.put( "calendar.event.attendee", "" );
        item.put( "calendar.event.duration", "" );

        // ignore missing information
        ifPresent( event.getSummary(), c -> item.put( "calendar.event.summary", c.getValue() ) );
        ifPresent( event.getDescription(), c -> item.put( "calendar.event.description", c.getValue() ) );
        ifPresent( event.getComments(), c -> item.put( "calendar.event.comments", joinTexts( "\n\n", c ) ) );
        ifPresent( event.getCreated(), c -> item.put( "calendar.event.creationDate", c.getValue().toInstant().toString() ) );
        // The pretty values use the thread's client locale and time zone. The ISO values below are
        // always UTC, via Instant.toString.
        DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
        df.setTimeZone( ClientTimezone.getTimeZone() );
        // The value comes from the computed occurrence, not from DTSTART. DTSTART only decides
        // whether it is set.
        ifPresent( event.getDateStart(), c -> item.put( "calendar.event.startDatePretty", df.format( firstOccurrence ) ) );
        ifPresent( event.getDateStart(), c -> item.put( "calendar.event.startDate", firstOccurrence.toInstant().toString() ) );
        Date end = calculateEnd( event, firstOccurrence );
        if (end != null) {
            item.put( "calendar.event.endDatePretty", df.format( end ) );
            item.put( "calendar.event.endDate", end.toInstant().toString() );
            // Whole minutes, truncated: 90.5 minutes gives "90".
            item.put( "calendar.event.duration", Long.toString( (end.getTime() - firstOccurrence.getTime()) / (60 * 1000) ) );
        }

        ifPresent( event.getOrganizer(), c -> {
            // Name or email can be null, and then the map holds null instead of "".
            item.put( "calendar.event.organizerName", c.getCommonName() );
            item.put( "calendar.event.organizerEmail", c.getEmail() );
        } );
        ifPresent( event.getPriority(), c -> item.put( "calendar.event.priority", c.getValue().toString() ) );
        ifPresent( event.getAttendees(), c -> item.put( "calendar.event.attendee", joinAttendeeNames( "; ", c ) ) );
        return item;
    }

    /**
     * Get the first or next end of the event based on the given start date.
     * @param event the event
     * @param startDate the start date (of the occurrence)
     * @return the end date if it could be calculated
     */
    static @Nullable Date calculateEnd( VEvent event, Date startDate ) {
        Long duration = getDurationMillis( event );
        if (duration == null) {
            return null;
        }
        return new Date( startDate.getTime() + duration );
    }

    /**
     * Get the duration of the event in milliseconds.
     * @param event the event
     * @return the duration of the event in milliseconds
     */
    static @Nullable Long getDurationMillis( VEvent event )
    {
        if (event.getDateStart() != null && event.getDateEnd() != null) {
            ICalDate startDate = event.getDateStart().getValue();
            ICalDate endDate = event.getDateEnd().getValue();
            // Taken from DTEND minus DTSTART, which wins over DURATION when both are present.
            return endDate.getTime() - startDate.getTime();
        } else if (event.getDuration() != null && event.getDuration().getValue() != null) {
            biweekly.util.Duration duration = event.getDuration().getValue();
            return duration.toMillis();
        }
        return null;
    }

    /**
     * Check if the given end time lies completely outside the given range.
     * 
     * @param startTime range start
     * @param endTime range end
     * @param end the end time of the event
     * @return true if the event is outside the range
     */
    private static boolean isOutsideRange( Instant startTime, Instant endTime, @Nonnull Instant end )
    {
        // && binds tighter than ||. With startTime before endTime this is true when end is before
        // the window or after it. An end equal to a bound counts as inside.
        return startTime.isAfter( end ) && endTime.isAfter( end ) || endTime.isBefore( end ) && startTime.isBefore( end );
    }

    /**
     * Call the given consumer if the given value is not null.
     * @param value the value to test
     * @param store the consumer to call
     * @param <T> the type of the value
     */
    private static <T> void ifPresent( T value, Consumer<T> store ) {
        if (value != null) {
            store.accept( value );
        }
    }

    private static String joinTexts( String delim, List<? extends TextProperty> list ) {
        if (list == null) {
            return "";
        }
        return String.join( delim, list.stream().map( property -> property.getValue() ).collect( Collectors.toList() ) );
    }

    private static String joinAttendeeNames( String delim, List<? extends Attendee> list ) {
        if (list == null) {
            return "";
        }
        return String.join( delim, list.stream().map( attendee -> attendee.getCommonName() ).collect( Collectors.toList() ) );
    }

    /** {@inheritDoc} */
    public void cleanUp( boolean previewOnly ) throws Exception {
        if (previewOnly) {
            // Preview runs leave both persistence entries untouched.
            return;
        }

        // Permanently store the seen start dates of this run to avoid duplicate events.

        PersistenceEntry temp = Persistence.getInstance().resolve("taskplanner").resolve("calendarseries").resolve("tmp" + taskId.toString());
        PersistenceEntry persist = Persistence.getInstance().resolve("taskplanner").resolve("calendarseries").resolve(taskId.toString());

        String seenDatesJson = temp.getString();
        if (seenDatesJson != null) {
            // If iterator() never ran there is no temporary value, and the permanent set stays as
            // it was.
            persist.setString(seenDatesJson);
        }

        // Removed even when nothing was copied, so a stale temporary set cannot be promoted by a
        // later cleanUp.
        temp.deleteValue();
    }
}
