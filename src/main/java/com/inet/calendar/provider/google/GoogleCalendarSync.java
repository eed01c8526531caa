package com.inet.calendar.provider.google;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.JobState;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.provider.RecurrenceUtil;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.calendar.sync.SyncDriver;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link SyncDriver} for Google Calendar.
 * <p>Syncs via the {@code events.list} API with incremental sync support:</p>
 * <ul>
 *   <li>First sync: Full fetch with timeMin windowing, stores nextSyncToken</li>
 *   <li>Subsequent syncs: Incremental with syncToken, returns only changed events</li>
 *   <li>410 GONE: Full re-sync from scratch</li>
 * </ul>
 * <p>All date-times are sent with explicit UTC offset (Z suffix).</p>
 * <p>Recurring events are kept as series. Tied exception occurrences are merged into that series during sync.</p>
 * <p>API credentials are decoded from the stored {@code authData} field
 * utilizing the server's Encryption/Decryption service.</p>
 */
public class GoogleCalendarSync implements SyncDriver
{

    /** Date-time format for Google Calendar API with explicit UTC offset. */
    private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss'Z'" ).withZone( ZoneOffset.UTC );

    private final ClientFactory clientFactory;

    /**
     * Creates a new Google Calendar sync driver.
     */
    public GoogleCalendarSync()
    {
        // The default constructor builds clients from the stored authData via createClient.
        this( GoogleCalendarSync::createClient );
    }

    /**
     * Constructor which allows injecting a custom client factory.
     *
     * @param clientFactory factory for the Google Calendar API client
     */
    GoogleCalendarSync( @Nonnull ClientFactory clientFactory )
    {
        // This constructor is package-private so that tests can supply their own client.
        this.clientFactory = clientFactory;
    }

