/*
 * Converts between Google Calendar event JSON and CalendarEvent in both directions.
 * toCalendarEvent reads JSON that is already parsed into maps and lists, and fills a
 * CalendarEvent.Builder field by field. Its time values go through parseDateMillis or
 * parseDateTimeMillis, and its recurrence lines go through parseRecurrenceDates, extractTzid and
 * parseCompactDateTime. toJson goes the other way and builds the JSON text by hand: every appended
 * field ends with a comma, and the last comma is removed before the closing brace. The only shared
 * state is two static formatters, and time parsing returns 0 on failure rather than throwing.
 */
package com.inet.calendar.provider.google;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.model.AttendeeStatus;
import com.inet.editor.HtmlConverter;
import com.inet.id.GUID;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts between Google Calendar API event JSON and {@link CalendarEvent}.
 */
final class GoogleEventConverter
{

    /**
     * Used only for parsing. It accepts a date-time with an offset and an optional bracketed zone
     * ID, such as "2026-07-12T10:00:00+02:00" or "2026-07-12T08:00:00Z".
     */
    private static final DateTimeFormatter isoDateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME;

    /**
     * Always prints the instant in UTC with a trailing Z, for example "2026-07-12T08:00:00Z", and
     * adds fraction digits only when they are non-zero.
     */
    private static final DateTimeFormatter isoInstantFormatter = DateTimeFormatter.ISO_INSTANT;

    // ----- Google Event JSON -> CalendarEvent -----

