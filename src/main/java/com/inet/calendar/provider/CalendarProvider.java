package com.inet.calendar.provider;

import biweekly.property.RecurrenceRule;
import biweekly.util.Recurrence;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.inet.annotations.InternalApi;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.ShareEntry;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.notification.Notification;
import com.inet.plugin.NamedExtension;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Backend of a calendar source. Implementations are registered as extensions and looked up
 * by their provider type.
 */
@InternalApi
public interface CalendarProvider extends NamedExtension
{

  /**
   * Uses the provider type as the extension name.
   *
   * @return the provider registration name, not null
   */
  @Nonnull
  default String getExtensionName() {
    // The extension name is the provider type, so extension lookup and ProviderRegistry lookup use
    // the same key.
    return getProviderType();
  }

  /**
   * Case-sensitive identifier of this provider type, used to look up the provider.
   *
   * @return the provider type identifier, never {@code null}
   */
  @Nonnull
  String getProviderType();

  /**
   * Returns the human-readable name of this provider. The default looks up a message with the
   * key {@code calendar.settings.provider.<type in lower case>} in {@link CalendarServerPlugin#MSG};
   * providers may override it to return their own name.
   *
   * @return the provider display name, never {@code null}
   */
  @Nonnull
  default String getDisplayName()
  {
    // The type is lower-cased for the key only. For example, type "ICS" reads the message
    // calendar.settings.provider.ics.
    return CalendarServerPlugin.MSG.getMsg( "calendar.settings.provider." + getProviderType().toLowerCase() );
  }

  /**
   * Returns descriptors of the calendars this provider contributes for the given user.
   * The default contributes nothing.
   *
   * @param userId the user
   * @return The contributed calendar descriptors, never {@code null}.
   */
  @Nonnull
  default List<CalendarMeta> getContributedCalendars( @Nonnull GUID userId )
  {
    return List.of();
  }

  /**
   * Searches the given calendar for suggested values and matching events.
   *
   * @param calendarId The calendar to search.
   * @param command    The search request.
   * @param maxResults Maximum number of result items to return.
   * @return the suggested values and matching events, never {@code null}; the default
   *         returns {@link ProviderSearchResult#EMPTY}.
   */
  @Nonnull
  default ProviderSearchResult search( @Nonnull GUID calendarId, @Nonnull SearchCommand command, int maxResults )
  {
    return ProviderSearchResult.EMPTY;
  }

  /**
   * Initializes this provider with the external source configuration.
   *
   * @param config external source configuration
   *
   * @throws CalendarException if the initialization fails
   */
  void init( @Nonnull ExternalSourceConfig config ) throws CalendarException;

  /**
   * Returns the events of the given calendar that intersect the given time window.
   * Recurring series events are returned as individual occurrences with generated IDs.
   * The default implementation serves the calendar from the local {@link CalendarStorage}.
   *
   * @param calendarId the calendar ID
   * @param from       start of the time window
   * @param to         end of the time window
   * @return the event result
   *
   * @throws CalendarException if the events cannot be read
   */
  @Nonnull
  default CalendarEventResult getEvents( @Nonnull GUID calendarId, @Nonnull Instant from, @Nonnull Instant to ) throws CalendarException
  {
    // The storage query below uses inclusive bounds (end >= from, start <= to). appendEvents then
    // applies strict bounds to non-recurring events, so an event that only touches the window is
    // found but dropped.
    long timeFrom = from.toEpochMilli();
    long timeEnd = to.toEpochMilli();
    SearchCommand command = new SearchCommand();
    AndSearchExpression searchExpression = command.getSearchExpression();
    searchExpression.add( new SearchCondition( "calendar", SearchCondition.SearchTermOperator.Equals, calendarId ) );
    searchExpression.add( new SearchCondition( "end", SearchCondition.SearchTermOperator.GE, timeFrom ) );
    searchExpression.add( new SearchCondition( "start", SearchCondition.SearchTermOperator.LE, timeEnd ) );

    List<CalendarEvent> events = new ArrayList<>();
    // The candidates are the event IDs from the search. Each one is loaded and expanded
    // separately.
    Set<CalenderEventId> result = CalendarSearch.INSTANCE.getSearch().simpleSearch( command );
    for( CalenderEventId eventId : result )
    {
      // One unreadable or failing event is logged and skipped, so the remaining events are still
      // returned.
      try
      {
        CalendarEvent event = CalendarStorage.INSTANCE.getEvent( eventId );
        if( event != null )
        {
          // The 1000 cap applies to the shared accumulator, so it spans all events of the
          // calendar. It only stops the series start and rule expansion. Non-recurring events and
          // RDATE occurrences are added regardless.
          appendEvents( events, event, timeFrom, timeEnd, 1000 );
        }
      }
      catch( Exception ex )
      {
        CalendarServerPlugin.LOG.error( ex );
      }
    }
    // Reaching the cap reports that further events may exist.
    return new CalendarEventResult( events, events.size() >= 1000 );
  }