    @Nonnull
    @Override
    public CalendarSyncService.SyncResult runSync( @Nonnull ExternalSourceConfig config )
    {
        try
        {
            GUID calendarGuid = config.getCalendarId();
            String calendarId = config.getUrl();

            // Cancellation is reported as OK, not as an error.
            if( isCancelled( calendarGuid ) )
            {
                return new CalendarSyncService.SyncResult( JobState.OK, null );
            }

            // The client is created only after the first cancellation check.
            GoogleCalendarClient client = clientFactory.create( config );
            // Color definitions are optional. On failure this is null and conversion proceeds
            // without them.
            Map<String, Object> colors = loadColors( client );

            long now = System.currentTimeMillis();
            // 3 years ahead
            long timeMaxMs = now + 3L * 365L * 24L * 60L * 60L * 1000L;

            // The window starts at the epoch, so formatting gives "1970-01-01T00:00:00Z" and all
            // past events are included.
            String timeMin = UTC_FORMAT.format( Instant.ofEpochMilli( 0 ) );
            String timeMax = UTC_FORMAT.format( Instant.ofEpochMilli( timeMaxMs ) );

            GoogleState state = CalendarStorage.INSTANCE.loadCalendarState( calendarGuid, GoogleState.class );
            if( state == null )
            {
                state = new GoogleState();
            }
            // A full fetch runs when the state predates version 2, has no sync token, or its
            // stored window end lags the current 3-year horizon by more than 30 days
            // (2,592,000,000 ms). Example: a window saved 31 days ago ends 31 days short of now
            // plus 3 years, so it is fetched again with the new horizon.
            boolean fullSync = state.version < 2 || state.syncToken == null || state.syncToken.isEmpty() || state.rangeEnd < now + 3L * 365L * 24L * 60L * 60L * 1000L - 30L * 24L * 60L * 60L * 1000L;
            EventIndex index = loadIndex( calendarGuid );

            if( isCancelled( calendarGuid ) )
            {
                return new CalendarSyncService.SyncResult( JobState.OK, null );
            }

            Set<String> knownUids = new HashSet<>();
            boolean changed = false;
            String newSyncToken = null;

            // Cache master events for recurring exceptions (recurringEventId -> master event JSON)
            Map<String, Map<String, Object>> masterCache = new HashMap<>();

            try
            {
                if( fullSync )
                {
                    SyncOutcome fullSyncResult = fetchAllEvents( client, calendarId, timeMin, timeMax, index, knownUids, colors, masterCache );
                    changed |= fullSyncResult.changed;

                    try
                    {
                        // A delta pass with no sync token after the full fetch exists only to
                        // obtain a nextSyncToken for later incremental runs. Events it returns are
                        // stored as well.
                        SyncOutcome deltaResult = fetchChanges( client, calendarId, timeMin, timeMax, null, index, knownUids, colors, masterCache, false );
                        changed |= deltaResult.changed;
                        newSyncToken = deltaResult.syncToken;
                    }
                    catch( GoogleCalendarClient.GoogleApiException e )
                    {
                        // A 400 or 410 here is only logged, leaving newSyncToken null. The null
                        // token is saved, so the next run does a full fetch again.
                        if( e.getStatusCode() != 400 && e.getStatusCode() != 410 )
                        {
                            throw e;
                        }
                        CalendarServerPlugin.LOG.warn( e );
                    }
                }
                else
                {
                    SyncOutcome incrementalResult = fetchChanges( client, calendarId, timeMin, timeMax, state.syncToken, index, knownUids, colors, masterCache, true );
                    changed |= incrementalResult.changed;
                    newSyncToken = incrementalResult.syncToken;
                }
            }
            catch( GoogleCalendarClient.GoogleApiException e )
            {
                // A 410 means the stored sync token is no longer accepted.
                if( e.getStatusCode() == 410 )
                {
                    // Only an incremental run retries. The reset state has no token, so the
                    // recursive call takes the full path, where a further 410 is rethrown rather
                    // than retried. This bounds the recursion to one level.
                    if( !fullSync )
                    {
                        CalendarStorage.INSTANCE.deleteCalendarState( calendarGuid );
                        GoogleState resetState = new GoogleState();
                        resetState.version = 2;
                        resetState.rangeStart = 0;
                        resetState.rangeEnd = 0;
                        CalendarStorage.INSTANCE.saveCalendarState( calendarGuid, resetState );
                        return runSync( config );
                    }
                }
                // Rethrown errors reach the outer catch and become an ERROR result.
                throw e;
            }

            // Full sync: purge events that no longer exist on Google
            if( fullSync )
            {
                for( Map.Entry<String, CalenderEventId> entry : index.eventsByUid.entrySet() )
                {
                    if( isCancelled( calendarGuid ) )
                    {
                        return new CalendarSyncService.SyncResult( JobState.OK, null );
                    }
                    if( !knownUids.contains( entry.getKey() ) )
                    {
                        CalendarStorage.INSTANCE.deleteEvent( calendarGuid, entry.getValue().getEventId() );
                        changed = true;
                    }
                }
            }

            // A full run always saves, even with a null token, so the new window end is recorded.
            if( changed || newSyncToken != null || fullSync )
            {
                // A cancelled run returns before the state is saved, so the next run starts from
                // the previous state.
                if( isCancelled( calendarGuid ) )
                {
                    return new CalendarSyncService.SyncResult( JobState.OK, null );
                }
                state.version = 2;
                state.syncToken = newSyncToken;
                state.rangeStart = 0;
                state.rangeEnd = timeMaxMs;
                CalendarStorage.INSTANCE.saveCalendarState( calendarGuid, state );
            }

            return new CalendarSyncService.SyncResult( JobState.OK, null );
        }
        catch( Throwable t )
        {
            CalendarServerPlugin.LOG.warn( t );
            return new CalendarSyncService.SyncResult( JobState.ERROR, StringFunctions.getUserFriendlyErrorMessage( t ) );
        }
    }

    @SuppressWarnings( "null" )
    @Override
    @Nonnull
    public CalendarStyle fetchCalendarStyle( @Nonnull ExternalSourceConfig config ) throws CalendarException
    {
        String calendarId = config.getUrl();
        GoogleCalendarClient client = clientFactory.create( config );
        Map<String, Object> calendarListEntry;
        try
        {
            // A calendar missing from the user's calendar list gives 404. The calendar resource
            // itself is read instead, and it carries no accessRole.
            calendarListEntry = client.getCalendarListEntry( calendarId );
        }
        catch( GoogleCalendarClient.GoogleApiException e )
        {
            if( e.getStatusCode() != 404 )
            {
                throw e;
            }
            calendarListEntry = client.getCalendar( calendarId );
        }
        String name = (String)calendarListEntry.get( "summary" );
        String accessRole = (String)calendarListEntry.get( "accessRole" );
        // Only the owner and writer roles are writable. A missing role makes the calendar
        // read-only.
        boolean readonly = accessRole == null || !("owner".equals( accessRole ) || "writer".equals( accessRole ));
        String color = ColorMapper.resolveColor( calendarListEntry, loadColors( client ) );
        return new CalendarStyle( name, null, color, readonly );
    }