    static @Nonnull CalendarEvent toCalendarEvent( @Nonnull Map<String, Object> json, @Nullable Map<String, Object> colorMap )
    {
        // Keys that are missing, or that hold an empty string, leave the matching builder field
        // unset, so a sparse JSON object still yields an event.
        CalendarEvent.Builder builder = new CalendarEvent.Builder();

        // The event id is used twice: it is stored as the API id, and it is the first fallback for
        // the UID.
        String eventId = asNonEmptyString( json.get( "id" ) );

        // UID falls back to the event id, then to a new GUID
        String uid = asNonEmptyString( json.get( "iCalUID" ) );
        // Example: with no "iCalUID" and "id" set to "abc", the UID becomes "abc". With neither
        // key present, each call produces a different random UID.
        builder.uid( uid != null ? uid : eventId != null ? eventId : GUID.generateNew().toString() );

        // Generate a fresh random GUID for the internal identifier
        builder.id( GUID.generateNew() );

        // This may be null. toJson writes an "id" field back only when this value is non-null.
        builder.apiEventId( eventId );

        builder.summary( asNonEmptyString( json.get( "summary" ) ) );
        builder.description( extractDescription( json ) );
        builder.location( asNonEmptyString( json.get( "location" ) ) );

        // Timestamps
        @SuppressWarnings( "unchecked" ) Map<String, Object> start = (Map<String, Object>)json.get( "start" );
        @SuppressWarnings( "unchecked" ) Map<String, Object> end = (Map<String, Object>)json.get( "end" );
        // Start and end must both be present. If either is missing, no times, all-day flag or
        // timezone are set.
        if( start != null && end != null )
        {
            // A "date" key in the start object alone decides that the event is all-day. The end
            // object is not checked for this.
            String dateStr = asNonEmptyString( start.get( "date" ) );
            if( dateStr != null )
            {
                // All-day event
                long startMillis = parseDateMillis( dateStr );
                // Both dates become UTC midnight, for example "2026-07-12" becomes 1783814400000.
                // No timezone is recorded for all-day events.
                long endMillis = parseDateMillis( asNonEmptyString( end.get( "date" ) ) );
                builder.start( startMillis ).end( endMillis ).allDay( true );
            }
            else
            {
                String startDt = asNonEmptyString( start.get( "dateTime" ) );
                String endDt = asNonEmptyString( end.get( "dateTime" ) );

                // If either dateTime is missing, start and end stay unset, but the timezone below
                // is still read.
                if( startDt != null && endDt != null )
                {
                    // A string that cannot be parsed yields 0, the epoch, rather than an error.
                    long startMillis = parseDateTimeMillis( startDt );
                    long endMillis = parseDateTimeMillis( endDt );
                    builder.start( startMillis ).end( endMillis );
                }

                // The start object's timeZone is preferred, and the end object's is the fallback.
                // Both may be absent, which leaves the timezone null.
                String tz = asNonEmptyString( start.get( "timeZone" ) );
                if( tz == null )
                    tz = asNonEmptyString( end.get( "timeZone" ) );
                builder.timezone( tz );
            }
        }

        // Recurrence
        @SuppressWarnings( "unchecked" ) List<String> recurrence = (List<String>)json.get( "recurrence" );
        if( recurrence != null )
        {
            String rrule = null;
            List<Long> exdate = null;
            List<Long> rdate = null;

            // Entries that match none of the three prefixes are ignored. If several RRULE lines
            // appear, the last one wins.
            for( String entry : recurrence )
            {
                if( entry.startsWith( "RRULE:" ) )
                {
                    // Only the prefix is stripped, so "RRULE:FREQ=WEEKLY" stores "FREQ=WEEKLY".
                    rrule = entry.substring( "RRULE:".length() );
                }
                else if( entry.startsWith( "EXDATE" ) )
                {
                    // Google writes each EXDATE on a line of its own, so the values of all lines
                    // are collected, and an unparseable line adds nothing.
                    List<Long> dates = parseRecurrenceDates( entry, start );
                    // parseRecurrenceDates returns a new ArrayList, so the first list found can
                    // serve as the accumulator for later lines.
                    if( exdate == null )
                        exdate = dates;
                    else if( dates != null )
                        exdate.addAll( dates );
                }
                else if( entry.startsWith( "RDATE" ) )
                {
                    List<Long> dates = parseRecurrenceDates( entry, start );
                    if( rdate == null )
                        rdate = dates;
                    else if( dates != null )
                        rdate.addAll( dates );
                }
            }

            // A recurrence is built only when at least one part was found. Missing parts become an
            // empty rule or empty lists rather than null.
            if( rrule != null || exdate != null || rdate != null )
            {
                builder.recurrence( new EventRecurrence(
                                                         rrule != null ? rrule : "",
                                                         exdate != null ? exdate : List.of(),
                                                         rdate != null ? rdate : List.of(),
                                                         null ) );
            }
        }

        // Recurrence ID (instance override identification)
        Long recId = parseRecurrenceId( json );
        // This is set only for instances that override one occurrence of a series.
        if( recId != null )
            builder.recurrenceId( recId );

        // Attendees
        @SuppressWarnings( "unchecked" ) List<Map<String, Object>> attendees = (List<Map<String, Object>>)json.get( "attendees" );
        // Each JSON attendee becomes exactly one Attendee. The name falls back to the email, and
        // both may end up null.
        if( attendees != null )
        {
            List<CalendarEvent.Attendee> participants = new ArrayList<>();
            for( Map<String, Object> attendee : attendees )
            {
                String email = asNonEmptyString( attendee.get( "email" ) );
                String displayName = asNonEmptyString( attendee.get( "displayName" ) );
                String responseStatus = asNonEmptyString( attendee.get( "responseStatus" ) );
                // An absent or unrecognised response, such as "needsAction", maps to NONE.
                AttendeeStatus status = parseAttendeeStatus( responseStatus );
                participants.add( new CalendarEvent.Attendee( displayName != null ? displayName : email, email, status ) );
            }
            builder.attendees( participants );
        }

        // Organizer
        @SuppressWarnings( "unchecked" ) Map<String, Object> organizer = (Map<String, Object>)json.get( "organizer" );
        if( organizer != null )
        {
            builder.organizerName( asNonEmptyString( organizer.get( "displayName" ) ) )
                   .organizerEmail( asNonEmptyString( organizer.get( "email" ) ) );
        }

        // Status
        builder.status( parseEventStatus( asNonEmptyString( json.get( "status" ) ) ) );
        String transparency = asNonEmptyString( json.get( "transparency" ) );
        // Only the exact value "transparent" sets the flag. An absent field or "opaque" leaves the
        // event opaque.
        builder.transparent( "transparent".equals( transparency ) );

        // Source URL
        @SuppressWarnings( "unchecked" ) Map<String, Object> source = (Map<String, Object>)json.get( "source" );
        if( source != null )
            builder.url( asNonEmptyString( source.get( "url" ) ) );

        // Extended properties -> categories, priority
        @SuppressWarnings( "unchecked" ) Map<String, Object> ext = (Map<String, Object>)json.get( "extendedProperties" );
        // Categories and priority travel in shared extended properties, the same place toJson
        // writes them.
        if( ext != null )
        {
            @SuppressWarnings( "unchecked" ) Map<String, Object> shared = (Map<String, Object>)ext.get( "shared" );
            if( shared != null )
            {
                String cats = asNonEmptyString( shared.get( "categories" ) );
                // The split mirrors the comma join in toJson: "Work,Travel" becomes ["Work",
                // "Travel"]. Parts are not trimmed.
                if( cats != null )
                    builder.categories( List.of( cats.split( "," ) ) );

                String prio = asNonEmptyString( shared.get( "priority" ) );
                if( prio != null )
                {
                    try
                    {
                        // A priority that is not a whole number, such as "high", is skipped and
                        // the builder keeps its default.
                        builder.priority( Integer.parseInt( prio ) );
                    }
                    catch( NumberFormatException ignored )
                    {
                        // not a valid integer
                    }
                }
            }
        }

        // Sequence
        Number sequence = (Number)json.get( "sequence" );
        // The number is read through Number because the JSON parser may hand back any numeric
        // type. intValue truncates any fraction.
        if( sequence != null )
            builder.sequence( sequence.intValue() );

        // Created / Updated timestamps
        String createdStr = asNonEmptyString( json.get( "created" ) );
        // Both timestamps go through parseDateTimeMillis, so a malformed value is stored as 0.
        if( createdStr != null )
            builder.created( parseDateTimeMillis( createdStr ) );
        String updatedStr = asNonEmptyString( json.get( "updated" ) );
        if( updatedStr != null )
            builder.lastModified( parseDateTimeMillis( updatedStr ) );

        // Color: resolved from the event and color map, else derived from colorId
        String colorHex = ColorMapper.resolveEventColor( json, colorMap );
        // The colorId fallback runs only when the resolver finds nothing.
        if( colorHex == null )
        {
            String colorId = asNonEmptyString( json.get( "colorId" ) );
            if( colorId != null )
            {
                // Ids other than "1" to "11" return null here, and the event then gets no color.
                String rgb = colorIdToHex( colorId );
                if( rgb != null )
                    colorHex = ColorMapper.mapToGoogleColor( rgb );
            }
        }
        if( colorHex != null )
            builder.color( colorHex );

        // Reminders
        @SuppressWarnings( "unchecked" ) Map<String, Object> reminders = (Map<String, Object>)json.get( "reminders" );
        // Only explicit overrides are read. Without overrides, no reminders are set.
        if( reminders != null )
        {
            @SuppressWarnings( "unchecked" ) List<Map<String, Object>> overrides = (List<Map<String, Object>>)reminders.get( "overrides" );
            if( overrides != null )
            {
                List<CalendarEvent.Reminder> reminderList = new ArrayList<>();
                for( Map<String, Object> override : overrides )
                {
                    String method = asNonEmptyString( override.get( "method" ) );
                    Number minutes = (Number)override.get( "minutes" );
                    // An override without minutes is skipped.
                    if( minutes != null )
                    {
                        // Example: 10 minutes becomes 10 * 60 * 1000 = 600000 ms before the start.
                        long beforeMillis = minutes.longValue() * 60 * 1000L;
                        CalendarEvent.ReminderType type;
                        // Any method other than "email", including "popup" or an absent method,
                        // becomes DISPLAY.
                        if( "email".equals( method ) )
                            type = CalendarEvent.ReminderType.EMAIL;
                        else
                            type = CalendarEvent.ReminderType.DISPLAY;
                        reminderList.add( new CalendarEvent.Reminder( type, beforeMillis, null ) );
                    }
                }
                // A list left empty after skipping is not set, so the builder never receives an
                // empty reminder list from here.
                if( !reminderList.isEmpty() )
                    builder.reminders( reminderList );
            }
        }

        // Attachments
        @SuppressWarnings( "unchecked" ) List<Map<String, Object>> attachments = (List<Map<String, Object>>)json.get( "attachments" );
        // Every attachment entry is kept. A missing fileUrl is replaced by an empty string, and a
        // missing size stays null.
        if( attachments != null )
        {
            List<CalendarEvent.Attachment> attachList = new ArrayList<>();
            for( Map<String, Object> att : attachments )
            {
                String fileUrl = asNonEmptyString( att.get( "fileUrl" ) );
                String title = asNonEmptyString( att.get( "title" ) );
                String mimeType = asNonEmptyString( att.get( "mimeType" ) );
                Number sizeNum = (Number)att.get( "size" );
                Long size = sizeNum != null ? sizeNum.longValue() : null;
                attachList.add( new CalendarEvent.Attachment( fileUrl != null ? fileUrl : "", title, mimeType, size ) );
            }
            if( !attachList.isEmpty() )
                builder.attachments( attachList );
        }

        return builder.build();
    }

