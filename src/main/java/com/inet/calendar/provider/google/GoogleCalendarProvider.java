/*
 * Connects a local calendar to Google Calendar. init decodes the encrypted "email:refreshToken"
 * authData into a GoogleCalendarClient kept per calendar id in clients, and every event operation
 * first fetches that client through getClient, so init must run before them and close ends them.
 * Writes send JSON from GoogleEventConverter, convert Google's response back, restore the local id
 * and color, and save the result to CalendarStorage. Edited occurrences of a recurring series are
 * stored as separate events whose recurrenceId links them to a master sharing the same uid, and
 * the master is saved again whenever such an occurrence is added, deleted or reverted. The
 * settings methods build and read back the same authData format that the token refresh callback
 * rewrites through storeAuthData.
 */
package com.inet.calendar.provider.google;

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
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Google Calendar provider.
 * <p>
 * Credentials are stored encrypted in {@code ExternalSourceConfig.authData}.
 * </p>
 */
public class GoogleCalendarProvider implements CalendarProvider
{

  /** Active Google Calendar clients, keyed by calendar ID. */
  private final Map<GUID, GoogleCalendarClient> clients = new MemoryStoreMap<>( 60, true );

  @Override
  public @Nonnull String getProviderType()
  {
    return "GOOGLE";
  }

  @Override
  public void init( @Nonnull ExternalSourceConfig config ) throws CalendarException
  {
    GUID calId = config.getCalendarId();
    GoogleCalendarClient existing = clients.get( calId );

    String authData = config.getAuthData();
    // The early return needs a cached client and a non-null authData string equal to the one that
    // client holds; a null authData never matches and is rejected by the empty check below.
    if( existing != null && authData != null && authData.equals( existing.getAuthData() ) )
    {
      return; // already initialized
    }

    if( authData == null || authData.isEmpty() )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.no.auth" ) );
    }

    // authData contains encrypted "email:refreshToken"
    String[] emailAndToken = decodeAuthData( authData );
    // decodeAuthData always returns two elements, and email is null when the decoded text has no
    // separating colon or decryption failed.
    String email = emailAndToken[0];
    String refreshToken = emailAndToken[1];

