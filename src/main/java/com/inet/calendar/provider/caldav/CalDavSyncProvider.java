package com.inet.calendar.provider.caldav;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.JobState;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.calendar.sync.CalendarSyncService.SyncResult;
import com.inet.calendar.sync.SyncDriver;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * CalDAV implementation of {@link SyncDriver}.
 *
 * <p>Supports incremental sync with CalDAV servers.
 * Authentication is HTTP Basic (username:password), stored encrypted.</p>
 *
 */
public class CalDavSyncProvider implements SyncDriver
{

  /**
   * Executes one sync cycle with the CalDAV server.
   *
   * <p>1. Load last-sync state</p>
   * <p>2. Query server for events modified since that state</p>
   * <p>3. Parse multistatus XML response</p>
   * <p>4. Store events in the local calendar storage</p>
   * <p>5. Update state with new timestamp</p>
   *
   * @param config the sync configuration with CalDAV server URL and auth credentials
   * @return the result of the sync operation
   */
  @Override
  public @Nonnull SyncResult runSync( @Nonnull ExternalSourceConfig config )
  {
    // Set the current server time (or minus a tolerance for clock drift)
    long now = System.currentTimeMillis();
    // State is written only when something changed locally or a full resync is needed. Otherwise
    // the previous timestamp stays, and the next query covers the same range again.
    boolean saveState = false;
    try
    {
      // Restore state from best fitting previous state
      GUID calendarId = config.getCalendarId();
      CalDavState state = CalendarStorage.INSTANCE.loadCalendarState( calendarId, CalDavState.class );
      if( state == null ) // Safty, it is not supposed to happen
        state = new CalDavState();

      CalDavClient client = new CalDavClient( config.getUrl(), config.getAuthData() );
      // An exception here aborts before any local change. The catch returns ERROR without saving
      // state, so the next run re-queries from the same timestamp.
      List<CalendarEvent> events = client.queryEvents( state );

      // Build index over externalizeID+eventType, to lookup the local eventID
      Map<String, CalenderEventId> index = EventIndex.buildIndex( calendarId, events ).getIndex();

      // Collect the base UIDs of all index keys (strip recurrence suffix)
      Set<String> currentEventUids = new HashSet<>();
      // Snapshot taken before the deletion loop below removes entries. remoteNewEvents is compared
      // against it.
      for( String key : index.keySet() )
        currentEventUids.add( EventIndex.stripRecurrenceSuffix( key ) );

      // UIDs of the events received from the server
      Set<String> receivedUids = new HashSet<>();
      // List of already processed events (uin+eventID) to handle multiple events as one
      // (e.g. recurrent events that provide an exception with the same uid)
      Set<String> processed = new HashSet<>();
      // Loop over the remote events, and set in the local database
      for( CalendarEvent event: events )
      {
        // build uid+eventID
        String uniqueKey = EventIndex.uniqueKey( event );
        // Check for double events with same uin+eventID
        if( !processed.add( uniqueKey ) )
          continue;
        // receivedUids holds base UIDs, while processed holds the per-occurrence unique keys.
        receivedUids.add( event.getUid() );

        // lookup in index
        CalenderEventId calenderEventId = index.get( uniqueKey );
        if( calenderEventId == null )
        {
          // nothing in database found. This is a new entry
          CalendarStorage.INSTANCE.saveExternalEvent( calendarId, event );
          saveState = true;
        }
        else
        {
          // A assigned local eventID is found
          // update the ID if needed
          if( !event.getId().equals( calenderEventId.getEventId()) ) // required in case of exceptions
            event = event.toBuilder().id( calenderEventId.getEventId() ).build();
          // Prevent loss of color assignment
          CalendarEvent localEvent = CalendarStorage.INSTANCE.loadEvent( calendarId, calenderEventId.getEventId());
          // A color from the server always wins. The local color is kept only when the server
          // sends none.
          if( localEvent != null && event.getColor() == null && localEvent.getColor() != null )
          {
            event = event.toBuilder()
                    .color( localEvent.getColor() )
                    .build();
          }
          // Prevent loss of transparent status if already set
          if( localEvent != null && (!event.isTransparent()) && localEvent.isTransparent() )
          {
            // Transparency can be set locally but is never cleared by a non-transparent server
            // copy.
            event = event.toBuilder()
                    // Set only for local transparent events.
                    .transparent( localEvent.isTransparent() )
                    .build();
          }
          CalendarStorage.INSTANCE.saveExternalEvent( calendarId, event );
          saveState = true;
        }
      }

      // Remove local events of received UIDs that were not part of the server response,
      // e.g. an exception of a recurring event that was removed on the server.
      for( Iterator<Map.Entry<String, CalenderEventId>> it = index.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry<String, CalenderEventId> entry = it.next();
        String baseUid = EventIndex.stripRecurrenceSuffix( entry.getKey() );
        // Only occurrences of UIDs present in this response are removed, e.g. a deleted exception
        // of a recurring event. it.remove keeps the index consistent for the loop below.
        if( receivedUids.contains( baseUid ) && !processed.contains( entry.getKey() ) )
        {
          CalendarStorage.INSTANCE.deleteEvent( calendarId, entry.getValue().getEventId() );
          it.remove();
          saveState = true;
        }
      }

      // Update the last sync time only after success and only with some tolerance.
      if( state.lastModfied > 0 )
      {
        // load all known uids on the server (without nested events)
        List<String> serverUids = client.listCalendarPaths();
        // Run only on incremental syncs. A sync from 0 has already queried from the epoch.
        Set<String> remoteNewEvents = new HashSet<>( serverUids );
        // Remove all uids known in the local index
        remoteNewEvents.removeAll( currentEventUids ); // local state without recurrenceId
        remoteNewEvents.removeAll( receivedUids ); // stored by this run
        Set<String> listedUids = new HashSet<>( serverUids );
        for( Map.Entry<String, CalenderEventId> e : index.entrySet() )
        {
          // Compares base UIDs, so every occurrence of a UID that is no longer listed on the
          // server is deleted.
          if( !listedUids.contains( EventIndex.stripRecurrenceSuffix(e.getKey() ) ) )
          {
            // The entry has been remotely deleted, handle as deleted local event
            CalendarStorage.INSTANCE.deleteEvent( calendarId, e.getValue().getEventId() );
          }
        }
        // If remoteNewEvents is empty, the server has no uids unknown to the local index.
        if( !remoteNewEvents.isEmpty() )
        {
          // Unknown uids on the server: the saved timestamp becomes 0,
          // so the next sync queries all events again.
          now = 10000;
          // Forced so that a run without other changes still stores the reset timestamp.
          saveState = true;
        }
      }
      else
        saveState = true;
      if( saveState )
      {
        // E.g. now 1,000,000 stores 990,000, so the next query overlaps by 10 seconds and
        // refetches events modified during this run. Refetched events are matched through the
        // index and updated, not duplicated.
        state.lastModfied = now - 10000; // compensate time distortions and DoR
        CalendarStorage.INSTANCE.saveCalendarState( calendarId, state );
      }
    }
    catch( Throwable ex )
    {
      CalendarServerPlugin.LOG.warn( ex );
      // Failures are never rethrown. They become an ERROR result, and the state stays unsaved.
      return new SyncResult( JobState.ERROR, StringFunctions.getUserFriendlyErrorMessage( ex ) );
    }
    return new SyncResult( JobState.OK, null );
  }


  /**
   * Validates the connection to the CalDAV server and creates the calendar.
   *
   * <p>The calendar info is fetched from the server
   * via PROPFIND Depth:0 to get displayname, description, and color.</p>
   *
   * @param config the external source configuration with server URL and auth data
   * @return calendar display info fetched from the server
   * @throws CalendarException if the server is unreachable or authentication fails
   */
  @Override
  public @Nonnull CalendarStyle fetchCalendarStyle( @Nonnull ExternalSourceConfig config ) throws CalendarException
  {
    // The client holds no state between calls, so a fresh one per call is equivalent.
    CalDavClient client = new CalDavClient( config.getUrl(), config.getAuthData() );
    return client.fetchCalendarInfo();
  }

}