    /**
     * Parse the {@code recurringEventId} and {@code originalStartTime} fields to produce a {@link CalendarEvent#getRecurrenceId()} value.
     * <p>
     * Returns {@code null} when the event is not an instance override (i.e. no {@code recurringEventId} field present).
     *
     * @param json the raw Google Event JSON
     * @return epoch-millis of the original occurrence start time, or {@code null} if not an override
     */
    static @Nullable Long parseRecurrenceId( @Nonnull Map<String, Object> json )
    {
        // Only an event that carries recurringEventId is treated as an override. Without it,
        // originalStartTime is ignored.
        String recurringEventId = asNonEmptyString( json.get( "recurringEventId" ) );
        if( recurringEventId == null )
            return null;

        @SuppressWarnings( "unchecked" ) Map<String, Object> originalStartTime = (Map<String, Object>)json.get( "originalStartTime" );
        if( originalStartTime == null )
            return null;

        // "date" is checked before "dateTime", so an all-day override gets UTC midnight, the same
        // value the all-day branch of toCalendarEvent produces.
        String date = asNonEmptyString( originalStartTime.get( "date" ) );
        if( date != null )
            return parseDateMillis( date );

        String dateTime = asNonEmptyString( originalStartTime.get( "dateTime" ) );
        if( dateTime != null )
            return parseDateTimeMillis( dateTime );

        // If originalStartTime has neither key, no recurrence id is returned, even though
        // recurringEventId is present.
        return null;
    }