  /**
   * Returns all events for the given calendar as master events, without expanding recurrences
   * into occurrences. The default reads the locally stored events.
   *
   * @param calendarId the calendar ID
   * @return all events of the calendar
   *
   * @throws CalendarException if the events cannot be read
   */
  @Nonnull
  default List<CalendarEvent> listAllEvents( @Nonnull GUID calendarId ) throws CalendarException
  {
    CalendarStorage storage = CalendarStorage.INSTANCE;
    List<CalendarEvent> events = new ArrayList<>();
    // Events are returned unexpanded. An event that fails to load is logged and left out instead
    // of aborting the listing.
    storage.eventIds( calendarId ).forEachRemaining( eid -> {
      try
      {
        CalendarEvent event = storage.loadEvent( calendarId, eid );
        if( event != null )
        {
          events.add( event );
        }
      }
      catch( Exception ex )
      {
        CalendarServerPlugin.LOG.error( ex );
      }
    } );
    return events;
  }

  /**
   * Returns the URL of an event icon, or {@code null} if not available. The default returns
   * {@code null}.
   *
   * @param calendarId the calendar ID
   * @param eventId    the event's GUID
   * @param iconKey    the key of the icon
   * @return the icon URL, or {@code null} if not resolvable
   *
   * @throws CalendarException if the provider cannot determine the URL
   */
  @Nullable
  default URL getEventIcon( @Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull String iconKey ) throws CalendarException
  {
    return null;
  }

  /**
   * Creates a new event in the given calendar.
   *
   * @param calendarId the calendar ID
   * @param event      the event to create (must not be null)
   *
   * @throws CalendarException if creation fails
   */
  void createEvent( @Nonnull GUID calendarId, @Nonnull CalendarEvent event ) throws CalendarException;