    /**
     * Checks whether a Google Calendar API event belongs to a recurring series.
     *
     * @param item the raw Google Calendar API event map
     * @return {@code true} if the event has a recurring master id
     */
    private static boolean isRecurring( @Nonnull Map<String, Object> item )
    {
        return asNonEmptyString( item.get( "recurringEventId" ) ) != null;
    }

    /**
     * Loads the full event set within a time window and indexes it by UID.
     *
     * @param client API client
     * @param calendarId Google calendar id or resource path
     * @param timeMin start of the sync window
     * @param timeMax end of the sync window
     * @param index target index
     * @param knownUids collected UIDs for purge detection
     * @param colors optional Google color definitions
     * @param masterCache master lookup cache for recurring exceptions
     * @return outcome with the change flag
     * @throws Exception network or storage failure
     */
    private static SyncOutcome fetchAllEvents( @Nonnull GoogleCalendarClient client, @Nonnull String calendarId, @Nonnull String timeMin, @Nonnull String timeMax, @Nonnull EventIndex index, @Nonnull Set<String> knownUids, @Nullable Map<String, Object> colors, @Nonnull Map<String, Map<String, Object>> masterCache ) throws Exception
    {
        SyncOutcome result = new SyncOutcome();
        // All pages are collected before conversion so that masters and exceptions on different
        // pages are grouped together.
        List<Map<String, Object>> allItems = new ArrayList<>();
        String pageToken = null;
        do
        {
            Map<String, Object> response = client.listEventsBetween( calendarId, timeMin, timeMax, pageToken );
            @SuppressWarnings( "unchecked" )
            List<Map<String, Object>> items = (List<Map<String, Object>>)response.get( "items" );
            if( items != null )
            {
                allItems.addAll( items );
            }
            pageToken = asNonEmptyString( response.get( "nextPageToken" ) );
        }
        while( pageToken != null && !pageToken.isEmpty() );
        List<CalendarEvent> events = convertEvents( allItems, null, colors );
        for( CalendarEvent event : events )
        {
            knownUids.add( eventKey( event ) );
            result.changed |= storeEvent( index, event );
        }
        return result;
    }

    /**
     * Converts raw API items into {@link CalendarEvent} instances, grouping by shared {@code iCalUID}.
     *
     * @param items raw API item maps from one or more pages
     * @param expectedUid fallback UID used when {@code iCalUID} is absent
     * @param colors optional Google color definitions
     * @return normalized calendar events, with exceptions already folded into series where available
     */
    @Nonnull
    private static List<CalendarEvent> convertEvents( @Nonnull List<Map<String, Object>> items, @Nullable String expectedUid, @Nullable Map<String, Object> colors )
    {
        // The first pass maps the API id of each non-recurring item to its iCalUID. This lets an
        // exception whose recurringEventId names a master in the same batch take the master's UID.
        Map<String, String> seriesUidByApiId = new HashMap<>();
        for( Map<String, Object> item : items )
        {
            String apiId = asNonEmptyString( item.get( "id" ) );
            String iCalUid = asNonEmptyString( item.get( "iCalUID" ) );
            if( apiId != null && iCalUid != null && !isRecurring( item ) )
            {
                seriesUidByApiId.put( apiId, iCalUid );
            }
        }

        List<CalendarEvent> converted = new ArrayList<>();
        for( Map<String, Object> item : items )
        {
            boolean recurringException = isRecurring( item );
            // Cancelled standalone events are dropped. Cancelled exceptions are kept so the merge
            // can account for them in their series.
            if( "cancelled".equals( asNonEmptyString( item.get( "status" ) ) ) && !recurringException )
            {
                continue;
            }

            CalendarEvent event = GoogleEventConverter.toCalendarEvent( item, colors );
            if( recurringException )
            {
                String seriesUid = seriesUidByApiId.get( asNonEmptyString( item.get( "recurringEventId" ) ) );
                if( seriesUid == null )
                {
                    // If the master is not in this batch, the caller's UID is used, then the
                    // exception's own iCalUID. When neither exists, the event keeps the UID from
                    // conversion.
                    seriesUid = expectedUid != null ? expectedUid : asNonEmptyString( item.get( "iCalUID" ) );
                }
                if( seriesUid != null )
                {
                    event = event.toBuilder().uid( seriesUid ).build();
                }
            }
            converted.add( event );
        }

        List<CalendarEvent> merged = new ArrayList<>();
        for( CalendarEvent event : RecurrenceUtil.mergeRecurrences( converted ) )
        {
            // Events still carrying a recurrence id after the merge are dropped when they have no
            // summary, a blank summary, or an end not after the start.
            if( event.getRecurrenceId() != null && (event.getSummary() == null || event.getSummary().isBlank() || event.getEndTime() <= event.getStartTime()) )
            {
                CalendarServerPlugin.LOG.debug( "Skip exception without series master: " + event.getApiEventId() );
                continue;
            }
            merged.add( event );
        }
        return merged;
    }

