package com.inet.calendar.provider.outlook;

import biweekly.util.ByDay;
import biweekly.util.DayOfWeek;
import biweekly.util.Recurrence;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.model.AttendeeStatus;
import com.inet.calendar.provider.ICalConverter;
import com.inet.editor.HtmlConverter;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maps Microsoft Graph event resources to and from {@link CalendarEvent}.
 * <p>
 * All datetime values are converted to epoch millis, mapping Exchange Windows time zones to
 * IANA via {@link OutlookTimeZoneMapper}. Datetime values with an offset or {@code Z} suffix are
 * parsed as {@link Instant}. Bare datetimes are resolved in a time zone of the event.
 */
final class OutlookEventMapper
{

  /**
   * Checks whether the recurrence rule of the given event is supported by this adapter.
   *
   * @param event the event to check
   * @throws CalendarException if the recurrence uses an unsupported negative month day
   */
  static void checkRecurrenceSupported( @Nonnull CalendarEvent event ) throws CalendarException
  {
    EventRecurrence recurrence = event.getRecurrence();
    if( recurrence == null || recurrence.getRrule().isBlank() )
    {
      return;
    }
    try
    {
      // Negative BYMONTHDAY values count back from the month's end. Rejecting them here means
      // buildRecurrenceJson, which copies the first BYMONTHDAY into dayOfMonth as is, only ever
      // receives non-negative days.
      Recurrence rrule = ICalConverter.parseRecurrenceRule( recurrence.getRrule() ).getValue();
      List<Integer> byMonthDay = rrule.getByMonthDay();
      if( byMonthDay != null && byMonthDay.stream().anyMatch( ( d ) -> d != null && d.intValue() < 0 ) )
      {
        throw new CalendarException(
            CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.outlook.recurrence.unsupported" ) );
      }
    }
    catch( CalendarException e )
    {
      // Rethrown before the RuntimeException handler so the rejection above cannot be swallowed by
      // it.
      throw e;
    }
    catch( RuntimeException e )
    {
      // malformed rrule - not rejected here
    }
  }

  /**
   * Parses a Microsoft Graph event JSON resource into a {@link CalendarEvent}.
   *
   * @param json the JSON map from the Graph API
   * @param calendarId the calendar this event belongs to (used for Attachment URLs)
   * @return a non-null {@link CalendarEvent}
   */
  @SuppressWarnings( "unchecked" )
  static @Nonnull CalendarEvent parseEvent( @Nonnull Map<String, Object> json, @Nonnull String calendarId )
  {
    CalendarEvent.Builder builder = new CalendarEvent.Builder();

    String id = asNonEmptyString( json.get( "id" ) );
    String iCalUId = asNonEmptyString( json.get( "iCalUId" ) );
    // uid falls back from iCalUId to the Graph id to a fresh GUID. Only the first two are stable
    // across repeated parses of the same resource.
    builder.uid( iCalUId != null ? iCalUId : (id != null ? id : GUID.generateNew().toString()) );
    // The internal id is a new GUID on every parse. The Graph id is kept separately as apiEventId.
    builder.id( GUID.generateNew() );
    builder.apiEventId( id );
    builder.summary( asNonEmptyString( json.get( "subject" ) ) );
    builder.description( extractBody( json ) );
    builder.location( extractLocation( json ) );

    boolean allDay = Boolean.TRUE.equals( json.get( "isAllDay" ) );
    builder.allDay( allDay );

    DateTimeValue start = parseDateTime( json.get( "start" ), asNonEmptyString( json.get( "originalStartTimeZone" ) ),
                                         allDay );
    DateTimeValue end = parseDateTime( json.get( "end" ), asNonEmptyString( json.get( "originalEndTimeZone" ) ),
                                       allDay );
    if( start != null )
    {
      builder.start( start.getEpochMillis() );
      if( start.getTimeZone() != null )
      {
        builder.timezone( start.getTimeZone() );
      }
    }
    if( end != null )
    {
      builder.end( end.getEpochMillis() );
      // The time zone comes from the start; the end's zone is used only when there is no parsable
      // start.
      if( start == null && end.getTimeZone() != null )
      {
        builder.timezone( end.getTimeZone() );
      }
    }

    List<String> categories = (List<String>)json.get( "categories" );
    if( categories != null && !categories.isEmpty() )
    {
      // The categories are copied into an immutable list before being handed to the builder.
      builder.categories( List.copyOf( categories ) );
    }

    builder.priority( priorityFromImportance( asNonEmptyString( json.get( "importance" ) ) ) );
    // showAs "free" is the equivalent of a transparent event
    builder.transparent( "free".equals( asNonEmptyString( json.get( "showAs" ) ) ) );

    // Cancellation wins over showAs, so a cancelled event is never reported as tentative.
    if( Boolean.TRUE.equals( json.get( "isCancelled" ) ) )
    {
      builder.status( CalendarEvent.Status.CANCELLED );
    }
    else if( "tentative".equals( asNonEmptyString( json.get( "showAs" ) ) ) )
    {
      builder.status( CalendarEvent.Status.TENTATIVE );
    }
    else
    {
      builder.status( CalendarEvent.Status.CONFIRMED );
    }

    applyOrganizer( json, builder );
    applyAttendees( json, builder );
    applyReminders( json, builder );
    applyRecurrence( json, builder );
    applyAttachments( json, builder, calendarId );

    String url = extractUrl( json );
    if( url != null )
    {
      builder.url( url );
    }

    String createdDateTime = asNonEmptyString( json.get( "createdDateTime" ) );
    if( createdDateTime != null )
    {
      builder.created( toEpochMillis( createdDateTime ) );
    }
    String lastModifiedDateTime = asNonEmptyString( json.get( "lastModifiedDateTime" ) );
    if( lastModifiedDateTime != null )
    {
      builder.lastModified( toEpochMillis( lastModifiedDateTime ) );
    }
    String changeKey = asNonEmptyString( json.get( "changeKey" ) );
    if( changeKey != null )
    {
      // the hash of the changeKey serves as sequence value
      builder.sequence( Math.abs( changeKey.hashCode() ) );
    }

    return builder.build();
  }

  /**
   * Parses a Microsoft Graph recurring event occurrence into a {@link CalendarEvent} with a recurrence id
   * for overwriting the occurrence in the master.
   *
   * @param json the occurrence JSON map from the Graph API
   * @param calendarId the calendar this event belongs to (used for Attachment URLs)
   * @param master the master event of the recurring series
   * @return the occurrence or null when the recurrence id is unknown
   */
  static @Nullable CalendarEvent parseOccurrence( @Nonnull Map<String, Object> json, @Nonnull String calendarId,
                                                  @Nonnull CalendarEvent master )
  {
    Long recurrenceId = null;
    String originalStart = asNonEmptyString( json.get( "originalStart" ) );
    // originalStart is preferred. The occurrenceId date only gives the day, so its time of day has
    // to be borrowed from the master.
    if( originalStart != null )
    {
      recurrenceId = toEpochMillis( originalStart );
    }
    else
    {
      // fall back to the occurrenceId of the form <master-id>.<yyyy-mm-dd>
      String occurrenceId = asNonEmptyString( json.get( "occurrenceId" ) );
      List<Long> startTimes = occurrenceId != null ?
          occurrenceStartTimes( List.of( occurrenceId ), master ) :
          List.of();
      if( !startTimes.isEmpty() )
      {
        recurrenceId = startTimes.get( 0 );
      }
    }
    if( recurrenceId == null )
    {
      // no recurrence id could be derived
      return null;
    }
    CalendarEvent occurrence = parseEvent( json, calendarId );
    // The master's uid plus a recurrence id turns the parsed event into an override of one
    // occurrence. The recurrence rule is cleared because an override never carries its own series.
    return occurrence.toBuilder().uid( master.getUid() ).recurrenceId( recurrenceId ).recurrence( null ).build();
  }

  /**
   * Derives the occurrence start times of a series from {@code occurrenceId} values of the form
   * {@code <master id>.<yyyy-mm-dd>}. Each date is combined with the time of day of the master's start
   * in the master's time zone.
   *
   * @param occurrenceIds the occurrence ids of the series
   * @param master the master event of the series
   * @return the epoch millis of the occurrence starts
   */
  static @Nonnull List<Long> occurrenceStartTimes( @Nullable List<String> occurrenceIds, @Nonnull CalendarEvent master )
  {
    if( occurrenceIds == null || occurrenceIds.isEmpty() )
    {
      return List.of();
    }
    ZoneId zone = toZoneId( master.getTimezone() );
    // Every occurrence reuses the master's wall-clock start time in the master's zone (UTC when
    // the zone is missing or unknown). For example, a master starting at 09:00 local produces
    // 09:00 local on each listed date, whatever the UTC offset is on that date.
    LocalTime startTime = Instant.ofEpochMilli( master.getStartTime() ).atZone( zone ).toLocalTime();
    List<Long> result = new ArrayList<>();
    for( String occurrenceId : occurrenceIds )
    {
      // The date is taken after the last dot, so dots inside the master id do not matter. Null ids
      // and ids without a dot are skipped rather than failing the whole list.
      int dot = occurrenceId == null ? -1 : occurrenceId.lastIndexOf( '.' );
      if( dot < 0 )
      {
        continue;
      }
      try
      {
        LocalDate date = LocalDate.parse( occurrenceId.substring( dot + 1 ) );
        result.add( LocalDateTime.of( date, startTime ).atZone( zone ).toInstant().toEpochMilli() );
      }
      catch( DateTimeException e )
      {
        // not an occurrence id
      }
    }
    return result;
  }

  /**
   * Serializes a {@link CalendarEvent} to a Microsoft Graph event JSON resource.
   * <p>
   * The returned JSON string is suitable as request body for create/update operations.
   * Read-only fields (id, createdDateTime, etc.) are not included.
   *
   * @param event the internal event model
   * @return JSON string
   */
  static @Nonnull String toJson( @Nonnull CalendarEvent event )
  {
    StringBuilder json = new StringBuilder( 768 );
    json.append( '{' );

    // subject / body / location
    appendStringField( json, "subject", event.getSummary() );
    appendBody( json, event.getDescription() );
    appendLocation( json, event.getLocation() );

    // start / end
    appendDateTime( json, "start", event.getStartTime(), event.getTimezone(), event.isAllDay() );
    appendDateTime( json, "end", event.getEndTime(), event.getTimezone(), event.isAllDay() );

    json.append( "\"isAllDay\":" ).append( event.isAllDay() ).append( ',' );

    // transparency: showAs "free" is the equivalent of a transparent event
    appendStringField( json, "showAs", event.isTransparent() ? "free" : "busy" );

    // priority -> importance
    appendStringField( json, "importance", importanceFromPriority( event.getPriority() ) );

    // categories
    appendCategories( json, event.getCategories() );

    // attendees
    appendAttendees( json, event.getAttendees() );

    // reminders
    appendReminders( json, event.getReminders() );

    // recurrence
    appendRecurrence( json, event );

    // Remove trailing comma if present
    if( json.charAt( json.length() - 1 ) == ',' )
    {
      json.setLength( json.length() - 1 );
    }
    json.append( '}' );
    return json.toString();
  }

  // ========================================================================
  // Field extractors
  // ========================================================================

  private static @Nullable String extractBody( @Nonnull Map<String, Object> json )
  {
    Map<String, Object> body = (Map<String, Object>)json.get( "body" );
    if( body == null )
    {
      // fallback to bodyPreview
      return asNonEmptyString( json.get( "bodyPreview" ) );
    }
    String content = asNonEmptyString( body.get( "content" ) );
    if( content == null )
    {
      return null;
    }

    // HTML bodies are converted to plain text
    String contentType = asNonEmptyString( body.get( "contentType" ) );
    // Content that is not HTML, including content whose type is missing, is returned unchanged.
    if( !"html".equals( contentType ) )
    {
      return content;
    }
    String text = HtmlConverter.html2text( content );

    // replace non-breaking spaces with regular spaces
    text = text.replace( '\u00A0', ' ' );
    // Non-breaking spaces are turned into ordinary spaces first so that strip() can remove them.
    // HTML that reduces to whitespace yields null.
    text = text.strip();
    return text.isEmpty() ? null : text;
  }

  private static @Nullable String extractLocation( @Nonnull Map<String, Object> json )
  {
    Map<String, Object> location = (Map<String, Object>)json.get( "location" );
    return location != null ? asNonEmptyString( location.get( "displayName" ) ) : null;
  }

  private static @Nullable String extractUrl( @Nonnull Map<String, Object> json )
  {
    // onlineMeeting join URL takes precedence over any other URL representation
    Map<String, Object> onlineMeeting = (Map<String, Object>)json.get( "onlineMeeting" );
    if( onlineMeeting != null )
    {
      String joinUrl = asNonEmptyString( onlineMeeting.get( "joinUrl" ) );
      if( joinUrl != null )
      {
        return joinUrl;
      }
    }
    String onlineMeetingUrl = asNonEmptyString( json.get( "onlineMeetingUrl" ) );
    if( onlineMeetingUrl != null )
    {
      return onlineMeetingUrl;
    }
    // webLink as last resort
    return asNonEmptyString( json.get( "webLink" ) );
  }

  // ========================================================================
  // DateTime conversion
  // ========================================================================

  /**
   * Parses a Graph API datetime object to epoch millis with IANA time zone.
   * <p>
   * Values with a {@code Z} suffix or an offset are parsed as instants; other values are resolved
   * in a time zone of the event.
   *
   * @param dateTime the JSON object with {@code dateTime} and {@code timeZone} keys
   * @param originalTimeZone optional original time zone name; preferred as the time zone of the result
   * @param allDay true for all-day events; the date part is resolved at midnight of the preferred time zone
   * @return parsed date time or {@code null} if invalid
   */
  private static @Nullable DateTimeValue parseDateTime( @Nullable Object dateTime, @Nullable String originalTimeZone,
                                                        boolean allDay )
  {
    if( !(dateTime instanceof Map) )
    {
      return null;
    }
    Map<String, Object> dt = (Map<String, Object>)dateTime;
    String value = asNonEmptyString( dt.get( "dateTime" ) );
    String windowsZone = asNonEmptyString( dt.get( "timeZone" ) );
    if( value == null )
    {
      return null;
    }
    String ianaZone = OutlookTimeZoneMapper.toIanaZoneId( windowsZone );
    // Prefer the event's original time zone, then fall back to the defined zone
    String displayZoneId = OutlookTimeZoneMapper.toIanaZoneId( originalTimeZone );
    // The original time zone is preferred for display. When it is missing or unmapped, the zone
    // given in the value is used instead.
    if( displayZoneId == null || displayZoneId.isEmpty() )
    {
      displayZoneId = ianaZone;
    }
    // All-day values are resolved in the preferred zone, timed values in the defined zone
    ZoneId resolutionZone = toZoneId( allDay && displayZoneId != null && !displayZoneId.isEmpty() ? displayZoneId : ianaZone );
    try
    {
      if( allDay )
      {
        // All-day values keep only the date part (the first 10 characters) and resolve it at
        // midnight of the preferred zone.
        LocalDate date = LocalDate.parse( value.substring( 0, Math.min( 10, value.length() ) ) );
        long epochMillis = date.atStartOfDay( resolutionZone ).toInstant().toEpochMilli();
        return new DateTimeValue( epochMillis, displayZoneId );
      }
      // A '-' past index 9 can only be a negative offset, because the date part holds its hyphens
      // at indexes 4 and 7. In a value shaped yyyy-MM-ddThh:mm:ss-05:00 the last '-' sits at index
      // 19, while a bare yyyy-MM-ddThh:mm:ss has none past index 7.
      if( value.endsWith( "Z" ) || value.contains( "+" ) || value.lastIndexOf( '-' ) > 9 )
      {
        // Absolute datetime with explicit offset or Z suffix.
        long epochMillis = Instant.parse( withUtcSuffix( value ) ).toEpochMilli();
        return new DateTimeValue( epochMillis, displayZoneId );
      }
      // Local datetime without offset
      LocalDateTime localDateTime = LocalDateTime.parse( stripFraction( value ) );
      long epochMillis = localDateTime.atZone( resolutionZone ).toInstant().toEpochMilli();
      return new DateTimeValue( epochMillis, displayZoneId );
    }
    catch( DateTimeParseException e )
    {
      // An unparsable value still yields a result with epoch 0 and the resolved zone, not null, so
      // the caller sets a start or end of 0 rather than leaving it unset.
      return new DateTimeValue( 0L, displayZoneId );
    }
  }

  private static @Nonnull ZoneId toZoneId( @Nullable String ianaZone )
  {
    // A missing or unrecognised zone id falls back to UTC instead of failing.
    if( ianaZone == null || ianaZone.isEmpty() )
    {
      return ZoneOffset.UTC;
    }
    try
    {
      return ZoneId.of( ianaZone );
    }
    catch( DateTimeException e )
    {
      return ZoneOffset.UTC;
    }
  }

  private static long toEpochMillis( @Nonnull String dateTime )
  {
    try
    {
      return Instant.parse( withUtcSuffix( dateTime ) ).toEpochMilli();
    }
    catch( DateTimeParseException e )
    {
      // An unparsable timestamp becomes epoch 0 rather than an exception.
      return 0L;
    }
  }

  /**
   * Appends {@code Z} when neither it nor an offset is there, so the value is parsed as UTC.
   */
  private static @Nonnull String withUtcSuffix( @Nonnull String value )
  {
    // Values with neither a trailing Z nor an explicit offset get a Z appended, so they are parsed
    // as UTC instants. The offset test is the one parseDateTime uses.
    boolean absolute = value.endsWith( "Z" ) || value.contains( "+" ) || value.lastIndexOf( '-' ) > 9;
    return absolute ? value : value + "Z";
  }

  /**
   * Removes the fractional seconds part.
   */
  private static @Nonnull String stripFraction( @Nonnull String value )
  {
    // Only a dot after position 0 counts as the start of the fraction.
    int dot = value.indexOf( '.' );
    return dot > 0 ? value.substring( 0, dot ) : value;
  }

  // ========================================================================
  // Object mappers
  // ========================================================================

  private static void applyOrganizer( @Nonnull Map<String, Object> json, CalendarEvent.@Nonnull Builder builder )
  {
    Map<String, Object> organizer = (Map<String, Object>)json.get( "organizer" );
    if( organizer == null )
    {
      return;
    }
    Map<String, Object> emailAddress = (Map<String, Object>)organizer.get( "emailAddress" );
    if( emailAddress != null )
    {
      builder.organizerName( asNonEmptyString( emailAddress.get( "name" ) ) );
      builder.organizerEmail( asNonEmptyString( emailAddress.get( "address" ) ) );
    }
  }

  private static void applyAttendees( @Nonnull Map<String, Object> json, CalendarEvent.@Nonnull Builder builder )
  {
    List<Map<String, Object>> attendees = (List<Map<String, Object>>)json.get( "attendees" );
    if( attendees == null || attendees.isEmpty() )
    {
      return;
    }
    List<CalendarEvent.Attendee> result = new ArrayList<>();
    for( Map<String, Object> attendee : attendees )
    {
      Map<String, Object> emailAddress = (Map<String, Object>)attendee.get( "emailAddress" );
      if( emailAddress == null )
      {
        continue;
      }
      String email = asNonEmptyString( emailAddress.get( "address" ) );
      String name = asNonEmptyString( emailAddress.get( "name" ) );
      Map<String, Object> status = (Map<String, Object>)attendee.get( "status" );
      // A missing status or response, and any unknown response value, maps to NONE.
      AttendeeStatus participationStatus = parseResponseStatus( status != null ?
          asNonEmptyString( status.get( "response" ) ) :
          null );
      // the display name falls back to the email address
      result.add( new CalendarEvent.Attendee( (name != null ? name : (email != null ? email : "")), email,
                                              participationStatus ) );
    }
    if( !result.isEmpty() )
    {
      builder.attendees( result );
    }
  }

  private static void applyReminders( @Nonnull Map<String, Object> json, CalendarEvent.@Nonnull Builder builder )
  {
    // A missing isReminderOn flag counts as off, even when reminderMinutesBeforeStart is present.
    if( !Boolean.TRUE.equals( json.get( "isReminderOn" ) ) )
    {
      // the isReminderOn flag is authoritative -> no local reminder
      return;
    }
    Number minutes = (Number)json.get( "reminderMinutesBeforeStart" );
    if( minutes == null )
    {
      return;
    }
    builder.reminders( List.of( new CalendarEvent.Reminder( CalendarEvent.ReminderType.DISPLAY,
                                                            minutes.longValue() * 60_000L, null ) ) );
  }

  private static void applyRecurrence( @Nonnull Map<String, Object> json, CalendarEvent.@Nonnull Builder builder )
  {
    Map<String, Object> recurrence = (Map<String, Object>)json.get( "recurrence" );
    if( recurrence == null )
    {
      return;
    }
    Map<String, Object> pattern = (Map<String, Object>)recurrence.get( "pattern" );
    Map<String, Object> range = (Map<String, Object>)recurrence.get( "range" );
    if( pattern == null )
    {
      return;
    }
    String rrule = buildRrule( pattern, range );
    if( rrule != null )
    {
      Long until = recurrenceEndMillis( range );
      builder.recurrence( new EventRecurrence( rrule, Collections.emptyList(), Collections.emptyList(), until ) );
    }
  }

  private static void applyAttachments( @Nonnull Map<String, Object> json, CalendarEvent.@Nonnull Builder builder,
                                        @Nonnull String calendarId )
  {
    List<Map<String, Object>> attachments = (List<Map<String, Object>>)json.get( "attachments" );
    if( attachments == null || attachments.isEmpty() )
    {
      return;
    }
    String eventId = asNonEmptyString( json.get( "id" ) );
    List<CalendarEvent.Attachment> result = new ArrayList<>();
    for( Map<String, Object> attachment : attachments )
    {
      String odataType = asNonEmptyString( attachment.get( "@odata.type" ) );
      String name = asNonEmptyString( attachment.get( "name" ) );
      String contentType = asNonEmptyString( attachment.get( "contentType" ) );
      Number sizeNumber = (Number)attachment.get( "size" );
      Long size = sizeNumber != null ? sizeNumber.longValue() : null;
      // Reference attachments are recognised by a substring of @odata.type and are linked through
      // their sourceUrl. All other types need both the event id and the attachment id.
      if( odataType != null && odataType.contains( "referenceAttachment" ) )
      {
        // sourceUrl - direct URL
        String sourceUrl = asNonEmptyString( attachment.get( "sourceUrl" ) );
        if( sourceUrl != null && !sourceUrl.isEmpty() )
        {
          result.add( new CalendarEvent.Attachment( sourceUrl, name, contentType, size ) );
        }
      }
      else if( eventId != null )
      {
        // fileAttachment - route through the attachment download URL
        String attachmentId = asNonEmptyString( attachment.get( "id" ) );
        if( attachmentId != null )
        {
          // A relative query string with every parameter URL-encoded. The download name falls back
          // to the attachment id when the attachment has no name.
          String proxyUrl = "?method=attachmentdownload" + "&calendarid=" + EncodingFunctions.encodeUrlParameter(
              calendarId ) + "&eventid=" + EncodingFunctions.encodeUrlParameter(
              eventId ) + "&attachmentid=" + EncodingFunctions.encodeUrlParameter(
              attachmentId ) + "&name=" + EncodingFunctions.encodeUrlParameter( (name != null ? name : attachmentId) );
          result.add( new CalendarEvent.Attachment( proxyUrl, name, contentType, size ) );
        }
      }
    }
    if( !result.isEmpty() )
    {
      builder.attachments( result );
    }
  }

  // ========================================================================
  // Recurrence conversion
  // ========================================================================

  /**
   * Converts a Graph API recurrence pattern to an RRULE string, or null for unsupported pattern types.
   */
  private static @Nullable String buildRrule( @Nonnull Map<String, Object> pattern,
                                              @Nullable Map<String, Object> range )
  {
    String type = asNonEmptyString( pattern.get( "type" ) );
    Number interval = (Number)pattern.get( "interval" );
    StringBuilder rrule = new StringBuilder();
    if( "daily".equals( type ) )
    {
      rrule.append( "FREQ=DAILY" );
    }
    else if( "weekly".equals( type ) )
    {
      rrule.append( "FREQ=WEEKLY" );
      List<String> daysOfWeek = (List<String>)pattern.get( "daysOfWeek" );
      if( daysOfWeek != null && !daysOfWeek.isEmpty() )
      {
        rrule.append( ";BYDAY=" ).append( weekdaysToByDay( daysOfWeek ) );
      }
    }
    else if( "absoluteMonthly".equals( type ) )
    {
      rrule.append( "FREQ=MONTHLY" );
      Number dayOfMonth = (Number)pattern.get( "dayOfMonth" );
      if( dayOfMonth != null )
      {
        rrule.append( ";BYMONTHDAY=" ).append( dayOfMonth.intValue() );
      }
    }
    else if( "absoluteYearly".equals( type ) )
    {
      rrule.append( "FREQ=YEARLY" );
      Number month = (Number)pattern.get( "month" );
      Number dayOfMonth = (Number)pattern.get( "dayOfMonth" );
      if( month != null )
      {
        rrule.append( ";BYMONTH=" ).append( month.intValue() );
      }
      if( dayOfMonth != null )
      {
        rrule.append( ";BYMONTHDAY=" ).append( dayOfMonth.intValue() );
      }
    }
    else
    {
      // Pattern types other than the four above give no rule, so the event is parsed without a
      // recurrence.
      return null;
    }

    // An interval of 1 or less, or none at all, is left out, since 1 is the RRULE default.
    if( interval != null && interval.intValue() > 1 )
    {
      rrule.append( ";INTERVAL=" ).append( interval.intValue() );
    }

    // Range
    if( range != null )
    {
      Number occurrences = (Number)range.get( "numberOfOccurrences" );
      // A positive numberOfOccurrences takes precedence. Otherwise an endDate is used unless the
      // range type is noEnd.
      if( occurrences != null && occurrences.intValue() > 0 )
      {
        rrule.append( ";COUNT=" ).append( occurrences.intValue() );
      }
      else
      {
        String rangeType = asNonEmptyString( range.get( "type" ) );
        if( !"noEnd".equals( rangeType ) )
        {
          String endDate = asNonEmptyString( range.get( "endDate" ) );
          if( endDate != null )
          {
            // endDate arrives as yyyy-MM-dd. Removing the hyphens and appending T235959Z gives an
            // RRULE UTC UNTIL at the end of that day.
            rrule.append( ";UNTIL=" ).append( endDate.replace( "-", "" ) ).append( "T235959Z" );
          }
        }
      }
    }

    return rrule.toString();
  }

  /**
   * Extracts the recurrence end date from a Graph API {@code range}, as epoch millis of the last
   * millisecond of the end date in UTC.
   *
   * @param range the recurrence range
   * @return the epoch millis of the end of the recurrence or null
   */
  private static @Nullable Long recurrenceEndMillis( @Nullable Map<String, Object> range )
  {
    if( range == null || "noEnd".equals( asNonEmptyString( range.get( "type" ) ) ) )
    {
      return null;
    }
    String endDate = asNonEmptyString( range.get( "endDate" ) );
    if( endDate == null )
    {
      return null;
    }
    try
    {
      // Yields the last millisecond of endDate in UTC: one millisecond before the following
      // midnight UTC. This is the same instant, to the second, as the UNTIL written by buildRrule
      // (endDate with T235959Z).
      return LocalDate.parse( endDate ).plusDays( 1 ).atStartOfDay( ZoneOffset.UTC ).toInstant().toEpochMilli() - 1;
    }
    catch( DateTimeParseException e )
    {
      return null;
    }
  }

  private static @Nonnull String weekdaysToByDay( @Nonnull List<String> daysOfWeek )
  {
    List<String> abbrs = new ArrayList<>();
    for( String day : daysOfWeek )
    {
      String abbr = switch( day )
      {
        case "monday" -> "MO";
        case "tuesday" -> "TU";
        case "wednesday" -> "WE";
        case "thursday" -> "TH";
        case "friday" -> "FR";
        case "saturday" -> "SA";
        case "sunday" -> "SU";
        default -> null;
      };
      if( abbr != null )
      {
        abbrs.add( abbr );
      }
    }
    // Unknown day names are dropped. If none are known, the result is an empty string and BYDAY is
    // written with no days.
    return String.join( ",", abbrs );
  }

  // ========================================================================
  // Priority / importance mapping
  // ========================================================================

  private static int priorityFromImportance( @Nullable String importance )
  {
    // Graph importance maps to iCalendar-style priorities: 1 for high, 9 for low, and 0
    // (undefined) for normal or missing.
    if( "high".equals( importance ) )
    {
      return 1;
    }
    if( "low".equals( importance ) )
    {
      return 9;
    }
    return 0; // normal
  }

  private static @Nonnull String importanceFromPriority( int priority )
  {
    // Priorities 1..4 map to high, 6 and above to low, and 0 and 5 to normal. The values produced
    // by priorityFromImportance (1, 9, 0) therefore round-trip unchanged.
    if( priority > 0 && priority <= 4 )
    {
      return "high";
    }
    if( priority >= 6 )
    {
      return "low";
    }
    return "normal";
  }

  private static @Nonnull AttendeeStatus parseResponseStatus( @Nullable String responseStatus )
  {
    if( responseStatus == null )
    {
      return AttendeeStatus.NONE;
    }
    return switch( responseStatus )
    {
      case "accepted" -> AttendeeStatus.ACCEPTED;
      case "declined" -> AttendeeStatus.DECLINED;
      case "tentativelyAccepted", "tentative" -> AttendeeStatus.TENTATIVE;
      default -> AttendeeStatus.NONE;
    };
  }

  // ========================================================================
  // JSON serialization helpers
  // ========================================================================

  private static void appendBody( @Nonnull StringBuilder json, @Nullable String description )
  {
    if( description != null && !description.isEmpty() )
    {
      json.append( "\"body\":{\"contentType\":\"text\",\"content\":\"" ).append(
          escapeJson( description ) ).append( "\"}," );
    }
  }

  private static void appendLocation( @Nonnull StringBuilder json, @Nullable String location )
  {
    if( location != null && !location.isEmpty() )
    {
      json.append( "\"location\":{\"displayName\":\"" ).append( escapeJson( location ) ).append( "\"}," );
    }
  }

  private static void appendDateTime( @Nonnull StringBuilder json, @Nonnull String field, long epochMillis,
                                      @Nullable String timeZone, boolean allDay )
  {
    ZoneId zone = toZoneId( timeZone );
    String windowsZone = OutlookTimeZoneMapper.toWindowsZoneName( timeZone );
    String dateTime;
    if( allDay )
    {
      // All-day values are written as midnight of the date in the event's time zone
      LocalDate date = Instant.ofEpochMilli( epochMillis ).atZone( zone ).toLocalDate();
      // All-day values are always written at midnight; any time of day in the stored instant is
      // discarded.
      dateTime = date.atStartOfDay().format( DateTimeFormatter.ISO_LOCAL_DATE_TIME );
    }
    else
    {
      // Timed values are written as local wall-clock time in the event's zone, labelled with the
      // mapped Windows zone name rather than an offset.
      LocalDateTime localDateTime = Instant.ofEpochMilli( epochMillis ).atZone( zone ).toLocalDateTime();
      dateTime = localDateTime.format( DateTimeFormatter.ISO_LOCAL_DATE_TIME );
    }
    json.append( '"' ).append( field ).append( "\":{\"dateTime\":\"" ).append( dateTime ).append( "\",\"timeZone\":\"" ).append(
        escapeJson( windowsZone ) ).append( "\"}," );
  }

  private static void appendCategories( @Nonnull StringBuilder json, @Nullable List<@Nonnull String> categories )
  {
    if( categories == null || categories.isEmpty() )
    {
      return;
    }
    json.append( "\"categories\":[" );
    for( String category : categories )
    {
      json.append( '"' ).append( escapeJson( category ) ).append( "\"," );
    }
    if( json.charAt( json.length() - 1 ) == ',' )
    {
      json.setLength( json.length() - 1 );
    }
    json.append( "]," );
  }

  private static void appendAttendees( @Nonnull StringBuilder json, @Nullable List<CalendarEvent.Attendee> attendees )
  {
    if( attendees == null || attendees.isEmpty() )
    {
      return;
    }
    json.append( "\"attendees\":[" );
    for( CalendarEvent.Attendee attendee : attendees )
    {
      String email = attendee.getEmail();
      // Attendees without an email are skipped. If all are skipped, an empty attendees array is
      // still written.
      if( email == null || email.isEmpty() )
      {
        continue;
      }
      json.append( "{\"emailAddress\":{\"address\":\"" ).append( escapeJson( email ) ).append( '"' );
      String name = attendee.getName();
      if( name != null && !name.isEmpty() )
      {
        json.append( ",\"name\":\"" ).append( escapeJson( name ) ).append( '"' );
      }
      // Every attendee is sent as required; the participation status is not written.
      json.append( "},\"type\":\"required\"}," );
    }
    if( json.charAt( json.length() - 1 ) == ',' )
    {
      json.setLength( json.length() - 1 );
    }
    json.append( "]," );
  }

  private static void appendReminders( @Nonnull StringBuilder json,
                                       @Nullable List<CalendarEvent.Reminder> reminders )
  {
    if( reminders == null || reminders.isEmpty() )
    {
      // Explicitly turn off any existing reminder
      json.append( "\"isReminderOn\":false," );
      return;
    }
    // Pick the non-email reminder with the smallest lead time
    CalendarEvent.Reminder chosen = reminders.get( 0 );
    for( CalendarEvent.Reminder r : reminders )
    {
      if( r.getType() == CalendarEvent.ReminderType.EMAIL )
      {
        continue;
      }
      // Email reminders are never chosen over a display reminder. If all reminders are email, the
      // first one stays chosen and its lead time is still written.
      if( r.getBefore() < chosen.getBefore() || chosen.getType() == CalendarEvent.ReminderType.EMAIL )
      {
        chosen = r;
      }
    }
    json.append( "\"isReminderOn\":true," );
    // Integer division truncates toward zero. For example, a lead of 90 000 ms is written as 1
    // minute.
    json.append( "\"reminderMinutesBeforeStart\":" ).append( chosen.getBefore() / 60_000L ).append( ',' );
  }

  private static void appendRecurrence( @Nonnull StringBuilder json, @Nonnull CalendarEvent event )
  {
    EventRecurrence recurrence = event.getRecurrence();
    if( recurrence == null || recurrence.getRrule().isBlank() )
    {
      return;
    }

    // Convert the RRULE into a Graph API recurrence object
    String recurrenceJson = buildRecurrenceJson( event );
    if( recurrenceJson != null )
    {
      json.append( "\"recurrence\":" ).append( recurrenceJson ).append( ',' );
    }
  }

  /**
   * Builds a Graph API recurrence JSON object from a {@link CalendarEvent}'s RRULE and start date.
   */
  private static @Nullable String buildRecurrenceJson( @Nonnull CalendarEvent event )
  {
    try
    {
      Recurrence rrule = ICalConverter.parseRecurrenceRule( event.getRecurrence().getRrule() ).getValue();
      LocalDate localDate = Instant.ofEpochMilli( event.getStartTime() ).atZone( toZoneId(
          event.getTimezone() ) ).toLocalDate();
      StringBuilder json = new StringBuilder();
      json.append( "{\"pattern\":{" );

      // Only DAILY, WEEKLY, MONTHLY and YEARLY map to Graph pattern types; any other frequency
      // omits the recurrence.
      switch( rrule.getFrequency().toString().toUpperCase( Locale.ROOT ) )
      {
        case "DAILY" ->
        {
          appendStringField( json, "type", "daily" );
        }
        case "WEEKLY" ->
        {
          appendStringField( json, "type", "weekly" );
          appendDaysOfWeek( json, rrule.getByDay() );
        }
        case "MONTHLY" ->
        {
          appendStringField( json, "type", "absoluteMonthly" );
          if( rrule.getByMonthDay() != null && !rrule.getByMonthDay().isEmpty() )
          {
            // Only the first BYMONTHDAY is used. Without one, the day of the start date in the
            // event's zone is used.
            json.append( "\"dayOfMonth\":" ).append( rrule.getByMonthDay().get( 0 ) ).append( ',' );
          }
          else
          {
            json.append( "\"dayOfMonth\":" ).append( localDate.getDayOfMonth() ).append( ',' );
          }
        }
        case "YEARLY" ->
        {
          appendStringField( json, "type", "absoluteYearly" );
          // The month always comes from the start date; any BYMONTH in the rule is not read.
          json.append( "\"month\":" ).append( localDate.getMonthValue() ).append( ',' );
          if( rrule.getByMonthDay() != null && !rrule.getByMonthDay().isEmpty() )
          {
            json.append( "\"dayOfMonth\":" ).append( rrule.getByMonthDay().get( 0 ) ).append( ',' );
          }
          else
          {
            json.append( "\"dayOfMonth\":" ).append( localDate.getDayOfMonth() ).append( ',' );
          }
        }
        default ->
        {
          return null;
        }
      }

      // Interval
      Number interval = rrule.getInterval();
      // A missing interval is written as 1. Because the interval is always the last pattern entry,
      // the trim below never finds a comma here.
      json.append( "\"interval\":" ).append( interval != null ? interval.intValue() : 1 );
      if( json.charAt( json.length() - 1 ) == ',' )
      {
        json.setLength( json.length() - 1 );
      }
      json.append( "}," );

      // Range
      json.append( "\"range\":{" );
      // Range type precedence: COUNT gives numbered, otherwise an until value gives endDate,
      // otherwise noEnd. numberOfOccurrences and endDate are each written whenever their source is
      // present, independently of the chosen type.
      String rangeType = rrule.getCount() != null ? "numbered" : (event.getRecurrence().getUntil() != null ?
          "endDate" :
          "noEnd");
      appendStringField( json, "type", rangeType );
      appendStringField( json, "startDate", localDate.toString() );
      if( rrule.getCount() != null )
      {
        json.append( "\"numberOfOccurrences\":" ).append( rrule.getCount().intValue() ).append( ',' );
      }
      if( event.getRecurrence().getUntil() != null )
      {
        // The until instant is converted to its date in UTC, the zone recurrenceEndMillis reads the
        // endDate in, so a series read from Graph is written back with the same end date.
        String endDate = Instant.ofEpochMilli(
            event.getRecurrence().getUntil() ).atZone( ZoneOffset.UTC ).toLocalDate().toString();
        appendStringField( json, "endDate", endDate );
      }
      appendStringField( json, "recurrenceTimeZone", OutlookTimeZoneMapper.toWindowsZoneName( event.getTimezone() ) );
      if( json.charAt( json.length() - 1 ) == ',' )
      {
        json.setLength( json.length() - 1 );
      }
      json.append( "}}" );

      return json.toString();
    }
    catch( Exception e )
    {
      // unparsable rule: omit the recurrence
      return null;
    }
  }

  private static void appendDaysOfWeek( @Nonnull StringBuilder json, @Nullable List<ByDay> byDay )
  {
    if( byDay == null || byDay.isEmpty() )
    {
      return;
    }
    json.append( "\"daysOfWeek\":[" );
    for( ByDay d : byDay )
    {
      String dayStr = dayOfWeekName( d.getDay() );
      if( dayStr != null )
      {
        json.append( '"' ).append( dayStr ).append( "\"," );
      }
    }
    if( json.charAt( json.length() - 1 ) == ',' )
    {
      json.setLength( json.length() - 1 );
    }
    json.append( "]," );
  }

  private static @Nullable String dayOfWeekName( @Nullable DayOfWeek day )
  {
    if( day == null )
    {
      return null;
    }
    String abbr = day.getAbbr();
    return switch( abbr )
    {
      case "MO" -> "monday";
      case "TU" -> "tuesday";
      case "WE" -> "wednesday";
      case "TH" -> "thursday";
      case "FR" -> "friday";
      case "SA" -> "saturday";
      case "SU" -> "sunday";
      default -> null;
    };
  }

  private static void appendStringField( @Nonnull StringBuilder json, @Nonnull String field,
                                         @Nullable String value )
  {
    // Null and empty values are omitted entirely rather than written as empty strings.
    if( value != null && !value.isEmpty() )
    {
      json.append( '"' ).append( field ).append( "\":\"" ).append( escapeJson(
          value ) ).append( "\"," );
    }
  }

  // ========================================================================
  // Nested types
  // ========================================================================

  private record DateTimeValue( long epochMillis, @Nullable String timeZone )
  {
    public long getEpochMillis()
    {
      return epochMillis;
    }

    public @Nullable String getTimeZone()
    {
      return timeZone;
    }
  }

  // ========================================================================
  // Utilities
  // ========================================================================

  private static @Nullable String asNonEmptyString( @Nullable Object value )
  {
    // Non-string values and empty strings both yield null, so callers treat absent, mistyped and
    // empty fields alike.
    if( value instanceof String )
    {
      String s = (String)value;
      return s.isEmpty() ? null : s;
    }
    return null;
  }

  /**
   * Only quote, backslash, newline, carriage return and tab are escaped; every other character is
   * copied unchanged.
   */
  private static @Nonnull String escapeJson( @Nonnull String value )
  {
    StringBuilder sb = new StringBuilder( value.length() );
    for( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      switch( c )
      {
        case '"' -> sb.append( "\\\"" );
        case '\\' -> sb.append( "\\\\" );
        case '\n' -> sb.append( "\\n" );
        case '\r' -> sb.append( "\\r" );
        case '\t' -> sb.append( "\\t" );
        default -> sb.append( c );
      }
    }
    return sb.toString();
  }
}