    /**
     * Format an epoch-millis timestamp as an ISO datetime or date string for the Google API.
     *
     * @param millis epoch milliseconds
     * @param isDate true to format as date only (yyyy-MM-dd), false for datetime (ISO instant)
     * @return formatted string
     */
    static @Nonnull String formatTimestamp( long millis, boolean isDate )
    {
        Instant instant = Instant.ofEpochMilli( millis );
        // Date mode uses the UTC calendar day: 1783814400000 gives "2026-07-12". Timed mode gives
        // "2026-07-12T00:00:00Z" for the same value.
        if( isDate )
            return instant.atZone( ZoneOffset.UTC ).toLocalDate().toString();
        return isoInstantFormatter.format( instant );
    }

    /** Extracts the plain text from Google Calendar's HTML {@code description} field and normalizes non-breaking spaces. */
    private static @Nullable String extractDescription( @Nonnull Map<String, Object> json )
    {
        String html = asNonEmptyString( json.get( "description" ) );
        if( html == null )
            return null;
        // Non-breaking spaces are replaced before strip, because strip relies on
        // Character.isWhitespace, which does not count U+00A0.
        String text = HtmlConverter.html2text( html );
        text = text.replace( '\u00A0', ' ' ).strip();
        // A description that is blank after conversion is returned as null, so an empty string is
        // never stored.
        return text.isEmpty() ? null : text;
    }

    // ----- CalendarEvent -> Google Event JSON -----

