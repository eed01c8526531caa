package com.inet.calendar.provider.caldav;

import com.inet.cache.MemoryStoreMap;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.provider.ICalConverter;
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link CalendarProvider} implementation for CalDAV calendar sources.
 * <p>
 * Holds one {@link CalDavClient} per calendar in an expiring cache.
 */
public class CalDavProvider implements CalendarProvider {

    /**
     * A calendar without an entry here makes every event operation fail in getClient until init
     * runs again.
     */
    private final Map<GUID, CalDavClient> clients = new MemoryStoreMap(60, true);

    @Override
    public @Nonnull String getProviderType() {
        return "CALDAV";
    }

    @Override
    public int getMaxReminders()
    {
        return 1;
    }

    @Override
    public void init( @Nonnull ExternalSourceConfig config ) throws CalendarException
    {
        GUID calendarId = config.getCalendarId();
        CalDavClient client = clients.get( calendarId );
        // only re-init when the URL or credentials changed
        if( client != null && Objects.equals( client.getServerUrl(), config.getUrl() )
            && Objects.equals( client.getAuthData(), config.getAuthData() ) )
        {
            return;
        }
        // A changed URL or credential replaces the cached client for this calendar.
        client = new CalDavClient( config.getUrl(), config.getAuthData() );
        clients.put( calendarId, client );
    }

