package com.inet.calendar.taskplanner.server.trigger;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Shared logic for reading calendar events and converting them to the attribute map used by the calendar trigger filter.
 */
final class CalendarEventSupport {

    /**
     * Converts a {@link CalendarEvent} to a string map used by {@link CalendarEventFilter}.
     * 
     * @param event the event to transform
     * @return attribute map
     */
    static @Nonnull Map<String, String> toEventMap( @Nonnull CalendarEvent event ) {
        // Every key is always present and defaults to "", so filters never see a missing or null
        // property for these keys.
        Map<String, String> map = new HashMap<>();
        map.put( "calendar.event.summary", Objects.requireNonNullElse( event.getSummary(), "" ) );
        map.put( "calendar.event.description", Objects.requireNonNullElse( event.getDescription(), "" ) );
        map.put( "calendar.event.comments", "" );
        map.put( "calendar.event.creationDate", "" );
        // These stay "" when the event has no positive start or end. The filter's date and
        // duration comparisons then evaluate to false.
        map.put( "calendar.event.startDate", "" );
        map.put( "calendar.event.endDate", "" );
        map.put( "calendar.event.startDatePretty", "" );
        map.put( "calendar.event.endDatePretty", "" );
        map.put( "calendar.event.organizerName", Objects.requireNonNullElse( event.getOrganizerName(), "" ) );
        map.put( "calendar.event.organizerEmail", Objects.requireNonNullElse( event.getOrganizerEmail(), "" ) );
        map.put( "calendar.event.priority", Integer.toString( event.getPriority() ) );
        map.put( "calendar.event.attendee", "" );
        map.put( "calendar.event.duration", "" );

        // A creation time of 0 or below is treated as unset.
        if( event.getCreated() > 0 ) {
            map.put( "calendar.event.creationDate", Instant.ofEpochMilli( event.getCreated() ).toString() );
        }

        // The pretty values use the client's locale and time zone. The plain date keys use
        // Instant.toString, which is UTC ISO-8601 and readable by Instant.parse in the filter.
        DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM,
                ClientLocale.getThreadLocale() );
        df.setTimeZone( ClientTimezone.getTimeZone() );
        if( event.getStartTime() > 0 ) {
            Date startDate = new Date( event.getStartTime() );
            map.put( "calendar.event.startDate", startDate.toInstant().toString() );
            map.put( "calendar.event.startDatePretty", df.format( startDate ) );
        }
        if( event.getEndTime() > 0 ) {
            Date endDate = new Date( event.getEndTime() );
            map.put( "calendar.event.endDate", endDate.toInstant().toString() );
            map.put( "calendar.event.endDatePretty", df.format( endDate ) );
        }
        if( event.getStartTime() > 0 && event.getEndTime() > 0 ) {
            // Whole minutes, truncated: 5,400,000 ms is 90, and 119,999 ms is 1. The result is
            // negative when the end lies before the start.
            map.put( "calendar.event.duration",
                    Long.toString( ( event.getEndTime() - event.getStartTime() ) / 60000L ) );
        }

        List<CalendarEvent.Attendee> attendees = event.getAttendees();
        if( attendees != null && !attendees.isEmpty() ) {
            // All attendee names are joined with "; ", so CONTAINS on this key matches any one
            // attendee. Null names become empty entries.
            map.put( "calendar.event.attendee", attendees.stream()
                    .map( attendee -> Objects.requireNonNullElse( attendee.getName(), "" ) ).collect( Collectors.joining( "; " ) ) );
        }

        return map;
    }

    /**
     * Loads all calendar events of a calendar for the given time range.
     * 
     * @param calendarId the internal calendar id
     * @param from the range start
     * @param to the range end
     * @return the event attribute maps
     * @throws CalendarException if the calendar or its provider is not available or the events could not be read
     */
    static @Nonnull List<Map<String, String>> loadEvents( @Nonnull GUID calendarId, @Nonnull Instant from,
            @Nonnull Instant to ) throws CalendarException {
        CalendarMeta calendar = CalendarManager.getInstance().getCalendar( calendarId );
        if( calendar == null ) {
            throw new CalendarException.CalendarMessageException( "Calendar not found: " + calendarId );
        }
        CalendarProvider provider = ProviderRegistry.getInstance().getProvider( calendar.getProviderType() );
        if( provider == null ) {
            throw new CalendarException.CalendarMessageException( "Calendar provider not found: "+calendar.getProviderType() );
        }
        ExternalSourceConfig config = calendar.getExternalSource();
        if( config != null ) {
            // Calendars with an external source configure the provider before the events are read.
            provider.init( config );
        }

        List<CalendarEvent> events = provider.getEvents( calendarId, from, to ).getEvents();
        List<Map<String, String>> result = new ArrayList<>( events.size() );
        for( CalendarEvent event : events ) {
            result.add( toEventMap( event ) );
        }
        return result;
    }

    /**
     * Returns a human friendly name of a calendar. Name first, then remoteName, then internal id.
     * 
     * @param calendar the calendar
     * @return the display name
     */
    static @Nonnull String getCalendarDisplayName( @Nonnull CalendarMeta calendar ) {
        String name = calendar.getName();
        if( name != null && !name.isEmpty() ) {
            return name;
        }
        String remoteName = calendar.getRemoteName();
        if( remoteName != null && !remoteName.isEmpty() ) {
            return remoteName;
        }
        // Used only when both the name and the remote name are null or empty.
        return calendar.getId().toString();
    }
}