    /**
     * Loads changes, optionally since a stored sync token.
     *
     * @param client API client
     * @param calendarId Google calendar id or resource path
     * @param timeMin start of the sync window
     * @param timeMax end of the sync window
     * @param syncToken previously stored sync token or {@code null}
     * @param index target index
     * @param knownUids collected seen UIDs
     * @param colors optional Google color definitions
     * @param masterCache master lookup cache for recurring exceptions
     * @param incremental whether this is a sync-token incremental run
     * @return outcome with the change flag and the next sync token
     * @throws Exception network or storage failure
     */
    private static SyncOutcome fetchChanges( @Nonnull GoogleCalendarClient client, @Nonnull String calendarId, @Nonnull String timeMin, @Nonnull String timeMax, @Nullable String syncToken, @Nonnull EventIndex index, @Nonnull Set<String> knownUids, @Nullable Map<String, Object> colors, @Nonnull Map<String, Map<String, Object>> masterCache, boolean incremental ) throws Exception
    {
        SyncOutcome result = new SyncOutcome();
        Set<String> processedSeries = new HashSet<>();
        String pageToken = null;
        do
        {
            Map<String, Object> response = client.listEvents( calendarId, timeMin, timeMax, syncToken, pageToken );
            @SuppressWarnings( "unchecked" )
            List<Map<String, Object>> items = (List<Map<String, Object>>)response.get( "items" );
            if( items != null )
            {
                for( Map<String, Object> item : items )
                {
                    String status = asNonEmptyString( item.get( "status" ) );
                    String uid = asNonEmptyString( item.get( "iCalUID" ) );

                    // Masters (with a recurrence list) and exceptions (with a recurringEventId)
                    // both count as recurring and go through series sync.
                    boolean recurring = isRecurring( item ) || item.get( "recurrence" ) != null;

                    // Resolve UID for recurring exceptions missing iCalUID
                    if( uid == null && isRecurring( item ) )
                    {
                        uid = resolveUid( client, calendarId, index, item, masterCache );
                    }

                    // Cancelled standalone events are removed only in incremental runs. In the
                    // delta pass after a full fetch they are skipped, because the full-sync purge
                    // handles absence.
                    if( "cancelled".equals( status ) && !isRecurring( item ) )
                    {
                        if( incremental )
                        {
                            result.changed |= removeEvent( index, item );
                        }
                        continue;
                    }

                    if( recurring && uid != null )
                    {
                        // Each series UID is synced at most once per call, because
                        // syncRecurrenceSeries reloads the whole series.
                        if( !processedSeries.add( uid ) )
                        {
                            continue;
                        }
                        result.changed |= syncRecurrenceSeries( client, calendarId, item, uid, index, knownUids, colors, masterCache );
                    }
                    else if( "cancelled".equals( status ) )
                    {
                        continue;
                    }
                    else
                    {
                        CalendarEvent event = GoogleEventConverter.toCalendarEvent( item, colors );
                        knownUids.add( eventKey( event ) );
                        result.changed |= storeEvent( index, event );
                    }
                }
            }
            pageToken = asNonEmptyString( response.get( "nextPageToken" ) );
            // This is overwritten on every page. Only the last page carries nextSyncToken, so its
            // value is what remains.
            result.syncToken = asNonEmptyString( response.get( "nextSyncToken" ) );
        }
        while( pageToken != null && !pageToken.isEmpty() );
        return result;
    }

