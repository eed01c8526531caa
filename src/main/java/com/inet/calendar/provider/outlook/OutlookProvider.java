/*
 * Connects locally stored calendar events to a remote Outlook calendar through one OutlookClient
 * per calendar. init builds that client from encoded auth data and caches it, and every other
 * operation reads it through getClient, so init must run before any write or attachment call.
 * Writes push the event without attachments through OutlookEventMapper, parse the server's reply,
 * put back local fields such as id, uid and color, and save the result in CalendarStorage.
 * Recurring series are tracked with EventIndex and RecurrenceUtil: an override updates the
 * matching server instance and its date is recorded on the stored master. Exdates of a pushed
 * series are cancelled on the server afterwards. The settings methods build the form, turn
 * submitted values into an ExternalSourceConfig, and read a stored config back into form values.
 */
package com.inet.calendar.provider.outlook;

import com.inet.cache.MemoryStoreMap;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.provider.RecurrenceUtil;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.id.GUID;
import com.inet.lib.json.JsonException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UICondition;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link CalendarProvider} implementation for Microsoft Outlook calendars.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #init(ExternalSourceConfig)} – creates (or re-uses) an {@link OutlookClient}
 *       and stores it in {@link #clientCache}.</li>
 *   <li>{@link #close(GUID)} – discards the cached client.</li>
 * </ol>
 */
public class OutlookProvider implements CalendarProvider
{

    /** Active authenticated clients, keyed by local calendar GUID. */
    private final Map<GUID, OutlookClient> clientCache = new MemoryStoreMap<>(60, true);

    // -------------------------------------------------------------------------
    // CalendarProvider – identification
    // -------------------------------------------------------------------------

    @Override
    public @Nonnull String getProviderType()
    {
        // createExternalSourceConfig passes the same literal as the config type, so the two must
        // stay equal.
        return "OUTLOOK";
    }

    /**
     * Every push goes through stripAttachments, so attachment changes never reach the server; this
     * flag reports that.
     */
    @Override
    public boolean supportsAttachmentEditing()
    {
        return false;
    }

    /** Only one reminder per event is supported. */
    @Override
    public int getMaxReminders()
    {
        return 1;
    }

    // -------------------------------------------------------------------------
    // CalendarProvider – lifecycle
    // -------------------------------------------------------------------------

    /**
     * Creates (or re-uses) an {@link OutlookClient} for {@code config}.
     *
     * <p>The auth-data string of the {@link ExternalSourceConfig} holds either the encoded
     * {@code "username:refreshToken"} or the encoded refresh token alone.</p>
     */
    @Override
    public void init( @Nonnull ExternalSourceConfig config ) throws CalendarException
    {
        // The calendar GUID is the cache key shared by getClient, close and the token callback
        // below.
        GUID calendarId = config.getCalendarId();

        // The cached client is reused only when it was built from exactly the same auth data
        // string. Any other value, such as a config rewritten with a new token, replaces it with a
        // fresh client.
        OutlookClient existing = clientCache.get( calendarId );
        String authData = config.getAuthData();
        if( existing != null && authData != null && authData.equals( existing.getAuthData() ) )
            return; // already initialised with the same credentials

        // A null auth string also reaches this check when a client is cached, so a config without
        // credentials always fails here.
        if( authData == null || authData.isEmpty() )
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.outlook.no.auth" ) );

        // Split into username and refresh token; the username is null when not stored.
        String[] parts = splitAuthData( authData );
        // A token-only auth string yields an empty username rather than null; the callback below
        // tests it with isEmpty to keep that token-only format.
        String storedUsername = parts[0] != null ? parts[0] : "";
        String refreshToken   = parts[1];

        // A refreshed token is encoded again and persisted in the calendar's auth data.
        clientCache.put( calendarId, new OutlookClient( storedUsername, refreshToken, authData, newToken -> {
            // The client runs this callback when it receives a new refresh token. The token is
            // re-encoded in the shape splitAuthData expects and stored on the calendar's config.
            try
            {
                // The stored format is preserved: with username "user" and new token "t2" the
                // value "user:t2" is encoded; with an empty username only "t2" is encoded.
                String encrypted = StringFunctions.isEmpty( storedUsername )
                    ? Encryption.encodePassword( newToken )
                    : Encryption.encodePassword( storedUsername + ":" + newToken );
                updateAuthData( calendarId, encrypted );
            }
            catch( Exception e )
            {
                // Encoding failures are only logged, so nothing is thrown back into the client
                // from this callback.
                CalendarServerPlugin.LOG.warn( e );
            }
        } ) );
    }

    /**
     * No lazy creation happens here: until init has run for the calendar, or after close removed
     * its entry, every operation fails with the not-initialised message.
     */
    private @Nonnull OutlookClient getClient( @Nonnull GUID calendarId ) throws CalendarException
    {
        OutlookClient client = clientCache.get( calendarId );
        if( client == null )
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.outlook.client.not.init" ) );
        return client;
    }

    // -------------------------------------------------------------------------
    // CalendarProvider – write operations
    // -------------------------------------------------------------------------

    @Override
    public void createEvent( @Nonnull GUID calendarId, @Nonnull CalendarEvent event ) throws CalendarException
    {
        // The recurrence is checked before the client lookup and before anything is sent.
        OutlookEventMapper.checkRecurrenceSupported( event );
        OutlookClient client = getClient( calendarId );
        // An event with a recurrence id overrides one occurrence of an existing series, so it
        // updates the server's instance of that occurrence instead of creating a new event.
        if( event.getRecurrenceId() != null )
        {
            createRecurrenceOverride( client, calendarId, event, event.getRecurrenceId() );
            return;
        }
        // attachments are not sent with the event
        CalendarEvent eventWithoutAttachments = stripAttachments( event ).toBuilder()
                .apiSource( null ).apiEventId( null ).build();
        // The remote calendar id comes from the config url, or the GUID string when no external
        // source is set (see getSourceUrl).
        String apiSource = getSourceUrl( calendarId );
        try
        {
            // The stripped event has its server source and id cleared, so the mapped JSON creates
            // a new remote event.
            Map<String, Object> json = client.createEvent( apiSource, OutlookEventMapper.toJson( eventWithoutAttachments ) );
            // mergeRecurrence restores the exdates, rdates and overridden dates the server reply
            // lacks. The local id and color replace whatever parsing the reply produced, so the
            // stored record keeps the caller's identity and chosen color.
            CalendarEvent created = mergeRecurrence( OutlookEventMapper.parseEvent( json, calendarId.toString() ), eventWithoutAttachments )
                            .toBuilder()
                            .id( event.getId() )
                            .color( event.getColor() )
                            .build();
            // Saved before the exdates are cancelled; removeExdates only logs its failures, so a
            // cancellation problem never undoes the local save.
            CalendarStorage.INSTANCE.saveExternalEvent( calendarId, created );
            removeExdates( client, apiSource, created );
        }
        catch( CalendarException e )
        {
            // A CalendarException passes through unchanged; only I/O and JSON failures below are
            // wrapped with the create-failed message.
            throw e;
        }
        catch( IOException | JsonException e )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.outlook.createevent.failed" ), e );
        }
    }

    /**
     * Pushes changes to an event that is already stored locally. The stored copy supplies the
     * server id, uid, sequence and recurrence id that the incoming event may lack or must not
     * change.
     */
    @Override
    public void updateEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull CalendarEvent event )
                    throws CalendarException
    {
        OutlookEventMapper.checkRecurrenceSupported( event );
        OutlookClient client = getClient( calendarId );

        CalendarEvent existing;
        try
        {
            // Load failures and a missing record are reported before any request is sent.
            existing = CalendarStorage.INSTANCE.loadEvent( calendarId, eventId );
        }
        catch( IOException | JsonException e )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
        }
        if( existing == null )
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.not.found" ) );

        String apiEventId = existing.getApiEventId();
        // Without a server id there is no remote target. The message names the stored summary, or
        // an empty string when the summary is null.
        if( apiEventId == null || apiEventId.isEmpty() )
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.no.uid",
                    existing.getSummary() != null ? existing.getSummary() : "" ) );

        // The sequence is raised from the stored value, so a stored 3 is sent as 4. lastModified
        // is the current time in epoch milliseconds.
        CalendarEvent eventToSend = stripAttachments( event ).toBuilder()
                        .id( eventId )
                        .uid( existing.getUid() )
                        .apiEventId( apiEventId )
                        .sequence( existing.getSequence() + 1 )
                        .lastModified( Instant.now().toEpochMilli() )
                        .build();

        String apiSource = getSourceUrl( calendarId );
        try
        {
            // The server updates the event addressed by the stored id, not by any id carried in
            // the incoming event.
            Map<String, Object> json = client.updateEvent( apiSource, apiEventId, OutlookEventMapper.toJson( eventToSend ) );
            // The recurrence id comes from the stored record, so an override stays tied to its
            // series even when the incoming event omits it.
            CalendarEvent updated = mergeRecurrence( OutlookEventMapper.parseEvent( json, calendarId.toString() ), eventToSend )
                            .toBuilder()
                            .id( eventId )
                            .uid( existing.getUid() )
                            .recurrenceId( existing.getRecurrenceId() )
                            .color( eventToSend.getColor() )
                            .build();
            CalendarStorage.INSTANCE.saveExternalEvent( calendarId, updated );
            // Exdates added in this update are cancelled on the server after the local save.
            removeExdates( client, apiSource, updated );
        }
        catch( CalendarException e )
        {
            // Only I/O and JSON failures are re-wrapped; other calendar errors keep their own
            // message.
            throw e;
        }
        catch( IOException | JsonException e )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.outlook.updateevent.failed" ), e );
        }
    }

    /**
     * Removes the event on the server and locally, then repairs the stored series around it.
     */
    @Override
    public void deleteEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId ) throws CalendarException
    {
        OutlookClient client = getClient( calendarId );

        CalendarEvent toDelete;
        try
        {
            toDelete = CalendarStorage.INSTANCE.loadEvent( calendarId, eventId );
        }
        catch( IOException | JsonException e )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
        }

        // Only events with a server id cause a request; a record without one is removed locally
        // only.
        if( toDelete != null && toDelete.getApiEventId() != null )
        {
            try
            {
                // An override is cancelled as a single instance, which leaves the rest of the
                // series on the server. An event without a recurrence id is deleted as a whole,
                // including all of its occurrences.
                if( toDelete.getRecurrenceId() != null )
                    client.cancelEvent( getSourceUrl( calendarId ), toDelete.getApiEventId() );
                else
                    client.deleteEvent( getSourceUrl( calendarId ), toDelete.getApiEventId() );
            }
            catch( OutlookClient.GraphException e )
            {
                // A 404 means the remote event is already gone, so local cleanup still runs. Any
                // other status aborts before local data changes.
                if( e.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND )
                    throw e;
            }
        }

        if( toDelete != null )
        {
            try
            {
                // The siblings are all stored events sharing the uid, that is the master and its
                // overrides.
                List<CalendarEvent> siblings = EventIndex.findByUid( calendarId, toDelete.getUid() );
                Long recurrenceId = toDelete.getRecurrenceId();
                // Deleting an override adds its date to the master's exclusions, so the rule does
                // not regenerate that occurrence locally.
                if( recurrenceId != null )
                {
                    CalendarEvent master = RecurrenceUtil.findMasterEvent( siblings );
                    if( master != null )
                        CalendarStorage.INSTANCE.saveExternalEvent( calendarId,
                                RecurrenceUtil.addExcludedDate( master, recurrenceId ) );
                }
                else if( toDelete.getRecurrence() != null )
                {
                    // Deleting a master also deletes its stored overrides, which would otherwise
                    // be left without a series. The master itself is removed by the final delete.
                    for( CalendarEvent sibling : siblings )
                    {
                        if( sibling.getRecurrenceId() != null )
                        {
                            CalendarStorage.INSTANCE.deleteEvent( calendarId, sibling.getId() );
                        }
                    }
                }
            }
            catch( IOException | JsonException e )
            {
                throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
            }
        }

        // Runs even when no stored record was found, so the id is always cleared from storage.
        CalendarStorage.INSTANCE.deleteEvent( calendarId, eventId );
    }

    /**
     * Drops an override so its occurrence follows the series again, both on the server and
     * locally.
     */
    @Override
    public void revertOverride( @Nonnull GUID calendarId, @Nonnull GUID overrideId ) throws CalendarException
    {
        OutlookClient client = getClient( calendarId );
        try
        {
            CalendarEvent override = CalendarStorage.INSTANCE.loadEvent( calendarId, overrideId );
            // A missing record, or one without a recurrence id, is not an override and is deleted
            // like any other event.
            Long recurrenceId = override != null ? override.getRecurrenceId() : null;
            if( recurrenceId == null )
            {
                deleteEvent( calendarId, overrideId );
                return;
            }

            List<CalendarEvent> siblings = EventIndex.findByUid( calendarId, override.getUid() );
            CalendarEvent master = RecurrenceUtil.findMasterEvent( siblings );
            if( master != null )
            {
                if( override.getApiEventId() != null )
                {
                    // asOccurrenceOf builds the occurrence from the master's data for that date.
                    // Pushing it to the instance resets the changes made on the server.
                    CalendarEvent occurrence = stripAttachments(
                            RecurrenceUtil.asOccurrenceOf( master, override ) )
                            .toBuilder().apiSource( null ).build();
                    try
                    {
                        client.updateEvent( getSourceUrl( calendarId ), override.getApiEventId(),
                                OutlookEventMapper.toJson( occurrence ) );
                    }
                    catch( OutlookClient.GraphException e )
                    {
                        // An instance that no longer exists on the server is treated as already
                        // reverted.
                        if( e.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND )
                            throw e;
                    }
                }

                // removeOverridden takes the date off the master's overridden list; the identity
                // check saves the master only when a new object came back.
                CalendarEvent updatedMaster = RecurrenceUtil.removeOverridden( master, recurrenceId );
                if( updatedMaster != master )
                    CalendarStorage.INSTANCE.saveExternalEvent( calendarId, updatedMaster );
            }
        }
        catch( IOException | JsonException e )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.outlook.updateevent.failed" ), e );
        }

        // Reached only by the override path; the non-override path returns after deleteEvent has
        // already removed the record.
        CalendarStorage.INSTANCE.deleteEvent( calendarId, overrideId );
    }

    /**
     * Turns a local override into an edit of the matching server instance of the series. Both the
     * master's overridden list and the override record are stored.
     */
    private void createRecurrenceOverride( @Nonnull OutlookClient client, @Nonnull GUID calendarId,
                                           @Nonnull CalendarEvent override, @Nonnull Long recurrenceId )
                    throws CalendarException
    {
        String apiSource = getSourceUrl( calendarId );
        try
        {
            List<CalendarEvent> siblings = EventIndex.findByUid( calendarId, override.getUid() );
            CalendarEvent master = RecurrenceUtil.findMasterEvent( siblings );
            // The master must exist locally with a server id, since instances are listed under
            // that id.
            String masterApiId = master != null ? master.getApiEventId() : null;
            if( masterApiId == null )
                throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.not.found" ) );
            ZoneId zone = resolveZone( master );
            // The search window is the whole local day of the occurrence in the master's zone. For
            // a 09:00 occurrence in Europe/Berlin, it runs from that day's Berlin midnight to the
            // next, sent as UTC ISO instants.
            LocalDate day = Instant.ofEpochMilli( recurrenceId ).atZone( zone ).toLocalDate();
            List<Map<String, Object>> instances = client.listEventInstances( apiSource, masterApiId,
                    day.atStartOfDay( zone ).toInstant().toString(),
                    day.plusDays( 1 ).atStartOfDay( zone ).toInstant().toString() );
            String instanceId = null;
            // The first instance that matches by date or start time and has a non-empty string id
            // is taken.
            for( Map<String, Object> instance : instances )
            {
                if( isSameOccurrence( instance, recurrenceId, master, zone )
                                && instance.get( "id" ) instanceof String id && !id.isEmpty() )
                {
                    instanceId = id;
                    break;
                }
            }
            if( instanceId == null )
                throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.not.found" ) );

            // The recurrence is cleared because an instance is one occurrence. The server id is
            // set to the instance id found above.
            CalendarEvent overrideWithoutAttachments = stripAttachments( override ).toBuilder()
                    .apiSource( null ).apiEventId( instanceId ).recurrence( null ).build();
            Map<String, Object> json = client.updateEvent( apiSource, instanceId,
                    OutlookEventMapper.toJson( overrideWithoutAttachments ) );
            // The local id, uid and color and the recurrence id replace the parsed values, so the
            // record is linked to its series by uid and date.
            CalendarEvent created = OutlookEventMapper.parseEvent( json, calendarId.toString() ).toBuilder()
                    .id( override.getId() )
                    .uid( override.getUid() )
                    .recurrenceId( recurrenceId )
                    .recurrence( null )
                    .color( override.getColor() )
                    .build();
            // The master is marked as overridden at this date before the override record itself is
            // saved.
            CalendarStorage.INSTANCE.saveExternalEvent( calendarId, RecurrenceUtil.addOverridden( master, recurrenceId ) );
            CalendarStorage.INSTANCE.saveExternalEvent( calendarId, created );
        }
        catch( CalendarException e )
        {
            throw e;
        }
        catch( IOException | JsonException e )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.outlook.createevent.failed" ), e );
        }
    }

    /**
     * Uses the event's zone id for date calculations. A null, empty or unknown id gives UTC.
     */
    private static @Nonnull ZoneId resolveZone( @Nonnull CalendarEvent event )
    {
        String timezone = event.getTimezone();
        if( timezone != null && !timezone.isEmpty() )
        {
            try
            {
                return ZoneId.of( timezone );
            }
            catch( DateTimeException ignored )
            {
                // unknown zone id, fall back to UTC
            }
        }
        return ZoneOffset.UTC;
    }

    /**
     * Opens an InputStream for downloading an attachment from an Outlook event.
     *
     * @param calendarId   the local calendar GUID
     * @param apiSource    the event's {@code apiSource}
     * @param apiEventId   the event's {@code apiEventId}
     * @param attachmentId the attachment ID
     * @return an InputStream of the attachment content
     * @throws CalendarException if the download fails
     */
    public @Nonnull InputStream openAttachment( @Nonnull GUID calendarId, @Nonnull String apiSource,
                                                @Nonnull String apiEventId, @Nonnull String attachmentId )
                    throws CalendarException
    {
        // Throws like every other operation when init has not run for the calendar.
        OutlookClient client = getClient( calendarId );
        return client.getAttachment( apiSource, apiEventId, attachmentId );
    }

    @Override
    public void close( @Nonnull GUID calendarId )
    {
        // After removal, calls for this calendar fail in getClient until init runs again.
        clientCache.remove( calendarId );
    }

    // -------------------------------------------------------------------------
    // CalendarProvider – settings UI / OAuth form
    // -------------------------------------------------------------------------

    @Override
    public @Nullable UIBuilder getSettingsUI()
    {
        // Keys below are resolved with the prefix "calendar.settings.".
        UIBuilder uiBuilder = new UIBuilder( CalendarServerPlugin.MSG, "calendar.settings." );
        UIGroup general = uiBuilder.group( "general" );
        // The read-only warning is shown only while the readOnly value is true.
        general.label().warning( "readonlyHint", null, null,
                     CalendarServerPlugin.MSG.getMsg( "calendar.settings.wizard.readonly.outlook" ) )
               .setVisibleWhen( new UICondition( UIConditionOperator.EQ, "readOnly", true ) );

        general.input().text( "name" );
        general.chooser().color( "color", false );
        // Unit factors are relative to minutes: 1 for minutes, 1/60 for hours, 1/1440 for days.
        general.input().unitNumber( "syncInterval", List.of(
                                       new UnitConfigProperty.Unit( 1, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.min" ) ),
                                       new UnitConfigProperty.Unit( 1. / 60, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.hour" ) ),
                                       new UnitConfigProperty.Unit( 1. / 1440, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.day" ) ) ) );
        // The default of 10 is in the base unit, minutes.
        uiBuilder.defaultValue( "syncInterval", 10 );
        return uiBuilder;
    }

    /**
     * Builds the stored config from submitted form values. The credentials come from the OAuth
     * wizard, a raw token field, or the old config, in that order.
     */
    @Override
    public @Nullable ExternalSourceConfig createExternalSourceConfig(
                    @Nonnull GUID calendarId, @Nonnull Map<String, Object> values, @Nullable ExternalSourceConfig oldConfig )
                    throws CalendarException
    {
        // The casts assume String values; the url field holds the remote calendar id.
        String calendarIdOrUrl = (String)values.get( "url" );
        String username        = (String)values.get( "username" );
        String newRawToken     = null;
        String effectiveAuthData = oldConfig != null ? oldConfig.getAuthData() : null;

        // The wizard result takes precedence; the plain refreshToken field is read only when the
        // wizard sent nothing.
        Object wizardValue = values.get( "wizard.oauth.outlook" );
        if( wizardValue == null )
            wizardValue = values.get( "refreshToken" );

        // The wizard map supplies the token and the account email as username, replacing the
        // form's username even when the email is null. A non-empty calendar id from the wizard
        // replaces the url value.
        if( wizardValue instanceof Map<?, ?> tokenMap )
        {
            @SuppressWarnings( "unchecked" )
            Map<String, Object> m = (Map<String, Object>)tokenMap;
            newRawToken = (String)m.get( "refreshToken" );
            username = (String)m.get( "outlookEmail" );
            String wizardCalendarId = (String)m.get( "calendarId" );
            if( wizardCalendarId != null && !wizardCalendarId.isEmpty() )
                calendarIdOrUrl = wizardCalendarId;
        }
        else if( wizardValue instanceof String raw )
            newRawToken = raw; // token given directly

        // && binds tighter than ||, so this proceeds when there is a non-empty new token or any
        // old auth data. Saving a config without a new token therefore keeps the old credentials.
        if( newRawToken != null && !newRawToken.isEmpty() || effectiveAuthData != null )
        {
            if( newRawToken != null && !newRawToken.isEmpty() )
            {
                try
                {
                    // Username and token are trimmed and joined with a colon, the format
                    // splitAuthData and the refresh callback use.
                    if( !StringFunctions.isEmpty( username ) )
                        effectiveAuthData = Encryption.encodePassword( username.trim() + ":" + newRawToken.trim() );
                    else
                        effectiveAuthData = Encryption.encodePassword( newRawToken.trim() );
                }
                catch( IOException e )
                {
                    throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.encrypt.credentials" ), e );
                }
            }

            final long syncIntervalSeconds = CalendarProvider.parseSyncIntervalSeconds( values );

            // The remote calendar id is stored in the url field
            String apiSource = calendarIdOrUrl != null ? calendarIdOrUrl.trim() : "";
            // A blank url keeps the old config's url; with no old config the empty string is
            // stored.
            if( apiSource.isEmpty() && oldConfig != null )
                apiSource = oldConfig.getUrl();

            return new ExternalSourceConfig( calendarId, "OUTLOOK", apiSource,
                            effectiveAuthData, syncIntervalSeconds );
        }
        else
        {
            // Neither a new token nor an earlier one exists, so the calendar could not
            // authenticate.
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.outlook.no.auth" ) );
        }
    }

    /**
     * Fills the settings form from a stored config; only the url, interval and username are
     * returned, never the token.
     */
    @Override
    public @Nullable Map<String, Object> getInitialValues( @Nonnull ExternalSourceConfig config )
    {
        Map<String, Object> values = new HashMap<>();
        values.put( "url", config.getUrl() );
        // Seconds become whole minutes by integer division, so 600 s shows 10 and 90 s shows 1.
        values.put( "syncInterval", config.getSyncIntervalSeconds() / 60 );
        if( config.getAuthData() != null )
        {
            try
            {
                // An auth string that yields no username leaves the field unset; any exception
                // here is ignored so the form still opens.
                String[] parts = splitAuthData( config.getAuthData() );
                if( parts[0] != null )
                    values.put( "username", parts[0] );
            }
            catch( Exception e )
            {
                // ignore
            }
        }
        return values;
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /** Returns the remote calendar id stored as {@code url} in the external source config, or the calendar GUID. */
    private @Nonnull String getSourceUrl( @Nonnull GUID calendarId )
    {
        // Reads the config from CalendarManager, so the url reflects the last stored settings.
        CalendarMeta meta = CalendarManager.getInstance().getCalendar( calendarId );
        if( meta != null && meta.getExternalSource() != null )
            return meta.getExternalSource().getUrl();
        return calendarId.toString();
    }

    /**
     * Cancels on the server every occurrence of the given recurring event that is listed
     * as an exdate. Failures are logged.
     */
    static void removeExdates( @Nonnull OutlookClient client, @Nonnull String apiSource,
                               @Nonnull CalendarEvent event )
    {
        // Cancels the server instances that match the recurring event's exdates. Events without a
        // recurrence, exdates or server id are skipped.
        EventRecurrence recurrence = event.getRecurrence();
        if( recurrence == null )
            return;
        List<Long> exdates = recurrence.getExdate();
        if( exdates == null || exdates.isEmpty() )
            return;
        String apiEventId = event.getApiEventId();
        if( apiEventId == null || apiEventId.isEmpty() )
            return;
        // The same zone is used for the day window and the all-day comparison in isSameOccurrence.
        ZoneId zone = resolveZone( event );
        for( Long exdate : exdates )
        {
            // Null entries in the list are skipped instead of failing the loop.
            if( exdate == null )
                continue;
            try
            {
                LocalDate day = Instant.ofEpochMilli( exdate ).atZone( zone ).toLocalDate();
                // Only the local day around each exdate is listed, which keeps the instance query
                // small.
                List<Map<String, Object>> instances = client.listEventInstances( apiSource, apiEventId,
                        day.atStartOfDay( zone ).toInstant().toString(),
                        day.plusDays( 1 ).atStartOfDay( zone ).toInstant().toString() );
                // Unlike createRecurrenceOverride there is no break, so every matching instance on
                // that day is cancelled.
                for( Map<String, Object> instance : instances )
                {
                    if( isSameOccurrence( instance, exdate, event, zone )
                            && instance.get( "id" ) instanceof String id && !id.isEmpty() )
                    {
                        client.cancelEvent( apiSource, id );
                    }
                }
            }
            catch( Exception e )
            {
                // The catch sits inside the loop, so one failing exdate is logged and the
                // remaining ones are still processed.
                CalendarServerPlugin.LOG.warn( e );
            }
        }
    }

    /**
     * Restores the recurrence of the pushed event on the event parsed from the response.
     * The rrule and until of the response are preferred when present; exdates, rdates and
     * overridden dates are taken from the pushed event.
     */
    static @Nonnull CalendarEvent mergeRecurrence( @Nonnull CalendarEvent fromGraph, @Nonnull CalendarEvent pushed )
    {
        // A pushed event without a recurrence returns the parsed event unchanged.
        EventRecurrence pushedRec = pushed.getRecurrence();
        if( pushedRec == null )
            return fromGraph;
        EventRecurrence imported = fromGraph.getRecurrence();
        // A null or blank rrule in the reply falls back to the pushed rule; until falls back the
        // same way when the reply has none.
        String rrule = imported != null && imported.getRrule() != null && !imported.getRrule().isBlank()
                ? imported.getRrule()
                : pushedRec.getRrule();
        Long until = imported != null && imported.getUntil() != null
                ? imported.getUntil()
                : pushedRec.getUntil();
        // When neither side has a rule, the empty string is stored instead of null.
        EventRecurrence merged = new EventRecurrence( rrule != null ? rrule : "",
                pushedRec.getExdate(), pushedRec.getRdate(), until, pushedRec.getOverridden() );
        return fromGraph.toBuilder().recurrence( merged ).build();
    }

    static @Nonnull CalendarEvent stripAttachments( @Nonnull CalendarEvent event )
    {
        // The event is returned as is when it has no attachment list, so no copy is built.
        return event.getAttachments() == null ? event : event.toBuilder().attachments( null ).build();
    }

    private static boolean isSameOccurrence( @Nonnull Map<String, Object> instance, long recurrenceId,
                                             @Nonnull CalendarEvent recurringEvent, @Nonnull ZoneId zone )
    {
        // Parsed with an empty calendar id because only the all-day flag and start time are read.
        CalendarEvent parsed = OutlookEventMapper.parseEvent( instance, "" );
        // If either side is all-day, the local dates in the zone are compared. Otherwise the
        // starts must be less than a minute apart: 1,000,000 ms against 1,030,000 ms differs by
        // 30,000 and matches.
        if( recurringEvent.isAllDay() || parsed.isAllDay() )
        {
            return Instant.ofEpochMilli( recurrenceId ).atZone( zone ).toLocalDate()
                    .equals( Instant.ofEpochMilli( parsed.getStartTime() ).atZone( zone ).toLocalDate() );
        }
        return Math.abs( parsed.getStartTime() - recurrenceId ) < 60_000;
    }

    /**
     * Updates the stored authData of the given calendar's external source.
     *
     * <p>Called by the client callback set up in {@link #init(ExternalSourceConfig)} when a
     * new refresh token was received. Failures are logged.</p>
     *
     * @param calendarId the local calendar GUID
     * @param newAuthData the new encoded auth data
     */
    static void updateAuthData( @Nonnull GUID calendarId, @Nonnull String newAuthData )
    {
        try
        {
            // Does nothing when the calendar or its external source is missing, for example after
            // it was removed.
            CalendarMeta meta = CalendarStorage.INSTANCE.getCalendarMeta( calendarId );
            if( meta == null || meta.getExternalSource() == null )
                return;
            ExternalSourceConfig old = meta.getExternalSource();
            // Every config field except the auth data is copied unchanged.
            ExternalSourceConfig updated = new ExternalSourceConfig( old.getCalendarId(), old.getType(),
                            old.getUrl(), newAuthData,
                            old.getSyncIntervalSeconds(), old.getCreatorId() );
            // The meta is rebuilt with all its fields copied and only the external source
            // replaced.
            CalendarMeta updatedMeta = new CalendarMeta( meta.getId(), meta.getName(), meta.getColor(),
                            meta.getRemoteName(), meta.getRemoteColor(),
                            meta.isReadOnly(), meta.getType(), meta.getShares(), updated,
                            meta.isReminderDefault() );
            // The change is stored through CalendarManager, where getSourceUrl reads the config.
            CalendarManager.getInstance().updateCalendar( calendarId, updatedMeta );
        }
        catch( Exception e )
        {
            CalendarServerPlugin.LOG.warn( e );
        }
    }

    /**
     * Splits an authData string into a username and a refresh token.
     * <p>Format: encoded {@code "username:refreshToken"} or the encoded token alone.
     * A value that cannot be decoded is returned as the token.</p>
     *
     * @return a two-element array: {@code [username-or-null, refreshToken]}
     */
    static @Nonnull String[] splitAuthData( @Nonnull String authData )
    {
        try
        {
            // The decoded text is split at its first colon, so a token containing colons stays
            // whole after the username.
            String decoded = Encryption.decodePassword( authData );
            int idx = decoded.indexOf( ':' );
            // idx > 0 means a leading colon is not a separator: ":abc" gives no username and the
            // token ":abc".
            if( idx > 0 )
                return new String[]{ decoded.substring( 0, idx ), decoded.substring( idx + 1 ) };
            return new String[]{ null, decoded };
        }
        catch( IOException | IllegalArgumentException e )
        {
            // A value that cannot be decoded is used raw as the token, with no username.
            return new String[]{ null, authData };
        }
    }
}