    static @Nonnull String toJson( @Nonnull CalendarEvent event )
    {
        // Each field writer leaves a trailing comma after its value. Only the last one is removed
        // at the end, so the fields can be written in any order.
        StringBuilder sb = new StringBuilder( 512 );
        sb.append( '{' );

        // Summary
        appendJsonField( sb, "summary", event.getSummary() );

        // Description
        appendJsonField( sb, "description", event.getDescription() );

        // Location
        appendJsonField( sb, "location", event.getLocation() );

        // Start / End
        if( event.isAllDay() )
        {
            // All-day dates are taken in the event's own zone, falling back to UTC. Example:
            // 1783814400000 gives "2026-07-12" in UTC but "2026-07-11" in America/New_York.
            ZoneId zid = eventZoneId( event );
            String startDate = Instant.ofEpochMilli( event.getStartTime() ).atZone( zid ).toLocalDate().toString();
            String endDate = Instant.ofEpochMilli( event.getEndTime() ).atZone( zid ).toLocalDate().toString();
            sb.append( "\"start\":{\"date\":\"" ).append( startDate ).append( "\",\"timeZone\":\"" ).append( zid.getId() ).append( "\"}," );
            sb.append( "\"end\":{\"date\":\"" ).append( endDate ).append( "\",\"timeZone\":\"" ).append( zid.getId() ).append( "\"}," );
        }
        else
        {
            // Timed values are always written as UTC instants ending in Z. The timeZone field only
            // carries the event's zone name, or "UTC" when the event has none.
            String tz = event.getTimezone() != null ? event.getTimezone() : "UTC";
            sb.append( "\"start\":{\"dateTime\":\"" ).append( isoInstantFormatter.format( Instant.ofEpochMilli( event.getStartTime() ) ) )
              .append( "\",\"timeZone\":\"" ).append( tz ).append( "\"}," );
            sb.append( "\"end\":{\"dateTime\":\"" ).append( isoInstantFormatter.format( Instant.ofEpochMilli( event.getEndTime() ) ) )
              .append( "\",\"timeZone\":\"" ).append( tz ).append( "\"}," );
        }

        // Status
        if( event.getStatus() != null )
            appendJsonField( sb, "status", formatEventStatus( event.getStatus() ) );

        // Transparency
        appendJsonField( sb, "transparency", event.isTransparent() ? "transparent" : "opaque" );

        // Recurrence
        if( hasRecurrence( event ) )
        {
            // This zone name is used only as the TZID label. appendDates formats the dates
            // themselves with the event's zone, falling back to UTC.
            String tz = event.getTimezone() != null ? event.getTimezone() : "UTC";
            sb.append( "\"recurrence\":[" );
            // The flag places commas only between the entries actually written. hasRecurrence
            // guarantees that at least one entry is written.
            boolean firstRec = true;
            String rrule = event.getRecurrence().getRrule();
            if( rrule != null && !rrule.isBlank() )
            {
                sb.append( "\"RRULE:" ).append( escapeJson( rrule ) ).append( '"' );
                firstRec = false;
            }
            List<Long> exdate = event.getRecurrence().getExdate();
            if( exdate != null && !exdate.isEmpty() )
            {
                if( !firstRec )
                    sb.append( ',' );
                // Example output: "EXDATE;TZID=Europe/Berlin:20260720T100000,20260727T100000". For
                // all-day events it is "EXDATE;VALUE=DATE:20260720".
                appendDateProperty( sb, "EXDATE", exdate, event.isAllDay(), tz, event.getTimezone() );
                firstRec = false;
            }
            List<Long> rdate = event.getRecurrence().getRdate();
            if( rdate != null && !rdate.isEmpty() )
            {
                if( !firstRec )
                    sb.append( ',' );
                appendDateProperty( sb, "RDATE", rdate, event.isAllDay(), tz, event.getTimezone() );
            }
            // The trailing comma after the array follows the same convention as every other field.
            sb.append( "]," );
        }

        // Attendees
        if( event.getAttendees() != null && !event.getAttendees().isEmpty() )
        {
            // If no attendee has an email, an empty array is still written.
            sb.append( "\"attendees\":[" );
            boolean first = true;
            for( CalendarEvent.Attendee a : event.getAttendees() )
            {
                // An attendee without an email is skipped, as Google identifies attendees by email.
                if( a.getEmail() == null )
                    continue;
                if( !first )
                    sb.append( ',' );
                first = false;
                sb.append( "{\"email\":\"" ).append( escapeJson( a.getEmail() ) ).append( '"' );
                if( a.getName() != null )
                    sb.append( ",\"displayName\":\"" ).append( escapeJson( a.getName() ) ).append( '"' );
                sb.append( '}' );
            }
            sb.append( "]," );
        }

        // Color
        String colorId = hexToColorId( event.getColor() );
        // Only colors that match one of the table entries (two colors for each of the eleven ids) are sent.
        if( colorId != null )
            appendJsonField( sb, "colorId", colorId );

        // API event ID
        if( event.getApiEventId() != null )
            appendJsonField( sb, "id", event.getApiEventId() );

        // Extended properties (categories, priority as shared)
        if( event.getCategories() != null && !event.getCategories().isEmpty() )
        {
            // Categories are joined with commas into one string, which toCalendarEvent splits
            // again on reading. Priority is sent as a quoted string.
            sb.append( "\"extendedProperties\":{\"shared\":{" );
            sb.append( "\"categories\":\"" ).append( escapeJson( String.join( ",", event.getCategories() ) ) ).append( '"' );
            // Priority 0 or below is treated as unset and is not written.
            if( event.getPriority() > 0 )
                sb.append( ",\"priority\":\"" ).append( event.getPriority() ).append( '"' );
            sb.append( "}}," );
        }
        else if( event.getPriority() > 0 )
        {
            sb.append( "\"extendedProperties\":{\"shared\":{\"priority\":\"" ).append( event.getPriority() ).append( "\"}}," );
        }

        // Reminders
        if( event.getReminders() != null && !event.getReminders().isEmpty() )
        {
            // useDefault is always false whenever overrides are sent. An event with no reminders
            // writes no reminders object at all.
            sb.append( "\"reminders\":{\"useDefault\":false,\"overrides\":[" );
            boolean first = true;
            for( CalendarEvent.Reminder r : event.getReminders() )
            {
                if( !first )
                    sb.append( ',' );
                first = false;
                // Integer division drops partial minutes, so 90 seconds is sent as 1 minute.
                long minutes = r.getBefore() / (60 * 1000L);
                // Every type other than EMAIL is written as "popup", the reverse of how reading
                // maps non-email methods to DISPLAY.
                sb.append( "{\"method\":\"" )
                  .append( r.getType() == CalendarEvent.ReminderType.EMAIL ? "email" : "popup" )
                  .append( "\",\"minutes\":" ).append( minutes ).append( '}' );
            }
            sb.append( "]}," );
        }

        // Source URL
        if( event.getUrl() != null )
            sb.append( "\"source\":{\"url\":\"" ).append( escapeJson( event.getUrl() ) ).append( "\"}," );

        // Attachments
        if( event.getAttachments() != null && !event.getAttachments().isEmpty() )
        {
            // Only the URI, file name and MIME type are written. The size read from Google is not
            // sent back.
            sb.append( "\"attachments\":[" );
            boolean first = true;
            for( CalendarEvent.Attachment a : event.getAttachments() )
            {
                if( !first )
                    sb.append( ',' );
                first = false;
                sb.append( "{\"fileUrl\":\"" ).append( escapeJson( a.getUri() ) ).append( '"' );
                if( a.getFilename() != null )
                    sb.append( ",\"title\":\"" ).append( escapeJson( a.getFilename() ) ).append( '"' );
                if( a.getMimeType() != null )
                    sb.append( ",\"mimeType\":\"" ).append( escapeJson( a.getMimeType() ) ).append( '"' );
                sb.append( '}' );
            }
            sb.append( "]," );
        }

        // Remove trailing comma
        if( sb.charAt( sb.length() - 1 ) == ',' )
            sb.setLength( sb.length() - 1 );

        // The transparency field is always written, so the output never ends up as a bare "{}".
        sb.append( '}' );
        return sb.toString();
    }