    @Nonnull
    private CalDavClient getClient( GUID calendarId ) throws CalendarException
    {
        CalDavClient client = clients.get( calendarId );
        // Thrown when init was never called for this calendar, or after close removed its client.
        if( client == null )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.client.not.init" ) );
        }
        return client;
    }

    /**
     * The CalDAV server stores events as iCalendar resources keyed by UID. Creating an override of a recurring event
     * therefore renders the existing resource plus the new event to iCalendar; otherwise only the new event is
     * rendered. The result is PUT under the event's UID. If a caldav error occurs during put, then nothing is written
     * to the local storage.
     *
     * @param calendarId the calendar id
     * @param event the event to create
     * @throws CalendarException if the PUT request fails or the event can not be saved locally
     */
    @Override
    public void createEvent( @Nonnull GUID calendarId, @Nonnull CalendarEvent event ) throws CalendarException
    {
        CalDavClient client = getClient( calendarId );
        List<CalendarEvent> events;
        if( event.getRecurrenceId() != null )
        {
            // The override is PUT together with all other events of the same UID, because the PUT
            // replaces the whole resource. Rendering the override alone would drop the master and
            // the other overrides on the server.
            List<CalendarEvent> existingEvents = loadEvents( calendarId, event.getUid() );
            events = mergeEvent( existingEvents, event );
        }
        else
        {
            events = List.of( event );
        }
        // The server write happens before any local save, so a failed PUT leaves the local storage
        // unchanged.
        String iCal = ICalConverter.writeICalendar( events );
        try
        {
            client.putEvent( event.getUid(), iCal );
        }
        catch ( CalendarException e )
        {
            String summary = event.getSummary() != null ? event.getSummary() : "";
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.put.failed", summary ), e );
        }
        try
        {
            CalendarEvent masterEvent = RecurrenceUtil.findMasterEvent( events );
            // The master is saved locally only for overrides, since mergeEvent changed it by
            // marking the recurrence-id as overridden. Without an existing master, findMasterEvent
            // may find none and only the override is saved.
            if( event.getRecurrenceId() != null && masterEvent != null )
            {
                CalendarStorage.INSTANCE.saveValidatedEvent( calendarId, masterEvent );
            }
            CalendarStorage.INSTANCE.saveValidatedEvent( calendarId, event );
        }
        catch ( IOException | JsonException e )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.save.event.locally" ), e );
        }
    }

    /**
     * The CalDAV server is authoritative for external calendars. updating an event will put the event to caldav
     * calendar first. If the put succeeds, the local storage is updated immediately.
     *
     * @param calendarId the calendar id
     * @param eventId the id of the event to update
     * @param changes the event with new values
     * @throws CalendarException if the event can not be loaded or saved or the PUT request fails
     */
    @Override
    public void updateEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull CalendarEvent changes )
        throws CalendarException
    {
        CalDavClient client = getClient( calendarId );
        // load the existing event from the storage to retrieve its iCalendar UID
        CalendarEvent existing;
        try
        {
            existing = CalendarStorage.INSTANCE.loadEvent( calendarId, eventId );
        }
        catch ( IOException | JsonException e )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
        }
        if( existing == null )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.not.found" ) );
        }
        String uid = existing.getUid();
        if( uid == null || uid.isEmpty() )
        {
            String summary = existing.getSummary() != null ? existing.getSummary() : "";
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.no.uid", summary ) );
        }
        int sequence = existing.getSequence() + 1;
        long lastModified = Instant.now().toEpochMilli();
        // uid, id and recurrence-id are always taken from the stored event, so the changes cannot
        // move the event to another resource or series slot. The sequence increases by one, e.g.
        // stored 3 becomes 4.
        CalendarEvent updated = changes.toBuilder()
            .uid( uid )
            .id( eventId )
            .recurrenceId( existing.getRecurrenceId() )
            .sequence( sequence )
            .lastModified( lastModified )
            .build();
        // The whole resource is rewritten with the updated event merged in, so the other events
        // under this UID are kept on the server.
        String iCal = ICalConverter
            .writeICalendar( mergeEvent( loadEvents( calendarId, uid ), updated ) );
        try
        {
            client.putEvent( uid, iCal );
        }
        catch ( CalendarException e )
        {
            String summary = updated.getSummary() != null ? updated.getSummary() : "";
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.put.failed", summary ), e );
        }
        try
        {
            CalendarStorage.INSTANCE.saveValidatedEvent( calendarId, updated );
        }
        catch ( IOException | JsonException e )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.save.event.locally" ), e );
        }
    }

    /**
     * Deletes the event on the CalDAV server. If the event is an override of a recurring series, the remaining events
     * with the same UID are written back and its {@link CalendarEvent#getRecurrenceId() recurrence-id} is added as an
     * excluded date to the master event. Otherwise the whole resource is deleted on the server and all events with
     * the same UID are removed from the local storage.
     *
     * @param calendarId the calendar id
     * @param eventId the id of the event to delete
     * @throws CalendarException if the delete request fails
     */
    @Override
    public void deleteEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId ) throws CalendarException
    {
        CalDavClient client = getClient( calendarId );
        CalendarEvent existing;
        try
        {
            existing = CalendarStorage.INSTANCE.loadEvent( calendarId, eventId );
        }
        catch ( IOException | JsonException e )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
        }
        /*
         * the calendar-storage does not have this event
         */
        if( existing == null )
        {
            CalendarStorage.INSTANCE.deleteEvent( calendarId, eventId );
            return;
        }
        String uid = existing.getUid();
        if( uid == null || uid.isEmpty() )
        {
            CalendarStorage.INSTANCE.deleteEvent( calendarId, eventId );
            return;
        }
        // All events sharing the UID form one server resource, so the remaining ones must be
        // written back together.
        List<CalendarEvent> existingEvents = loadEvents( calendarId, uid );
        Long exceptionDate = existing.getRecurrenceId();
        CalendarEvent updatedMaster = null;
        List<CalendarEvent> filteredEvents = new ArrayList<>();
        // For a non-override, filteredEvents stays empty, so the whole resource is deleted on the
        // server and every local event with this UID is removed below. The same happens for an
        // override that has no other event left under its UID.
        if( exceptionDate != null )
        {
            for( CalendarEvent event : existingEvents )
            {
                if( event.getId().equals( eventId ) )
                {
                    continue;
                }
                // add exceptiondate to master of the serie
                if( event.getRecurrenceId() == null && event.getRecurrence() != null )
                {
                    event = RecurrenceUtil.addExcludedDate( event, exceptionDate ).toBuilder()
                        .sequence( event.getSequence() + 1 ).lastModified( Instant.now().toEpochMilli() ).build();
                    updatedMaster = event;
                }
                filteredEvents.add( event );
            }
        }
        // The server is changed first. If that fails, the exception leaves local storage
        // untouched.
        try
        {
            if( filteredEvents.isEmpty() )
            {
                client.deleteEvent( uid );
            }
            else
            {
                client.putEvent( uid, ICalConverter.writeICalendar( filteredEvents ) );
            }
        }
        catch ( CalendarException e )
        {
            String summary = existing.getSummary() != null ? existing.getSummary() : "";
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.delete.failed", summary ),
                e );
        }
        try
        {
            if( updatedMaster != null )
            {
                CalendarStorage.INSTANCE.saveValidatedEvent( calendarId, updatedMaster );
            }
        }
        catch ( IOException | JsonException e )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.save.event.locally" ),
                e );
        }
        // The local delete happens only after the server accepted the change.
        CalendarStorage.INSTANCE.deleteEvent( calendarId, eventId );
        if( filteredEvents.isEmpty() )
        {
            for( CalendarEvent event : existingEvents )
            {
                if( !event.getId().equals( eventId ) )
                {
                    CalendarStorage.INSTANCE.deleteEvent( calendarId, event.getId() );
                }
            }
        }
    }

    /**
     * Removes the override's recurrence-id from the master event and deletes the override. If the event is not an
     * override or has no UID, then it will fall back to {@link #deleteEvent(GUID, GUID)}.
     *
     * @param calendarId the calendar id
     * @param overrideId the id of the override to revert
     * @throws CalendarException if the series replacement fails
     */
    @Override
    public void revertOverride( @Nonnull GUID calendarId, @Nonnull GUID overrideId )
        throws CalendarException
    {
        CalDavClient client = getClient( calendarId );
        CalendarEvent override;
        try
        {
            override = CalendarStorage.INSTANCE.loadEvent( calendarId, overrideId );
        }
        catch ( IOException | JsonException e )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
        }
        Long exceptionDate = override != null ? override.getRecurrenceId() : null;
        String uid = override != null ? override.getUid() : null;
        // Anything that is not an override with a UID is handled as a plain delete, which loads
        // the event again.
        if( exceptionDate == null || uid == null || uid.isEmpty() )
        {
            deleteEvent( calendarId, overrideId );
            return;
        }
        CalendarEvent updatedMaster = null;
        List<CalendarEvent> filteredEvents = new ArrayList<>();
        for( CalendarEvent event : loadEvents( calendarId, uid ) )
        {
            if( event.getId().equals( overrideId ) )
            {
                continue;
            }
            if( event.getRecurrenceId() == null && event.getRecurrence() != null )
            {
                // Removing the date from the master's overridden set lets the regular occurrence
                // reappear once the override is gone.
                event = RecurrenceUtil.removeOverridden( event, exceptionDate ).toBuilder()
                    .sequence( event.getSequence() + 1 ).lastModified( Instant.now().toEpochMilli() ).build();
                updatedMaster = event;
            }
            filteredEvents.add( event );
        }
        try
        {
            if( filteredEvents.isEmpty() )
            {
                client.deleteEvent( uid );
            }
            else
            {
                client.putEvent( uid, ICalConverter.writeICalendar( filteredEvents ) );
            }
        }
        catch ( CalendarException e )
        {
            // override cannot be null here, since exceptionDate is only non-null when override was
            // loaded.
            String summary = override.getSummary() != null ? override.getSummary() : "";
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.caldav.put.failed", summary ), e );
        }
        try
        {
            if( updatedMaster != null )
            {
                CalendarStorage.INSTANCE.saveValidatedEvent( calendarId, updatedMaster );
            }
        }
        catch ( IOException | JsonException e )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.save.event.locally" ), e );
        }
        CalendarStorage.INSTANCE.deleteEvent( calendarId, overrideId );
    }

    @Nonnull
    private static List<CalendarEvent> loadEvents( @Nonnull GUID calendarId, @Nonnull String uid )
        throws CalendarException
    {
        try
        {
            // An empty list means no event with this UID is indexed yet.
            return EventIndex.findByUid( calendarId, uid );
        }
        catch ( IOException | JsonException e )
        {
            throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
        }
    }

    /**
     * merges the {@code event} into the existing events. An existing event with the same id or recurrence-id is
     * replaced; if the event is an override, its recurrence-id is marked as overridden on the master events.
     */
    @Nonnull
    static List<CalendarEvent> mergeEvent( @Nonnull List<CalendarEvent> existingEvents,
        @Nonnull CalendarEvent event )
    {
        List<CalendarEvent> events = new ArrayList<>();
        boolean merged = false;
        Long exceptionDate = event.getRecurrenceId();
        for( CalendarEvent existingEvent : existingEvents )
        {
            // An existing event is replaced when it has the same id, or when the incoming event is
            // an override for the same recurrence-id. The replacement takes the position of the
            // first match, and any later match is dropped, so duplicates collapse into one entry.
            if( existingEvent.getId().equals( event.getId() )
                || (exceptionDate != null && exceptionDate.equals( existingEvent.getRecurrenceId() )) )
            {
                if( !merged )
                {
                    events.add( event );
                    merged = true;
                }
                continue;
            }
            // Only for overrides: every event without a recurrence-id (the master) gets the new
            // recurrence-id marked as overridden. Other overrides pass through unchanged. Example:
            // [master, override@t1] merged with override@t2 gives [master with t2 overridden,
            // override@t1, override@t2].
            if( exceptionDate != null && existingEvent.getRecurrenceId() == null )
            {
                existingEvent = RecurrenceUtil.addOverridden( existingEvent, exceptionDate );
            }
            events.add( existingEvent );
        }
        if( !merged )
        {
            // A new master goes to the front and a new override to the end, keeping the master
            // ahead of its overrides in the rendered list.
            if( event.getRecurrenceId() == null )
            {
                events.add( 0, event );
            }
            else
            {
                events.add( event );
            }
        }
        return events;
    }

    @Override
    public void close( @Nonnull GUID calendarId )
    {
        clients.remove( calendarId );
    }

    @Override
    public @Nullable UIBuilder getSettingsUI()
    {
        UIBuilder ui = new UIBuilder( CalendarServerPlugin.MSG, "calendar.settings." );
        UIGroup general = ui.group( "general" );

        general.label().warning( "readonlyHint", null, null, //
            CalendarServerPlugin.MSG.getMsg( "calendar.settings.wizard.readonly" ) )
            .setVisibleWhen( new UICondition(
                UIConditionOperator.EQ, "readOnly",
                true ) );

        general.input().text( "name" );

        general.chooser().color( "color", false );

        // Unit factors are relative to minutes: 1/60 makes 120 minutes show as 2 hours, and 1/1440
        // makes 1440 minutes show as 1 day.
        general.input().unitNumber( "syncInterval", //
            List.of( //
                new UnitConfigProperty.Unit( 1., CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.min" ) ),
                new UnitConfigProperty.Unit( 1. / 60, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.hour" ) ),
                new UnitConfigProperty.Unit( 1. / 1440, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.day" ) ) ) );
        ui.defaultValue( "syncInterval", 10 ); // 10 minutes
        return ui;
    }

    @Nullable
    @SuppressFBWarnings(value = "HARD_CODE_PASSWORD", justification = "NO_PASSWORD is not a password")
    @Override
    public ExternalSourceConfig createExternalSourceConfig( @Nonnull GUID calendarId,
        @Nonnull Map<String, Object> values, @Nullable ExternalSourceConfig oldConfig ) throws CalendarException
    {
        String url = (String) values.get( "url" );
        if( url == null || url.trim().isEmpty() )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.url.required", "CalDAV" ) );
        }
        // Missing username or password values count as empty strings.
        String username = (String) values.getOrDefault( "username", "" );
        String password = (String) values.getOrDefault( "password", "" );
        if( username.contains( ":" ) )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.username.colon" ) );
        }
        String authData;
        // "\n" is the placeholder that getInitialValues sends instead of the stored password.
        // Receiving it back means the field was left untouched, so the old password is restored
        // from the previous authData.
        if( password.equals( "\n" ) && oldConfig != null && oldConfig.getAuthData() != null )
        {
            // the password was not changed, so restore it from the stored AuthData:
            try
            {
                String decoded = Encryption.decodePassword( oldConfig.getAuthData() );
                // The first colon separates username and password, which is why usernames with a
                // colon are rejected above. Passwords may contain colons. With no colon, index is
                // -1 and substring(0) keeps the whole decoded string.
                int index = decoded.indexOf( ':' );
                password = decoded.substring( index + 1 );
            }
            catch ( IOException ex )
            {
                // restore failed, so ignore
            }
        }
        try
        {
            // Both parts are trimmed before encoding, so leading or trailing blanks in a password
            // are not kept. Credentials are stored only when both username and password are
            // non-empty; otherwise authData is null.
            if( !StringFunctions.isEmpty( username ) && !StringFunctions.isEmpty( password ) )
            {
                authData = Encryption.encodePassword( username.trim() + ":" + password.trim() );
            }
            else
            {
                authData = null;
            }
        }
        catch ( IOException e )
        {
            throw new CalendarException(
                CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.encrypt.credentials" ), e );
        }
        long syncIntervalSeconds = CalendarProvider.parseSyncIntervalSeconds( values );
        // The URL is stored trimmed, matching the blank check above.
        return new ExternalSourceConfig( calendarId, "CALDAV", url.trim(), authData,
            syncIntervalSeconds );
    }

    @Nullable
    @SuppressFBWarnings(value = "HARD_CODE_PASSWORD", justification = "NO_PASSWORD is not a password")
    @Override
    public Map<String, Object> getInitialValues( @Nonnull ExternalSourceConfig config )
    {
        Map<String, Object> values = new HashMap<>();
        values.put( "url", config.getUrl() );
        // The config keeps seconds and the settings field is in minutes. Integer division drops
        // the remainder: 600 s gives 10, 90 s gives 1.
        values.put( "syncInterval", config.getSyncIntervalSeconds() / 60L );
        if( config.getAuthData() != null )
        {
            try
            {
                String decoded = Encryption.decodePassword( config.getAuthData() );
                int index = decoded.indexOf( ':' );
                // Example: "bob:pw" gives index 3 and username "bob". A missing colon, or one at
                // position 0, leaves the username out.
                if( index > 0 )
                {
                    values.put( "username", decoded.substring( 0, index ) );
                }
                // The real password is never put into the values, only the "\n" placeholder that
                // createExternalSourceConfig recognizes.
                values.put( "password", "\n" );
            }
            catch ( IOException ex )
            {
                // decode error, so the credentials are left empty
            }
        }
        return values;
    }

}
