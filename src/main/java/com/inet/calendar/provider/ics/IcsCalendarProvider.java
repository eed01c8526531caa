/*
 * Configures read-only ICS calendar sources: it checks that a URL is present, rejects every event
 * write, builds the settings form, and converts between form values and an ExternalSourceConfig.
 * createExternalSourceConfig and getInitialValues work as a round trip. Credentials are stored
 * encrypted as one "username:password" string. The form never receives the real password: it gets
 * a "\n" placeholder, and when that placeholder comes back, createExternalSourceConfig reuses the
 * stored password. getInitialValues shows the sync interval as the stored seconds divided by 60.
 */
package com.inet.calendar.provider.ics;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link CalendarProvider} for ICS (iCalendar) calendars.
 */
public class IcsCalendarProvider implements CalendarProvider {

  @Override
  public @Nonnull String getProviderType()
  {
    return "ICS";
  }

  @Override
  public void init( @Nonnull ExternalSourceConfig config ) throws CalendarException
  {
    String url = config.getUrl();
    // A URL made only of whitespace counts as missing, the same check createExternalSourceConfig
    // repeats on the submitted values.
    if( url == null || url.trim().isEmpty() ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.url.required", "ICS" ) );
    }
  }

  @Override
  public void close( @Nonnull GUID calendarId )
  {
    // nothing to release
  }

  @Override
  public void createEvent( @Nonnull GUID calendarId, @Nonnull CalendarEvent event )
  {
    // Every write method throws, because events of this source come only from the remote file.
    throw new UnsupportedOperationException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.readonly", getProviderType() ) );
  }

  @Override
  public void updateEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId, @Nonnull CalendarEvent event )
  {
    throw new UnsupportedOperationException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.readonly", getProviderType() ) );
  }

  @Override
  public void deleteEvent( @Nonnull GUID calendarId, @Nonnull GUID eventId )
  {
    throw new UnsupportedOperationException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.readonly", getProviderType() ) );
  }

  @Override
  public @Nullable UIBuilder getSettingsUI()
  {
    UIBuilder builder = new UIBuilder( CalendarServerPlugin.MSG, "calendar.settings." );

    UIGroup general = builder.group( "general" );

    general.label().warning( "readonlyHint", null, null,
        CalendarServerPlugin.MSG.getMsg( "calendar.settings.wizard.readonly.ics" ) );
    general.input().text( "name" );
    general.chooser().color( "color", false );

    // The unit factors are relative to minutes, which have factor 1: an hour is 1/60 and a day is
    // 1/24/60, that is 1/1440.
    general.input().unitNumber( "syncInterval", List.of(
        new UnitConfigProperty.Unit( 1d, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.min" ) ),
        new UnitConfigProperty.Unit( 1d / 60, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.hour" ) ),
        new UnitConfigProperty.Unit( 1d / 24 / 60, CalendarServerPlugin.MSG.getMsg( "calendar.settings.syncInterval.unit.day" ) )
    ) );
    // The default of 10 is in the same unit getInitialValues fills in, which is seconds divided by
    // 60.
    builder.defaultValue( "syncInterval", 10 );

    return builder;
  }

  @Override
  @SuppressFBWarnings( value = "HARD_CODE_PASSWORD", justification = "NO_PASSWORD is not a password" )
  public @Nullable ExternalSourceConfig createExternalSourceConfig( @Nonnull GUID calendarId, @Nonnull Map<String, Object> values,
                                                                   @Nullable ExternalSourceConfig oldConfig ) throws CalendarException
  {
    String url = (String)values.get( "url" );
    if( url == null || url.trim().isEmpty() ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.url.required", "ICS" ) );
    }
    String username = (String)values.getOrDefault( "username", "" );
    String password = (String)values.getOrDefault( "password", "" );
    // A colon in the username would corrupt the stored "username:password" pair, since
    // getInitialValues splits it at the first colon.
    if( username.contains( ":" ) ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.username.colon" ) );
    }
    String authData;
    // "\n" is the placeholder from getInitialValues, meaning the password was left unchanged. The
    // stored password is then recovered as the text after the first colon, so "bob:se:cret" yields
    // "se:cret".
    if( password.equals( "\n" ) && oldConfig != null && oldConfig.getAuthData() != null ) {
      try {
        password = Encryption.decodePassword( oldConfig.getAuthData() );
        password = password.substring( password.indexOf( ':' ) + 1 );
      } catch( IOException e ) {
        // keep the entered value
      }
    }
    try {
      // Credentials are stored only when both parts are non-empty; otherwise authData is null and
      // requests go out without authentication.
      if( StringFunctions.isEmpty(username) || StringFunctions.isEmpty(password) ) {
        authData = null;
      } else {
        authData = Encryption.encodePassword( username.trim() + ":" + password.trim() );
      }
    } catch( IOException e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.encrypt.credentials" ), e );
    }
    long syncIntervalSeconds = CalendarProvider.parseSyncIntervalSeconds( values );
    GUID creatorId;
    // The stored URL is compared with the trimmed new one, so any URL change makes the current
    // user the creator.
    if( oldConfig != null && oldConfig.getUrl() != null && oldConfig.getUrl().equals( url.trim() ) ) {
      // keep the old creator only if the url is unchanged
      creatorId = oldConfig.getCreatorId();
    } else {
      creatorId = UserManager.getInstance().getCurrentUserAccountID();
    }
    return new ExternalSourceConfig( calendarId, "ICS", url.trim(), authData, syncIntervalSeconds, creatorId );
  }

  @Override
  @SuppressFBWarnings( value = "HARD_CODE_PASSWORD", justification = "NO_PASSWORD is not a password" )
  public @Nullable Map<String, Object> getInitialValues( @Nonnull ExternalSourceConfig config )
  {
    Map<String, Object> result = new HashMap<>();
    result.put( "url", config.getUrl() );
    // Integer division turns seconds into minutes, so 600 becomes 10 and 90 becomes 1.
    result.put( "syncInterval", config.getSyncIntervalSeconds() / 60 );
    String authData = config.getAuthData();
    if( authData != null ) {
      try {
        String decoded = Encryption.decodePassword( authData );
        int colon = decoded.indexOf( ':' );
        // colon > 0 leaves the username unset when the decoded text starts with a colon or has no
        // colon at all.
        if( colon > 0 ) {
          result.put( "username", decoded.substring( 0, colon ) );
        }
        // Only the "\n" placeholder goes into the form, never the decrypted password;
        // createExternalSourceConfig swaps it back for the stored password.
        result.put( "password", "\n" );
      } catch( IOException e ) {
        // don't load credentials if we cannot decrypt them
      }
    }
    return result;
  }
}