    /**
     * Parse an ISO 8601 datetime string to epoch milliseconds.
     *
     * @param isoDateTime e.g. "2026-07-12T10:00:00+02:00" or "2026-07-12T08:00:00Z"
     * @return epoch milliseconds, or 0 if parsing failed
     */
    static long parseDateTimeMillis( @Nonnull String isoDateTime )
    {
        try
        {
            // Example: "2026-07-12T10:00:00+02:00" gives 08:00 UTC, which is 1783814400000 +
            // 28800000 = 1783843200000.
            return Instant.from( isoDateTimeFormatter.parse( isoDateTime ) ).toEpochMilli();
        }
        catch( DateTimeParseException e )
        {
            // A 0 result cannot be told apart from a real timestamp at the epoch.
            return 0;
        }
    }

    /**
     * Parse a date string (yyyy-MM-dd) to epoch milliseconds at midnight UTC.
     *
     * @param dateStr e.g. "2026-07-12"
     * @return epoch milliseconds, or 0 if parsing failed
     */
    private static long parseDateMillis( @Nonnull String dateStr )
    {
        try
        {
            LocalDate date = LocalDate.parse( dateStr );
            // Example: "2026-07-12" gives 1783814400000, midnight UTC of that day.
            return date.atStartOfDay( ZoneOffset.UTC ).toInstant().toEpochMilli();
        }
        catch( DateTimeParseException e )
        {
            return 0;
        }
    }

    /**
     * Parse a Google exdate/rdate line like {@code EXDATE;TZID=Europe/Berlin:20260720T100000} into a list of epoch-millis values.
     * <p>
     * Handles both compact date-time format ({@code yyyyMMdd'T'HHmmss}) and date-only format ({@code yyyyMMdd}, used for all-day events).
     *
     * @param entry the raw EXDATE or RDATE line
     * @param start the event's start object, used to detect all-day events
     * @return epoch-millis values, or {@code null} if nothing could be parsed
     */
    private static @Nullable List<Long> parseRecurrenceDates( @Nonnull String entry, @Nullable Map<String, Object> start )
    {
        // The last colon separates the parameters from the values. Compact date values contain no
        // colon, so "EXDATE;TZID=Europe/Berlin:20260720T100000" splits just before "20260720".
        int colonIdx = entry.lastIndexOf( ':' );
        if( colonIdx < 0 )
            return null;

        String valuePart = entry.substring( colonIdx + 1 );
        if( valuePart.isEmpty() )
            return null;

        // Without a TZID parameter, the values are read as UTC.
        String tzid = extractTzid( entry, colonIdx );
        // Values are read as whole days when the event's own start is all-day or when "VALUE=DATE",
        // not "VALUE=DATE-TIME", appears anywhere before the value colon, in any letter case.
        boolean dateLevel = start != null && asNonEmptyString( start.get( "date" ) ) != null ||
            containsUpperCaseBefore( entry, colonIdx, "VALUE=DATE" ) && !containsUpperCaseBefore( entry, colonIdx, "VALUE=DATE-TIME" );
        List<Long> result = new ArrayList<>();
        // Several values may share one line, separated by commas, and each value is parsed on its
        // own.
        for( String value : valuePart.split( "," ) )
        {
            long millis = parseCompactDateTime( value, tzid, dateLevel );
            // Values that fail to parse come back as 0 and are dropped. Because of the test, any
            // instant at or before the epoch is dropped as well.
            if( millis > 0 )
                result.add( millis );
        }
        // Null rather than an empty list lets the caller tell an unusable line from one that
        // produced values.
        return result.isEmpty() ? null : result;
    }

    /**
     * Append a series of timestamps to a StringBuilder in iCalendar compact format.
     */
    private static void appendDates( @Nonnull StringBuilder sb, @Nonnull List<Long> dates,
                                     boolean allDay, @Nullable String timezone )
    {
        // An unknown zone name falls back to UTC through parseZoneId.
        ZoneId zone = timezone != null ? parseZoneId( timezone ) : ZoneOffset.UTC;
        DateTimeFormatter fmt;
        // Example: 1783814400000 in UTC is written as "20260712" in all-day mode and as
        // "20260712T000000" otherwise.
        if( allDay )
            fmt = DateTimeFormatter.ofPattern( "yyyyMMdd" ).withZone( zone );
        else
            fmt = DateTimeFormatter.ofPattern( "yyyyMMdd'T'HHmmss" ).withZone( zone );
        for( int i = 0; i < dates.size(); i++ )
        {
            if( i > 0 )
                sb.append( ',' );
            sb.append( fmt.format( Instant.ofEpochMilli( dates.get( i ) ) ) );
        }
    }