    // The refresh callback re-encrypts in the same "email:token" shape (or the token alone) so
    // decodeAuthData can split it again on the next init. Failures are only logged, so a token
    // refresh never fails because of storage.
    GoogleCalendarClient client = new GoogleCalendarClient( email, refreshToken, authData, newToken -> {
      try
      {
        // re-encrypt the new refresh token with email prefix, or alone when there is no email
        String newAuthData = Encryption.encodePassword( email != null ? email + ":" + newToken : newToken );
        // Failures from encodePassword are caught by the catch below, and storeAuthData also
        // catches and logs its own failures.
        storeAuthData( calId, newAuthData );
      }
      catch( Exception e )
      {
        CalendarServerPlugin.LOG.warn( e );
      }
    } );
    // This replaces any previous client for this calendar.
    clients.put( calId, client );
  }

  /**
   * Calendars that were never initialised, or were closed, have no entry here, so every event
   * operation fails with client.not.init until init runs again.
   */
  private @Nonnull GoogleCalendarClient getClient( @Nonnull GUID calendarId ) throws CalendarException
  {
    GoogleCalendarClient client = clients.get( calendarId );
    if( client == null )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.client.not.init" ) );
    }
    return client;
  }

  @Override
  public void createEvent( @Nonnull GUID calendarId, @Nonnull CalendarEvent event ) throws CalendarException
  {
    GoogleCalendarClient client = getClient( calendarId );
    // Falls back to the calendar id's string form when the calendar has no external source, see
    // getCalendarUrl.
    String calendarUrl = getCalendarUrl( calendarId );

    // A non-null recurrenceId marks an edited occurrence of a recurring series; it updates the
    // matching Google instance of the master rather than inserting a new event.
    if( event.getRecurrenceId() != null )
    {
      createOverride( client, calendarId, calendarUrl, event, event.getRecurrenceId() );
      return;
    }

    // Strip source and id before sending the event to Google.
    CalendarEvent toSend = event.toBuilder().apiSource( null ).apiEventId( null ).build();
    String jsonBody = GoogleEventConverter.toJson( toSend );
    try
    {
      Map<String, Object> response = client.createEvent( calendarUrl, jsonBody );
      CalendarEvent calendarEvent = GoogleEventConverter.toCalendarEvent( response, loadColors( client ) );

      // Keep the local id and color across the Google round-trip.
      CalendarEvent fixed = calendarEvent.toBuilder()
          .id( event.getId() )
          .color( event.getColor() )
          .build();
      // The stored copy uses Google's returned data under the caller's local id, so later update
      // and delete calls can find it by that id.
      CalendarStorage.INSTANCE.saveExternalEvent( calendarId, fixed );
    }
    catch( CalendarException e )
    {
      // A CalendarException passes through unchanged; only I/O and JSON failures get the
      // createevent message.
      throw e;
    }
    catch( IOException | JsonException e )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.createevent.failed" ), e );
    }
  }

  @Override
  public void updateEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull CalendarEvent changes )
      throws CalendarException
  {
    GoogleCalendarClient client = getClient( calendarId );

    // Load the old event from storage (source of truth for the api event id and sequence)
    CalendarEvent oldEvent;
    try
    {
      // loadEvent may return null, which the next check turns into event.not.found before anything
      // is sent.
      oldEvent = CalendarStorage.INSTANCE.loadEvent( calendarId, eventId );
    }
    catch( IOException | JsonException e )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
    }
    if( oldEvent == null )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.not.found" ) );
    }

    // The Google id is needed to address the remote event; a locally stored event without one
    // cannot be updated remotely.
    String googleEventId = oldEvent.getApiEventId();
    if( googleEventId == null || googleEventId.isEmpty() )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.no.uid" ) );
    }

    // Preserve the api event id from old event, increment sequence
    int newSequence = oldEvent.getSequence() + 1;
    long lastModified = Instant.now().toEpochMilli();
    // id, recurrenceId and apiEventId come from the stored event, not from the changes, so an
    // update cannot turn a series into an occurrence or retarget another Google event.
    CalendarEvent toSend = changes.toBuilder()
        .id( eventId )
        .recurrenceId( oldEvent.getRecurrenceId() )
        .apiEventId( googleEventId )
        .sequence( newSequence )
        .lastModified( lastModified )
        .build();

    String jsonBody = GoogleEventConverter.toJson( toSend );
    try
    {
      Map<String, Object> response = client.updateEvent( getCalendarUrl( calendarId ), googleEventId, jsonBody );

      // Keep the local id, recurrence id, color and overridden occurrences across the Google round-trip.
      CalendarEvent calendarEvent = GoogleEventConverter.toCalendarEvent( response, loadColors( client ) ).toBuilder()
          .id( eventId )
          .recurrenceId( toSend.getRecurrenceId() )
          .color( toSend.getColor() )
          .build();
      EventRecurrence parsedRecurrence = calendarEvent.getRecurrence();
      EventRecurrence sourceRecurrence = toSend.getRecurrence();
      // Google's response carries the recurrence but the local list of overridden occurrences is
      // copied from the sent event; when either recurrence is null the parsed event is saved as it
      // is.
      if( parsedRecurrence != null && sourceRecurrence != null )
      {
        calendarEvent = calendarEvent.toBuilder()
            .recurrence( parsedRecurrence.withOverridden( sourceRecurrence.getOverridden() ) )
            .build();
      }
      CalendarStorage.INSTANCE.saveExternalEvent( calendarId, calendarEvent );
    }
    catch( CalendarException e )
    {
      throw e;
    }
    catch( IOException | JsonException e )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.updateevent.failed" ), e );
    }
  }

  @Override
  public void deleteEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId ) throws CalendarException
  {
    GoogleCalendarClient client = getClient( calendarId );

    CalendarEvent deletedEvent;
    try
    {
      deletedEvent = CalendarStorage.INSTANCE.loadEvent( calendarId, eventId );
    }
    catch( IOException | JsonException e )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
    }

    // Events without a Google id exist only locally and are removed without a remote call.
    if( deletedEvent != null && deletedEvent.getApiEventId() != null )
    {
      // Any exception thrown by the remote delete propagates before storage is touched, so the
      // local event stays in place.
      client.deleteEvent( getCalendarUrl( calendarId ), deletedEvent.getApiEventId() );
    }

    if( deletedEvent != null )
    {
      try
      {
        // Events sharing the uid include the master and all its edited occurrences.
        List<CalendarEvent> sameUid = EventIndex.findByUid( calendarId, deletedEvent.getUid() );
        Long recurrenceId = deletedEvent.getRecurrenceId();
        // Deleting one edited occurrence saves the master with that occurrence's recurrenceId
        // passed to addExcludedDate.
        if( recurrenceId != null )
        {
          CalendarEvent master = RecurrenceUtil.findMasterEvent( sameUid );
          if( master != null )
          {
            CalendarStorage.INSTANCE.saveExternalEvent( calendarId, RecurrenceUtil.addExcludedDate( master, recurrenceId ) );
          }
        }
        else if( deletedEvent.getRecurrence() != null )
        {
          for( CalendarEvent override : sameUid )
          {
            if( override.getRecurrenceId() != null )
            {
              CalendarStorage.INSTANCE.deleteEvent( calendarId, override.getId() );
            }
          }
        }
      }
      catch( IOException | JsonException e )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.load.event.failed" ), e );
      }
    }

    // Runs even when nothing was stored under eventId.
    CalendarStorage.INSTANCE.deleteEvent( calendarId, eventId );
  }

  @Override
  public void revertOverride( @Nonnull GUID calendarId, @Nonnull GUID overrideId ) throws CalendarException
  {
    GoogleCalendarClient client = getClient( calendarId );

    try
    {
      CalendarEvent override = CalendarStorage.INSTANCE.loadEvent( calendarId, overrideId );
      Long recurrenceId = override != null ? override.getRecurrenceId() : null;
      // A missing event or one without recurrenceId is not an override, so the plain delete path
      // handles it and returns before the final delete here.
      if( recurrenceId == null )
      {
        deleteEvent( calendarId, overrideId );
        return;
      }
      List<CalendarEvent> sameUid = EventIndex.findByUid( calendarId, override.getUid() );
      CalendarEvent master = RecurrenceUtil.findMasterEvent( sameUid );
      // Without a master there is nothing to reset remotely; only the local override is deleted at
      // the end.
      if( master != null )
      {
        if( override.getApiEventId() != null )
        {
          // reset the instance on Google to the master's occurrence
          CalendarEvent single = RecurrenceUtil.asOccurrenceOf( master, override ).toBuilder()
              .apiSource( null )
              .build();
          try
          {
            // Sends the master's occurrence data to the override's Google instance id, replacing
            // the edited values there.
            client.updateEvent( getCalendarUrl( calendarId ), override.getApiEventId(), GoogleEventConverter.toJson( single ) );
          }
          catch( GoogleCalendarClient.GoogleApiException e )
          {
            // already gone on the server – the local revert below is enough
            if( e.getStatusCode() != 404 && e.getStatusCode() != 410 )
            {
              throw e;
            }
          }
        }

        CalendarEvent updatedMaster = RecurrenceUtil.removeOverridden( master, recurrenceId );
        // The master is saved only when removeOverridden returns a different instance; the
        // reference check skips the write otherwise.
        if( updatedMaster != master )
        {
          CalendarStorage.INSTANCE.saveExternalEvent( calendarId, updatedMaster );
        }
      }
    }
    catch( IOException | JsonException e )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.updateevent.failed" ), e );
    }

    // The override is deleted locally even when no master was found.
    CalendarStorage.INSTANCE.deleteEvent( calendarId, overrideId );
  }

  /**
   * Creates an edited occurrence by updating the matching instance of the recurring master event on Google.
   */
  private void createOverride( @Nonnull GoogleCalendarClient client, @Nonnull GUID calendarId,
                               @Nonnull String calendarUrl, @Nonnull CalendarEvent event,
                               @Nonnull Long recurrenceId ) throws CalendarException
  {
    try
    {
      // The master is found among stored events of the same uid; without it or its Google id the
      // occurrence cannot be located.
      List<CalendarEvent> sameUid = EventIndex.findByUid( calendarId, event.getUid() );
      CalendarEvent master = RecurrenceUtil.findMasterEvent( sameUid );
      String masterId = master != null ? master.getApiEventId() : null;
      if( masterId == null )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.not.found" ) );
      }

      // The occurrence's original start is formatted with the master's all-day flag, because
      // Google looks up the instance by the series' original start time.
      String originalTime = GoogleEventConverter.formatTimestamp( recurrenceId, master.isAllDay() );
      Map<String, Object> instance = client.getEventInstance( calendarUrl, masterId, originalTime );
      // Both a missing instance and an instance without id end as event.not.found.
      String instanceId = instance != null ? (String) instance.get( "id" ) : null;
      if( instanceId == null )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.event.not.found" ) );
      }

      // The Google instance id becomes the override's apiEventId, so later updates and reverts
      // address that instance directly.
      CalendarEvent toSend = event.toBuilder().apiSource( null ).apiEventId( instanceId ).build();
      Map<String, Object> response = client.updateEvent( calendarUrl, instanceId, GoogleEventConverter.toJson( toSend ) );
      CalendarEvent calendarEvent = GoogleEventConverter.toCalendarEvent( response, loadColors( client ) ).toBuilder()
          .id( event.getId() )
          .recurrenceId( recurrenceId )
          .color( event.getColor() )
          .build();

      // record the occurrence as overridden on the master
      CalendarStorage.INSTANCE.saveExternalEvent( calendarId, RecurrenceUtil.addOverridden( master, recurrenceId ) );
      // The master is saved first, then the occurrence, which keeps its local id, recurrenceId and
      // color after the round-trip.
      CalendarStorage.INSTANCE.saveExternalEvent( calendarId, calendarEvent );
    }
    catch( CalendarException e )
    {
      throw e;
    }
    catch( IOException | JsonException e )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.createevent.failed" ), e );
    }
  }

  @Override
  public void close( @Nonnull GUID calendarId )
  {
    // Later event operations for this calendar fail in getClient until init creates a client
    // again.
    clients.remove( calendarId );
  }

  @Override
  public @Nullable UIBuilder getSettingsUI()
  {
    UIBuilder uiBuilder = new UIBuilder( CalendarServerPlugin.MSG, "calendar.settings." );
    UIGroup general = uiBuilder.group( "general" );
    // The warning is visible only while the readOnly value is true.
    general.label().warning( "readonlyHint", null, null, CalendarServerPlugin.MSG.getMsg( "calendar.settings.wizard.readonly.google" ) )
        .setVisibleWhen( new UICondition( UIConditionOperator.EQ, "readOnly", true ) );
    general.input().text( "name" );
    general.chooser().color( "color", false );
    // The factors relate each unit to minutes, the scale getInitialValues fills in: 1/60 per hour
    // and 1/1440 per day, so 120 minutes shows as 2 hours.
    general.input().unitNumber( "syncInterval", List.of(
        new UnitConfigProperty.Unit( 1, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.min" ) ),
        new UnitConfigProperty.Unit( 1. / 60., CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.hour" ) ),
        new UnitConfigProperty.Unit( 1. / (60 * 24), CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.day" ) )
        ) );
    // The default of 10 is in the same minute scale as the units above.
    uiBuilder.defaultValue( "syncInterval", 10 );
    return uiBuilder;
  }

  @Override
  public @Nullable ExternalSourceConfig createExternalSourceConfig( @Nonnull GUID calendarId, @Nonnull Map<String, Object> values, @Nullable ExternalSourceConfig oldConfig )
      throws CalendarException
  {
    String url = (String) values.get( "url" );
    String email = (String) values.get( "username" );
    // Existing credentials are the baseline and are only replaced when a non-empty refresh token
    // arrives.
    String authData = oldConfig != null ? oldConfig.getAuthData() : null;

    // Credentials come from the wizard (value "wizard.oauth.or") or from the value "refreshToken".
    Object auth = values.get( "wizard.oauth.or" );
    if( auth == null )
    {
      auth = values.get( "refreshToken" );
    }
    String refreshToken = null;
    // A wizard result replaces the typed username with its googleEmail even when that entry is
    // null, and its non-empty calendarId replaces the typed url.
    if( auth instanceof Map )
    {
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = (Map<String, Object>) auth;
      refreshToken = (String) result.get( "refreshToken" );
      email = (String) result.get( "googleEmail" );
      String googleCalendarId = (String) result.get( "calendarId" );
      if( googleCalendarId != null && !googleCalendarId.isEmpty() )
      {
        url = googleCalendarId;
      }
    }
    else if( auth instanceof String )
    {
      // A plain string is taken as the refresh token with the typed username kept as email.
      refreshToken = (String) auth;
    }

    // edit dialog: input left empty keeps the existing credentials
    if( (refreshToken == null || refreshToken.isEmpty()) && authData == null )
    {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.no.auth" ) );
    }
    // Email and token are trimmed before encryption, so " abc " is stored as "abc" after the email
    // and colon.
    if( refreshToken != null && !refreshToken.isEmpty() )
    {
      try
      {
        // store email:refreshToken encrypted in authData
        if( !StringFunctions.isEmpty( email ) )
        {
          authData = Encryption.encodePassword( email.trim() + ":" + refreshToken.trim() );
        }
        else
        {
          // fallback: store just the token if no email
          authData = Encryption.encodePassword( refreshToken.trim() );
        }
      }
      catch( IOException e )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.encrypt.credentials" ), e );
      }
    }

    // The interval is parsed from the form values through the shared CalendarProvider helper.
    long interval = CalendarProvider.parseSyncIntervalSeconds( values );

    // empty keeps the url of the old configuration
    String calendarUrl = url != null ? url.trim() : "";
    // With no old configuration an empty url stays empty.
    if( calendarUrl.isEmpty() && oldConfig != null )
    {
      calendarUrl = oldConfig.getUrl();
    }
    // The provider type here matches getProviderType.
    return new ExternalSourceConfig( calendarId, "GOOGLE", calendarUrl, authData, interval );
  }

  @Override
  public @Nullable Map<String, Object> getInitialValues( @Nonnull ExternalSourceConfig config )
  {
    Map<String, Object> values = new HashMap<>();
    values.put( "url", config.getUrl() );
    // Integer division by 60 gives the minute value for the form, e.g. 600 seconds shows as 10 and
    // 90 seconds as 1.
    values.put( "syncInterval", config.getSyncIntervalSeconds() / 60 );
    String authData = config.getAuthData();
    if( authData != null )
    {
      try
      {
        String[] emailAndToken = decodeAuthData( authData );
        // A username is filled in only when the decoded data had an email before its first colon.
        if( emailAndToken[0] != null )
        {
          values.put( "username", emailAndToken[0] );
        }
      }
      catch( Exception e )
      {
        // ignore
      }
    }
    return values;
  }

  private @Nonnull String getCalendarUrl( @Nonnull GUID calendarId )
  {
    // The url comes from CalendarManager's metadata; a calendar without external source uses its
    // id string as url.
    CalendarMeta meta = CalendarManager.getInstance().getCalendar( calendarId );
    if( meta != null && meta.getExternalSource() != null )
    {
      return meta.getExternalSource().getUrl();
    }
    return calendarId.toString();
  }

  /**
   * Updates the stored authData in the CalendarMeta (called from the token refresh callback).
   * <p>
   * The externalSource is rebuilt with the new authData and the calendar handed to
   * {@link com.inet.calendar.CalendarManager#updateCalendar}.
   * </p>
   * 
   * @param calendarId calendar id
   * @param newAuthData new encrypted auth data
   */
  static void storeAuthData( @Nonnull GUID calendarId, @Nonnull String newAuthData )
  {
    try
    {
      // The calendar is read from CalendarStorage and rebuilt with every field copied except
      // authData, then handed to CalendarManager.
      CalendarMeta meta = CalendarStorage.INSTANCE.getCalendarMeta( calendarId );
      if( meta != null && meta.getExternalSource() != null )
      {
        ExternalSourceConfig src = meta.getExternalSource();
        ExternalSourceConfig updatedSrc = new ExternalSourceConfig( src.getCalendarId(), src.getType(), src.getUrl(), newAuthData, src.getSyncIntervalSeconds(), src.getCreatorId() );
        CalendarMeta updated = new CalendarMeta( meta.getId(), meta.getName(), meta.getColor(), meta.getRemoteName(), meta.getRemoteColor(),
            meta.isReadOnly(), meta.getType(), meta.getShares(), updatedSrc, meta.isReminderDefault() );
        CalendarManager.getInstance().updateCalendar( calendarId, updated );
      }
    }
    catch( Exception e )
    {
      // Errors are logged only, so a failed write never breaks the token refresh that called it.
      CalendarServerPlugin.LOG.warn( e );
    }
  }

  /**
   * Loads the Google event color palettes, or {@code null} when they cannot be loaded.
   */
  private static @Nullable Map<String, Object> loadColors( @Nonnull GoogleCalendarClient client )
  {
    try
    {
      return client.getColors();
    }
    catch( CalendarException e )
    {
      // optional enrichment only – never fail an event load because the palette could not be fetched
      CalendarServerPlugin.LOG.warn( e );
      // A null palette is passed on to GoogleEventConverter.toCalendarEvent instead of failing the
      // operation.
      return null;
    }
  }

  /**
   * Decodes the encrypted auth data to extract email and refresh token.
   *
   * @param authData encrypted "email:refreshToken" string
   * @return array with {email, refreshToken}
   */
  private static @Nonnull String[] decodeAuthData( @Nonnull String authData )
  {
    try
    {
      String decoded = Encryption.decodePassword( authData );
      // Splits at the first colon, so the token may contain colons: "user:a:b" gives {"user",
      // "a:b"}.
      int colonIndex = decoded.indexOf( ':' );
      // A colon at index 0 is not a separator, so ":abc" yields no email and the whole ":abc" as
      // token.
      if( colonIndex > 0 )
      {
        return new String[]{ decoded.substring( 0, colonIndex ), decoded.substring( colonIndex + 1 ) };
      }
      // fallback: no colon found, treat entire string as refresh token
      return new String[]{ null, decoded };
    }
    catch( IOException | IllegalArgumentException e )
    {
      // decryption failed, use as-is
      return new String[]{ null, authData };
    }
  }
}