  /**
   * Updates an existing event in the given calendar.
   *
   * @param calendarId the calendar ID
   * @param eventId    ID of the event to update
   * @param event      the updated event data
   *
   * @throws CalendarException if the update fails
   */
  void updateEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull CalendarEvent event ) throws CalendarException;

  /**
   * Deletes an event from the given calendar.
   *
   * @param calendarId the calendar ID
   * @param eventId    ID of the event to delete
   *
   * @throws CalendarException if the deletion fails
   */
  void deleteEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId ) throws CalendarException;

  /**
   * Reverts an override of a recurring series occurrence. The default simply deletes the
   * override event.
   *
   * @param calendarId the calendar ID
   * @param eventId    the override occurrence id
   *
   * @throws CalendarException if reverting fails
   */
  default void revertOverride( @Nonnull GUID calendarId, @Nonnull GUID eventId ) throws CalendarException
  {
    deleteEvent( calendarId, eventId );
  }

  /**
   * Delivers an event reminder. The default implementation sends the notification to all users
   * the calendar is shared with, directly or as members of an active shared group.
   *
   * @param calendarId   the event's calendar id
   * @param event        the event that is due for a reminder
   * @param notification the notification to deliver
   * @param sender       delivers the notification to a single recipient
   */
  default void sendEventReminder( @Nonnull GUID calendarId, @Nonnull CalendarEvent event, @Nonnull Notification notification, @Nonnull NotificationSender sender )
  {
    // If the calendar meta cannot be read, the error is logged and no reminder is sent. An unknown
    // calendar also sends nothing.
    CalendarMeta calendar;
    try
    {
      calendar = CalendarStorage.INSTANCE.getCalendarMeta( calendarId );
    }
    catch( CalendarException ex )
    {
      CalendarServerPlugin.LOG.error( ex );
      return;
    }
    if( calendar == null )
    {
      return;
    }
    for( ShareEntry entry : calendar.getShares() )
    {
      // One share entry can carry both a user and a group, and both are notified. Recipients are
      // not de-duplicated, so a user reached through several shares or groups gets the
      // notification once per path.
      if( entry.getUserId() != null )
      {
        sender.sendNotification( entry.getUserId(), calendarId, notification );
      }
      if( entry.getGroupId() != null )
      {
        // A missing or inactive group is skipped. A failure for one group is logged and the loop
        // goes on with the next share.
        try
        {
          UserGroupInfo group = UserGroupManager.getInstance().getGroup( entry.getGroupId() );
          if( group != null && group.isActive() )
          {
            for( GUID memberId : group.getMemberIDs() )
            {
              sender.sendNotification( memberId, calendarId, notification );
            }
          }
        }
        catch( Exception ex )
        {
          CalendarServerPlugin.LOG.error( ex );
        }
      }
    }
  }

  /**
   * Delivers a notification to one recipient.
   */
  @InternalApi
  @FunctionalInterface
  interface NotificationSender
  {
    void sendNotification( @Nonnull GUID recipient, @Nonnull GUID calendarId, @Nonnull Notification notification );
  }

  /**
   * Closes the state held for the given calendar.
   *
   * @param calendarId the calendar ID
   */
  void close( @Nonnull GUID calendarId );

  /**
   * Returns a UI builder for provider-specific settings, or {@code null} if no settings
   * are needed. The default returns {@code null}.
   *
   * @return the settings UI builder, or {@code null}
   */
  @Nullable
  default UIBuilder getSettingsUI()
  {
    return null;
  }

  /**
   * Derives the external source configuration for a calendar from the submitted provider
   * settings. The default returns {@code null}.
   *
   * @param calendarId      the calendar id
   * @param values          the submitted provider settings
   * @param currentConfig   the current configuration, or {@code null}
   * @return the new source configuration, or {@code null}
   *
   * @throws CalendarException if deriving the configuration fails
   */
  @Nullable
  default ExternalSourceConfig createExternalSourceConfig( @Nonnull GUID calendarId, @Nonnull Map<String, Object> values, @Nullable ExternalSourceConfig currentConfig ) throws CalendarException
  {
    return null;
  }

  /**
   * Extracts the field values from a stored source configuration, used to render
   * the provider settings UI when editing an existing calendar.
   *
   * @param config the stored source configuration
   * @return the values keyed by provider setting id, or {@code null} if not applicable
   */
  @Nullable
  default Map<String, Object> getInitialValues( @Nonnull ExternalSourceConfig config )
  {
    return null;
  }

  /**
   * Returns whether this provider supports editing of attachments. The default returns
   * {@code true}.
   *
   * @return {@code true} if attachments can be edited
   */
  default boolean supportsAttachmentEditing()
  {
    return true;
  }

  /**
   * Returns the maximum number of reminders per event for this provider. The default
   * returns {@code 0}.
   *
   * @return the maximum number of reminders per event
   */
  default int getMaxReminders()
  {
    return 0;
  }

  /**
   * Reads the {@code syncInterval} provider value in minutes (default 10, also used for
   * non-numeric values) and returns it in seconds.
   *
   * @param values the provider calendar values
   * @return the interval in seconds
   * @throws CalendarException if the value overflows or is outside the valid range
   */
  static long parseSyncIntervalSeconds( @Nonnull Map<String, Object> values ) throws CalendarException
  {
    // A missing key gives 10 minutes, and so does a non-numeric value such as the string "15".
    // Fractions are truncated by longValue(), so 2.9 becomes 2 minutes, i.e. 120 seconds.
    Object raw = values.getOrDefault( "syncInterval", 10 );
    long minutes = raw instanceof Number number
                   ? number.longValue()
                   : 10L;
    long seconds;
    try
    {
      // For example, 10 minutes gives 600 seconds. A value above Long.MAX_VALUE / 60 overflows and
      // is reported with the same message as an invalid range.
      seconds = Math.multiplyExact( minutes, 60L );
    }
    catch( ArithmeticException ex )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.syncinterval" ), ex );
    }
    if( !ExternalSourceConfig.isValidSyncInterval( seconds ) )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.syncinterval" ) );
    }
    return seconds;
  }

  /**
   * Expands an event into individual occurrences within the given time window.
   * Non-recurring events that overlap the window are included as-is.
   * Recurring events are expanded according to their recurrence rule and RDATEs.
   *
   * @param events      the accumulator where matching occurrences are added
   * @param event       the stored event (may be recurring)
   * @param timeFrom    window start, epoch millis
   * @param timeEnd     window end, epoch millis
   * @param hardLimit   stop expanding once the accumulator reaches this many occurrences
   */
  static void appendEvents( @Nonnull List<@Nonnull CalendarEvent> events, @Nonnull CalendarEvent event, long timeFrom, long timeEnd, int hardLimit )
  {
    // Single-window form: the window becomes the only element of the range list.
    appendEvents( events, event, List.of( new long[]{ timeFrom, timeEnd } ), hardLimit );
  }

  /**
   * Expands an event across several time windows.
   *
   * @param events      the accumulator where matching occurrences are added
   * @param event       the stored event (may be recurring)
   * @param timeRanges  the time windows; each entry is {@code [timeFrom, timeEnd]}
   * @param hardLimit   stop expanding once the accumulator reaches this many occurrences
   */
  static void appendEvents( @Nonnull List<@Nonnull CalendarEvent> events, @Nonnull CalendarEvent event, @Nonnull List<long[]> timeRanges, int hardLimit )
  {
    // A cancelled event that has a recurrence ID is dropped entirely, in every window.
    if( event.getRecurrenceId() != null && event.getStatus() == CalendarEvent.Status.CANCELLED )
    {
      // This is recurring event, which was canceled
      return;
    }
    // Each window is expanded independently. Overlapping windows can add the same event, or the
    // series start with its master ID, more than once.
    for( long[] range : timeRanges )
    {
      long timeFrom = range[0];
      long timeEnd = range[1];
      EventRecurrence recurrence = event.getRecurrence();
      if( recurrence == null )
      {
        // Both bounds are strict. An event from 10:00 to 11:00 is not included in a window that
        // starts at 11:00.
        if( timeFrom < event.getEndTime() && event.getStartTime() < timeEnd )
        {
          events.add( event );
        }
        continue;
      }

      CalendarEvent.Builder template = event.toBuilder();
      GUID masterId = event.getId();
      String rule = recurrence.getRrule();
      // Every occurrence keeps the master's length. For example, a 09:00–09:30 series gives
      // 30-minute occurrences.
      long duration = event.getEndTime() - event.getStartTime();

      // The series start is an occurrence itself unless excluded; it is skipped in the
      // rule expansion below.
      if( event.getStartTime() < timeEnd
          && timeFrom < event.getEndTime()
          && events.size() < hardLimit
          && !recurrence.isExcluded( event.getStartTime() ) )
      {
        events.add( createOccurrence( template, masterId, event.getStartTime(), event.getStartTime(), duration ) );
      }
      // With a blank rule, only the series start and the RDATEs produce occurrences.
      if( !rule.isBlank() )
      {
        Long until = recurrence.getUntil();
        String tzid = event.getTimezone();
        // Rule dates are computed in the event's own zone, and in the client's zone when the event
        // has none.
        TimeZone timezone = tzid != null ? TimeZone.getTimeZone( tzid ) : ClientTimezone.getTimeZone();
        RecurrenceRule recurrenceRule = ICalConverter.parseRecurrenceRule( rule );
        // A null result means COUNT is used up by the series start, so no rule dates remain.
        recurrenceRule = adjustCount( recurrenceRule, event.getStartTime(), timezone );
        if( recurrenceRule != null )
        {
          DateIterator iter = ICalConverter.createDateIterator( event.getStartTime(), recurrenceRule, timezone );
          // The iterator skips dates whose occurrence ends at or before timeFrom. Like the series
          // start, an occurrence that begins before the window but ends inside it is produced.
          iter.advanceTo( new Date( timeFrom - Math.max( duration - 1, 0 ) ) );
          while( iter.hasNext() && events.size() < hardLimit )
          {
            Date date = iter.next();
            // Dates come in ascending order, so the first date past timeEnd or past the stored
            // UNTIL ends the expansion. A date exactly at timeEnd is still included.
            if( date.getTime() > timeEnd || until != null && date.getTime() > until )
              break;
            // The series start was already added above, and excluded dates produce nothing.
            if( !recurrence.isExcluded( date.getTime() ) && date.getTime() != event.getStartTime() )
            {
              events.add( createOccurrence( template, masterId, event.getStartTime(), date.getTime(), duration ) );
            }
          }
        }
      }
      for( Long date : recurrence.getRdate() )
      {
        // RDATE occurrences are checked like the series start, with strict bounds. Excluded and
        // overridden dates are skipped.
        if( timeFrom < date + duration && date < timeEnd && date != event.getStartTime() && !recurrence.isExcluded( date ) )
        {
          events.add( createOccurrence( template, masterId, event.getStartTime(), date, duration ) );
        }
      }
    }
  }

  /**
   * Adjusts the count of a recurrence rule whose first occurrence is not the event start,
   * because the event start already counts as one occurrence.
   *
   * @param recurrenceRule the event recurrence rule
   * @param time  start time of the event
   * @param timezone time zone a date of the recurrence rule is represented in
   * @return adjusted recurrence rule, or {@code null} if no rule occurrence is left
   */
  @Nullable
  private static RecurrenceRule adjustCount( @Nonnull RecurrenceRule recurrenceRule, long time, @Nonnull TimeZone timezone )
  {
    // The series start always counts as one occurrence. When the rule's first date differs from
    // the start, COUNT is reduced by one to keep the total. For example, with a start on Monday
    // and a rule of BYDAY=WE;COUNT=5, the result is the start plus 4 Wednesdays. With COUNT=1,
    // only the start remains.
    Recurrence value = recurrenceRule.getValue();
    Integer count = value.getCount();
    if( count == null )
    {
      return recurrenceRule;
    }
    final DateIterator iter = ICalConverter.createDateIterator( time, recurrenceRule, timezone );
    if( !iter.hasNext()
        || iter.next().getTime() == time )
    {
      return recurrenceRule;
    }
    if( count <= 1 )
    {
      return null;
    }
    count -= 1;
    value = new Recurrence.Builder( value ).count( count ).build();
    return new RecurrenceRule( value );

  }

  /**
   * Creates a concrete occurrence of a recurring event.
   * For the first occurrence (startTime == occurrenceStart), the master GUID is reused.
   * For subsequent occurrences, a new GUID is generated.
   */
  @Nonnull
  private static CalendarEvent createOccurrence( CalendarEvent.Builder template, GUID masterId,
                                                 long startTime, long occurrenceStart, long duration )
  {
    // Only the occurrence at the series start keeps the master ID. Every other occurrence gets a
    // fresh random GUID on each call, so these IDs differ between calls. The builder is shared by
    // all occurrences, so every per-occurrence field is set again here.
    GUID virtualGuid = startTime == occurrenceStart ? masterId : GUID.generateNew();
    return template
        .masterId( masterId )
        .id( virtualGuid )
        .uid( virtualGuid.toString() )
        .start( occurrenceStart )
        .end( occurrenceStart + duration )
        .build();
  }
}