    /**
     * Applies the same three tests that toJson uses to decide which entries to write, so a
     * recurrence with only blank or empty parts writes no array.
     */
    private static boolean hasRecurrence( @Nonnull CalendarEvent event )
    {
        EventRecurrence recurrence = event.getRecurrence();
        if( recurrence == null )
            return false;
        String rrule = recurrence.getRrule();
        return (rrule != null && !rrule.isBlank())
            || (recurrence.getExdate() != null && !recurrence.getExdate().isEmpty())
            || (recurrence.getRdate() != null && !recurrence.getRdate().isEmpty());
    }

    /**
     * Date-only lines write VALUE=DATE and no TZID. parseRecurrenceDates detects that marker again
     * on reading.
     */
    private static void appendDateProperty( @Nonnull StringBuilder sb, @Nonnull String property,
                                            @Nonnull List<Long> dates, boolean dateOnly,
                                            @Nonnull String timeZone, @Nullable String eventTimeZone )
    {
        sb.append( '\"' ).append( property );
        if( dateOnly )
        {
            sb.append( ";VALUE=DATE:" );
        }
        else
        {
            sb.append( ";TZID=" ).append( escapeJson( timeZone ) ).append( ':' );
        }
        appendDates( sb, dates, dateOnly, eventTimeZone );
        sb.append( '\"' );
    }

    /**
     * Only a TZID placed before the value colon counts. The zone name runs to the next colon:
     * ";TZID=Europe/Berlin:2026..." gives "Europe/Berlin".
     */
    private static @Nullable String extractTzid( @Nonnull String value, int colonIdx )
    {
        int tzidIdx = value.indexOf( "TZID=" );
        if( tzidIdx < 0 || tzidIdx > colonIdx )
            return null;
        int tzidStart = tzidIdx + "TZID=".length();
        int tzidEnd = value.indexOf( ':', tzidStart );
        if( tzidEnd < 0 )
            return null;
        return value.substring( tzidStart, tzidEnd );
    }

    /**
     * Only the parameter part before the colon is searched, so the values cannot match by
     * accident. Locale.ROOT keeps the upper-casing free of locale rules, and "value=date" also
     * matches.
     */
    private static boolean containsUpperCaseBefore( @Nonnull String s, int endExclusive, @Nonnull String token )
    {
        return s.substring( 0, endExclusive ).toUpperCase( Locale.ROOT ).contains( token );
    }

    /**
     * Parse a compact iCalendar date-time string ({@code yyyyMMdd'T'HHmmss} or {@code yyyyMMdd}) into epoch-millis.
     */
    private static long parseCompactDateTime( @Nonnull String value, @Nullable String tzid, boolean dateLevel )
    {
        try
        {
            // The catch below also covers parse errors, since DateTimeParseException is a
            // DateTimeException.
            ZoneId zone = tzid != null ? parseZoneId( tzid ) : ZoneOffset.UTC;
            if( dateLevel )
            {
                // Example: "20260720" with zone Europe/Berlin gives local midnight there, which is
                // 22:00 UTC on the previous day.
                return LocalDate.parse( value, DateTimeFormatter.ofPattern( "yyyyMMdd" ) )
                    .atStartOfDay( zone ).toInstant().toEpochMilli();
            }
            else
            {
                // Example: "20260720T100000" in Europe/Berlin, at UTC+2 in summer, gives 08:00
                // UTC.
                return LocalDateTime.parse( value, DateTimeFormatter.ofPattern( "yyyyMMdd'T'HHmmss" ) )
                    .atZone( zone ).toInstant().toEpochMilli();
            }
        }
        catch( DateTimeException e )
        {
            return 0;
        }
    }

    /**
     * Any zone name that ZoneId.of rejects becomes UTC without an error being reported.
     */
    private static @Nonnull ZoneId parseZoneId( @Nonnull String tzid )
    {
        try
        {
            return ZoneId.of( tzid );
        }
        catch( DateTimeException e )
        {
            return ZoneOffset.UTC;
        }
    }

    /**
     * Unlike parseZoneId, this also maps an empty zone string to UTC before trying to parse it.
     */
    private static @Nonnull ZoneId eventZoneId( @Nonnull CalendarEvent event )
    {
        String tz = event.getTimezone();
        if( tz != null && !tz.isEmpty() )
        {
            try
            {
                return ZoneId.of( tz );
            }
            catch( DateTimeException ignored )
            {
                // fall through
            }
        }
        return ZoneOffset.UTC;
    }