    /**
     * Replaces a full recurring series for one shared {@code iCalUID}.
     *
     * @param client API client
     * @param calendarId Google calendar id or resource path
     * @param item representative raw API item of the series
     * @param seriesUid shared {@code iCalUID} of the series
     * @param index target index
     * @param knownUids collected seen UIDs
     * @param colors optional Google color definitions
     * @param masterCache master lookup cache
     * @return whether storage changed
     * @throws Exception network or storage failure
     */
    private static boolean syncRecurrenceSeries( @Nonnull GoogleCalendarClient client, @Nonnull String calendarId, @Nonnull Map<String, Object> item, @Nonnull String seriesUid, @Nonnull EventIndex index, @Nonnull Set<String> knownUids, @Nullable Map<String, Object> colors, @Nonnull Map<String, Map<String, Object>> masterCache ) throws Exception
    {
        List<Map<String, Object>> seriesItems = new ArrayList<>( client.listEventsByICalUid( calendarId, seriesUid ) );
        // If the lookup by iCalUID returns no live standalone item, the master is fetched by
        // recurringEventId. A missing or cancelled master removes every stored occurrence of the
        // series.
        if( seriesItems.stream().noneMatch( GoogleCalendarSync::isStandaloneEvent ) )
        {
            Map<String, Object> master = fetchMasterEvent( client, calendarId, item, masterCache );
            if( isStandaloneEvent( master ) )
            {
                seriesItems.add( master );
            }
            else
            {
                return removeSeries( index, seriesUid );
            }
        }

        boolean changed = false;
        Set<String> seriesKeys = new HashSet<>();
        for( CalendarEvent event : convertEvents( seriesItems, seriesUid, colors ) )
        {
            String key = eventKey( event );
            seriesKeys.add( key );
            knownUids.add( key );
            changed |= storeEvent( index, event );
        }

        // The entries are copied because index.remove changes the maps during the loop.
        for( Map.Entry<String, CalenderEventId> entry : new ArrayList<>( index.eventsByUid.entrySet() ) )
        {
            String storedKey = entry.getKey();
            // Only suffixed occurrence keys of this series that were not produced in this pass are
            // deleted. The key equal to the series UID itself is kept.
            if( seriesUid.equals( com.inet.calendar.provider.EventIndex.stripRecurrenceSuffix( storedKey ) ) && !storedKey.equals( seriesUid ) && !seriesKeys.contains( storedKey ) )
            {
                CalendarStorage.INSTANCE.deleteEvent( index.calendarId, entry.getValue().getEventId() );
                index.remove( entry.getValue() );
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Checks whether an API item can be stored as a standalone calendar event.
     *
     * @param item raw API item
     * @return {@code true} when the item is a non-recurring, non-cancelled event
     */
    private static boolean isStandaloneEvent( @Nonnull Map<String, Object> item )
    {
        return !isRecurring( item ) && !"cancelled".equals( asNonEmptyString( item.get( "status" ) ) );
    }

    /**
     * Removes all stored occurrences for a recurring series UID.
     *
     * @param index target index
     * @param seriesUid shared {@code iCalUID}
     * @return whether storage changed
     * @throws Exception storage failure
     */
    private static boolean removeSeries( @Nonnull EventIndex index, @Nonnull String seriesUid ) throws Exception
    {
        boolean changed = false;
        for( Map.Entry<String, CalenderEventId> entry : new ArrayList<>( index.eventsByUid.entrySet() ) )
        {
            if( seriesUid.equals( com.inet.calendar.provider.EventIndex.stripRecurrenceSuffix( entry.getKey() ) ) )
            {
                CalendarStorage.INSTANCE.deleteEvent( index.calendarId, entry.getValue().getEventId() );
                index.remove( entry.getValue() );
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Resolves a recurring series UID for an exception occurrence.
     *
     * @param client API client
     * @param calendarId Google calendar id or resource path
     * @param index target index
     * @param item raw API item
     * @param masterCache master lookup cache
     * @return resolved series UID or {@code null}
     * @throws Exception network or storage failure
     */
    @Nullable
    private static String resolveUid( @Nonnull GoogleCalendarClient client, @Nonnull String calendarId, @Nonnull EventIndex index, @Nonnull Map<String, Object> item, @Nonnull Map<String, Map<String, Object>> masterCache ) throws Exception
    {
        String recurringEventId = asNonEmptyString( item.get( "recurringEventId" ) );
        // The stored index is tried first, which avoids a network call when the master is already
        // known locally.
        CalenderEventId indexedMaster = recurringEventId != null ? index.eventsByApiId.get( recurringEventId ) : null;
        CalendarEvent existingMaster = indexedMaster != null ? CalendarStorage.INSTANCE.getEvent( indexedMaster ) : null;
        if( existingMaster != null )
        {
            return existingMaster.getUid();
        }

        Map<String, Object> master = fetchMasterEvent( client, calendarId, item, masterCache );
        // fetchMasterEvent returns the very same item when no master exists. This identity check
        // turns that case into null.
        return master != item ? asNonEmptyString( master.get( "iCalUID" ) ) : null;
    }

    /**
     * Loads and caches the master event referenced by a recurring exception.
     *
     * @param client API client
     * @param calendarId Google calendar id or resource path
     * @param item raw API item
     * @param masterCache master cache
     * @return master item or the original item when no master exists
     * @throws CalendarException if the API call fails
     */
    @Nonnull
    private static Map<String, Object> fetchMasterEvent( @Nonnull GoogleCalendarClient client, @Nonnull String calendarId, @Nonnull Map<String, Object> item, @Nonnull Map<String, Map<String, Object>> masterCache ) throws CalendarException
    {
        String recurringEventId = asNonEmptyString( item.get( "recurringEventId" ) );
        // Items without a recurringEventId are returned unchanged.
        if( recurringEventId != null && isRecurring( item ) )
        {
            Map<String, Object> cached = masterCache.get( recurringEventId );
            if( cached != null )
            {
                return cached;
            }
            try
            {
                Map<String, Object> master = client.getEvent( calendarId, recurringEventId );
                // Only successful lookups are cached. A 404 is not cached, so it is requested
                // again for the next exception.
                masterCache.put( recurringEventId, master );
                return master;
            }
            catch( GoogleCalendarClient.GoogleApiException e )
            {
                if( e.getStatusCode() == 404 )
                {
                    // A missing master is signalled by returning the input item, not by an
                    // exception. Other API errors propagate.
                    return item;
                }
                throw e;
            }
        }
        return item;
    }

    /**
     * Persists or replaces one event and reports whether storage changed.
     *
     * @param index target index
     * @param event converted calendar event
     * @return whether storage changed
     * @throws Exception storage failure
     */
    private static boolean storeEvent( @Nonnull EventIndex index, @Nonnull CalendarEvent event ) throws Exception
    {
        String eventKey = eventKey( event );
        CalenderEventId existingId = index.eventsByUid.get( eventKey );
        // A lookup by key falls back to the API id, so an event whose key changed still updates
        // its existing record instead of creating a new one.
        if( existingId == null && event.getApiEventId() != null )
        {
            existingId = index.eventsByApiId.get( event.getApiEventId() );
        }
        if( existingId == null )
        {
            CalendarStorage.INSTANCE.saveExternalEvent( index.calendarId, event );
            index.add( index.calendarId, event );
            return true;
        }

        CalendarEvent existing = CalendarStorage.INSTANCE.getEvent( existingId );
        // An update keeps the stored local event id.
        CalendarEvent updated = event.toBuilder().id( existingId.getEventId() ).build();
        // A missing color from the API never clears a stored color.
        if( existing != null && updated.getColor() == null && existing.getColor() != null )
        {
            updated = updated.toBuilder().color( existing.getColor() ).build();
        }
        // Unchanged events are not rewritten and do not count as a change.
        if( !updated.equals( existing ) )
        {
            CalendarStorage.INSTANCE.saveExternalEvent( index.calendarId, updated );
            // The keys of the stored version go first, so a changed key leaves no entry behind.
            index.remove( existingId );
            index.add( index.calendarId, updated );
            return true;
        }
        return false;
    }

    /**
     * Removes one API item and all tied recurring occurrences from storage.
     *
     * @param index target index
     * @param item raw API item
     * @return whether storage changed
     * @throws Exception storage failure
     */
    private static boolean removeEvent( @Nonnull EventIndex index, @Nonnull Map<String, Object> item ) throws Exception
    {
        String apiId = asNonEmptyString( item.get( "id" ) );
        String uid = asNonEmptyString( item.get( "iCalUID" ) );
        // The event is found by API id first, then by iCalUID.
        CalenderEventId id = apiId != null ? index.eventsByApiId.get( apiId ) : null;
        if( id == null && uid != null )
        {
            id = index.eventsByUid.get( uid );
        }
        boolean changed = false;
        if( id != null )
        {
            CalendarStorage.INSTANCE.deleteEvent( index.calendarId, id.getEventId() );
            index.remove( id );
            changed = true;
        }
        if( uid != null )
        {
            // All suffixed occurrences of the same UID are removed as well.
            for( Map.Entry<String, CalenderEventId> entry : new ArrayList<>( index.eventsByUid.entrySet() ) )
            {
                if( !entry.getKey().equals( uid ) && uid.equals( com.inet.calendar.provider.EventIndex.stripRecurrenceSuffix( entry.getKey() ) ) )
                {
                    CalendarStorage.INSTANCE.deleteEvent( index.calendarId, entry.getValue().getEventId() );
                    index.remove( entry.getValue() );
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Loads a calendar-local event index.
     *
     * @param calendarGuid calendar identifier
     * @return event index
     * @throws Exception storage failure
     */
    @Nonnull
    private static EventIndex loadIndex( @Nonnull GUID calendarGuid ) throws Exception
    {
        EventIndex index = new EventIndex( calendarGuid );
        // The index is rebuilt from every stored event of this calendar.
        for( CalenderEventId value : CalendarSearch.INSTANCE.getSearch().simpleSearch( new SearchCommand( "calendar", SearchCondition.SearchTermOperator.Equals, calendarGuid ) ) )
        {
            CalendarEvent event = CalendarStorage.INSTANCE.getEvent( value );
            if( event == null )
            {
                continue;
            }
            CalenderEventId existingId = index.eventsByUid.get( eventKey( event ) );
            // When two stored events share a key, the one indexed earlier is deleted and the later
            // one is kept.
            if( existingId != null )
            {
                // Cancellation returns a partial index. runSync checks for cancellation right
                // after loading it.
                if( isCancelled( calendarGuid ) )
                {
                    return index;
                }
                CalendarStorage.INSTANCE.deleteEvent( calendarGuid, existingId.getEventId() );
                index.remove( existingId );
            }
            index.add( calendarGuid, event );
        }
        return index;
    }

    /**
     * Creates a stable index key for a calendar event.
     *
     * @param event calendar event
     * @return unique storage key for recurrence occurrences or API id
     */
    @Nonnull
    private static String eventKey( @Nonnull CalendarEvent event )
    {
        String uid = event.getUid();
        // A non-empty UID gives a per-occurrence key. Without one, the API id is used, then the
        // local id.
        if( uid != null && !uid.isEmpty() )
        {
            return com.inet.calendar.provider.EventIndex.uniqueKey( event );
        }
        String apiId = event.getApiEventId();
        return apiId != null ? apiId : event.getId().toString();
    }

    /**
     * Loads Google color definitions for event enrichment.
     *
     * @param client API client
     * @return color definitions or {@code null} if unavailable
     */
    @SuppressWarnings("null")
    @Nullable
    private static Map<String, Object> loadColors( @Nonnull GoogleCalendarClient client )
    {
        try
        {
            return client.getColors();
        }
        catch( CalendarException e )
        {
            CalendarServerPlugin.LOG.warn( e );
            return null;
        }
    }

    /**
     * Creates a {@link GoogleCalendarClient} from the persisted configuration.
     *
     * @param config sync configuration
     * @return Google Calendar client
     */
    @SuppressWarnings( "null" )
    @Nonnull
    private static GoogleCalendarClient createClient( @Nonnull ExternalSourceConfig config )
    {
        String username = "";
        String password = config.getAuthData();
        if( password != null && !password.isEmpty() )
        {
            try
            {
                password = Encryption.decodePassword( password );
                // Decoded auth data of the form "user:secret" is split at the first colon. A colon
                // at position 0 leaves the whole value as the password.
                int colon = password.indexOf( ':' );
                if( colon > 0 )
                {
                    username = password.substring( 0, colon );
                    password = password.substring( colon + 1 );
                }
            }
            catch( Exception ignore )
            {
                // not decodable: the raw auth data is used as password
            }
        }

        final String finalUsername = username;
        // The callback stores a refreshed credential under the same username prefix, so a later
        // decode splits it the same way. Without a username, only the refreshed value is encoded.
        // Failures in storing are only logged.
        return new GoogleCalendarClient( username, password, config.getAuthData() != null ? config.getAuthData() : "", refresh -> {
            try
            {
                String updatedAuth;
                if( !StringFunctions.isEmpty( finalUsername ) )
                {
                    updatedAuth = Encryption.encodePassword( finalUsername + ":" + refresh );
                }
                else
                {
                    updatedAuth = Encryption.encodePassword( refresh );
                }
                GoogleCalendarProvider.storeAuthData( config.getCalendarId(), updatedAuth );
            }
            catch( Exception e )
            {
                CalendarServerPlugin.LOG.warn( e );
            }
        } );
    }

    /**
     * Returns the value if it is a non-empty string.
     *
     * @param value any value
     * @return the string or {@code null}
     */
    @Nullable
    private static String asNonEmptyString( @Nullable Object value )
    {
        // Non-string values and empty strings both yield null.
        if( value instanceof String s && !s.isEmpty() )
        {
            return s;
        }
        return null;
    }

    /**
     * Checks whether the sync of the given calendar was cancelled.
     *
     * @param calendarGuid calendar identifier
     * @return {@code true} if cancelled
     */
    private static boolean isCancelled( @Nonnull GUID calendarGuid )
    {
        return CalendarManager.getInstance().getSyncService().isCancelled( calendarGuid );
    }

    /**
     * Mutable in-memory index for one calendar's synced events.
     */
    private static final class EventIndex
    {

        private final GUID calendarId;
        private final Map<String, CalenderEventId> eventsByUid = new HashMap<>();
        private final Map<String, CalenderEventId> eventsByApiId = new HashMap<>();

        EventIndex( @Nonnull GUID calendarId )
        {
            this.calendarId = calendarId;
        }

        void add( @Nonnull GUID calendarGuid, @Nonnull CalendarEvent event )
        {
            eventsByUid.put( eventKey( event ), new CalenderEventId( calendarGuid, event.getId() ) );
            String apiId = event.getApiEventId();
            if( apiId != null && !apiId.isEmpty() )
            {
                eventsByApiId.put( apiId, new CalenderEventId( calendarGuid, event.getId() ) );
            }
        }

        void remove( @Nonnull CalenderEventId eventId )
        {
            // Removal is by value, so every key pointing at this event id is dropped from both
            // maps.
            eventsByUid.values().removeIf( eventId::equals );
            eventsByApiId.values().removeIf( eventId::equals );
        }
    }

    /**
     * Result of one fetch: whether storage changed, and the next sync token, or null if none was
     * returned.
     */
    private static final class SyncOutcome
    {
        private boolean changed;

        private String syncToken;
    }

    /**
     * Creates the Google Calendar client used by sync operations.
     */
    @FunctionalInterface
    interface ClientFactory
    {

        /**
         * Creates a Google Calendar client for the given configuration.
         *
         * @param config sync configuration
         * @return Google Calendar client
         * @throws CalendarException if the client cannot be created
         */
        @Nonnull
        GoogleCalendarClient create( @Nonnull ExternalSourceConfig config ) throws CalendarException;
    }
}