    // ----- Mapping helpers -----

    private static @Nonnull AttendeeStatus parseAttendeeStatus( @Nullable String status )
    {
        // A missing response and an unknown one, such as "needsAction", both map to NONE.
        if( status == null )
            return AttendeeStatus.NONE;
        return switch( status )
        {
            case "accepted" -> AttendeeStatus.ACCEPTED;
            case "declined" -> AttendeeStatus.DECLINED;
            case "tentative" -> AttendeeStatus.TENTATIVE;
            default -> AttendeeStatus.NONE;
        };
    }

    /**
     * An unknown value gives null rather than a default, so the event carries no status and toJson
     * writes none.
     */
    private static CalendarEvent.@Nullable Status parseEventStatus( @Nullable String status )
    {
        if( status == null )
            return null;
        return switch( status )
        {
            case "confirmed" -> CalendarEvent.Status.CONFIRMED;
            case "tentative" -> CalendarEvent.Status.TENTATIVE;
            case "cancelled" -> CalendarEvent.Status.CANCELLED;
            default -> null;
        };
    }

    /**
     * Any status constant other than the three listed is sent as "confirmed".
     */
    private static @Nonnull String formatEventStatus( CalendarEvent.@Nonnull Status status )
    {
        return switch( status )
        {
            case CONFIRMED -> "confirmed";
            case TENTATIVE -> "tentative";
            case CANCELLED -> "cancelled";
            default -> "confirmed";
        };
    }

    /**
     * Covers only the ids "1" to "11". Any other id gives null and no fallback color.
     */
    private static @Nullable String colorIdToHex( @Nullable String colorId )
    {
        if( colorId == null )
            return null;
        return switch( colorId )
        {
            case "1" -> "#a4bdfc";
            case "2" -> "#7ae7bf";
            case "3" -> "#dbadff";
            case "4" -> "#ff887c";
            case "5" -> "#fbd75b";
            case "6" -> "#ffb878";
            case "7" -> "#46d6db";
            case "8" -> "#e1e1e1";
            case "9" -> "#5484ed";
            case "10" -> "#51b749";
            case "11" -> "#dc2127";
            default -> null;
        };
    }

    /** Map a hex color to the matching Google colorId; returns {@code null} if there is no match. */
    private static @Nullable String hexToColorId( @Nullable String hex )
    {
        if( hex == null )
            return null;
        // Matching ignores case, so "#A4BDFC" maps to "1". Both the legacy color and the current one
        // that reading maps it to (ColorMapper.mapToGoogleColor) give the id back.
        return switch( hex.toLowerCase( Locale.ROOT ) )
        {
            case "#a4bdfc", "#7986cb" -> "1";
            case "#7ae7bf", "#33b679" -> "2";
            case "#dbadff", "#8e24aa" -> "3";
            case "#ff887c", "#e67c73" -> "4";
            case "#fbd75b", "#f6bf26" -> "5";
            case "#ffb878", "#f4511e" -> "6";
            case "#46d6db", "#039be5" -> "7";
            case "#e1e1e1", "#616161" -> "8";
            case "#5484ed", "#3f51b5" -> "9";
            case "#51b749", "#0b8043" -> "10";
            case "#dc2127", "#d50000" -> "11";
            default -> null;
        };
    }

    // ----- JSON utilities -----

    private static @Nullable String asNonEmptyString( @Nullable Object value )
    {
        // Non-string values such as numbers or maps count as absent, just like empty strings.
        // Whitespace-only strings are kept as they are.
        if( value instanceof String s )
        {
            return s.isEmpty() ? null : s;
        }
        return null;
    }

    private static void appendJsonField( @Nonnull StringBuilder sb, @Nonnull String key, @Nullable String value )
    {
        // Null and empty values write nothing at all, not even the key, so Google never receives
        // an empty string for these fields.
        if( value != null && !value.isEmpty() )
        {
            sb.append( '\"' ).append( key ).append( "\":\"" ).append( escapeJson( value ) ).append( "\"," );
        }
    }

    /** Escape a string for safe inclusion in a JSON string literal. */
    private static @Nonnull String escapeJson( @Nonnull String s )
    {
        // Only the quote, backslash, newline, carriage return and tab are escaped, and all other
        // characters are copied unchanged. Example: a"b becomes a\"b.
        StringBuilder sb = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ )
        {
            char ch = s.charAt( i );
            switch( ch )
            {
                case '\"':
                    sb.append( "\\\"" );
                    break;
                case '\\':
                    sb.append( "\\\\" );
                    break;
                case '\n':
                    sb.append( "\\n" );
                    break;
                case '\r':
                    sb.append( "\\r" );
                    break;
                case '\t':
                    sb.append( "\\t" );
                    break;
                default:
                    sb.append( ch );
                    break;
            }
        }
        return sb.toString();
    }

}
