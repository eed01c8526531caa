/*
 * Lists the calendars visible to a Google account for a JSON service call. It builds a
 * GoogleCalendarClient from either a refresh token in the request or the encoded auth data stored
 * on an existing Google calendar that the caller administers. It then fetches the calendar list
 * and the color definitions, and turns each entry into a CalendarEntry with a name, a resolved
 * color, a read-only flag and a primary flag. A CalendarException is logged and answered with an
 * empty list and its message, not thrown. Stored-auth clients get a callback that re-encodes a new
 * token and saves it for that calendar.
 */
package com.inet.calendar.provider.google;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service method handler that lists all Google calendars accessible with the given credentials.
 */
@JsonData
public class GoogleListCalendarsHandler extends ServiceMethod<GoogleListCalendarsHandler.ListCalendarsRequest, GoogleListCalendarsHandler.ListCalendarsResponse>
{

  @Override
  public @Nonnull ListCalendarsResponse invoke( @Nonnull HttpServletRequest req,
                                               @Nonnull HttpServletResponse resp,
                                               ListCalendarsRequest payload ) throws IOException
  {
    try
    {
      GoogleCalendarClient client = createClient( payload );
      List<Map<String, Object>> calendars = client.listCalendars();

      // Fetch color definitions used to resolve the calendar colors
      Map<String, Object> googleColors = loadColors( client );

      List<CalendarEntry> result = new ArrayList<>();
      String primaryCalendarId = null;

      for( Map<String, Object> cal : calendars )
      {
        // Missing, non-string or empty values become null, so name, role and id may all be null.
        String summary = asNonEmptyString( cal.get( "summary" ) );
        String color = ColorMapper.resolveColor( cal, googleColors );
        String accessRole = asNonEmptyString( cal.get( "accessRole" ) );
        String id = asNonEmptyString( cal.get( "id" ) );
        // A missing or non-Boolean "primary" value counts as not primary.
        Boolean isPrimary = cal.get( "primary" ) instanceof Boolean ? (Boolean)cal.get( "primary" ) : false;

        // Only the first primary calendar is remembered; any later entry flagged primary is still
        // listed but does not replace it.
        if( isPrimary && primaryCalendarId == null )
        {
          primaryCalendarId = id;
        }

        // Any accessRole other than "owner" or "writer", including a missing one, makes the entry
        // read-only.
        boolean readOnly = !"owner".equals( accessRole ) && !"writer".equals( accessRole );

        result.add( new CalendarEntry( id, summary, color, readOnly, isPrimary ) );
      }

      // The remembered primary calendar id is passed as the third argument, so it ends up in the
      // response's googleEmail field.
      return new ListCalendarsResponse( result, null, primaryCalendarId );
    }
    catch( CalendarException e )
    {
      CalendarServerPlugin.LOG.warn( "Failed to list Google calendars", e );
      // The caller sees an empty calendar list plus the exception message instead of an error
      // status.
      return new ListCalendarsResponse( List.of(), e.getMessage(), null );
    }
  }

  @Override
  public String getMethodName()
  {
    return "calendar.google.listCalendars";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  // ---- Client creation ----

  /**
   * Creates a {@link GoogleCalendarClient} from either:
   * <ul>
   * <li>A refresh token string sent from the import wizard.</li>
   * <li>A calendar ID string, using the stored auth data of that calendar.</li>
   * </ul>
   */
  private static @Nonnull GoogleCalendarClient createClient( @Nonnull ListCalendarsRequest payload )
          throws CalendarException
  {
    // A non-empty refresh token takes precedence, so calendarId is ignored whenever both are sent.
    if( payload.refreshToken != null && !payload.refreshToken.isEmpty() )
    {
      // The client gets an empty email, the refresh token in both token positions, and a callback
      // that ignores its argument, so nothing is stored for this path.
      return new GoogleCalendarClient( "", payload.refreshToken, payload.refreshToken, o -> {} );
    }
    if( payload.calendarId != null && !payload.calendarId.isEmpty() )
    {
      GUID id = GUID.valueOf( payload.calendarId );
      CalendarManager cm = CalendarManager.getInstance();
      CalendarMeta meta = cm.getCalendar( id );
      // The calendar must exist and have an external source of type "GOOGLE"; otherwise the same
      // no-auth message as a missing token is used.
      if( meta == null || meta.getExternalSource() == null || !"GOOGLE".equals( meta.getExternalSource().getType() ) )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.no.auth" ) );
      }
      // Only callers with ADMIN permission on the stored calendar may use its credentials.
      if( cm.computePermission( meta ) != CalendarPermission.ADMIN )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.access.denied", payload.calendarId ) );
      }
      String encodedAuth = meta.getExternalSource().getAuthData();
      if( encodedAuth == null || encodedAuth.isEmpty() )
      {
        throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.no.auth" ) );
      }
      String googleEmail = "";
      String tokenValue;
      try
      {
        String decrypted = Encryption.decodePassword( encodedAuth );
        int separator = decrypted.indexOf( ':' );
        // The check requires a separator after at least one character, so ":xyz" keeps the empty
        // email and uses the whole string ":xyz" as the token.
        if( separator > 0 )
        {
          googleEmail = decrypted.substring( 0, separator );
          tokenValue = decrypted.substring( separator + 1 );
        }
        else
        {
          tokenValue = decrypted;
        }
      }
      catch( IOException e )
      {
        // If decoding fails, the stored encoded string itself is used as the token.
        tokenValue = encodedAuth;
      }
      // The lambda needs an effectively final copy because googleEmail is reassigned above.
      final String finalEmail = googleEmail;
      return new GoogleCalendarClient( googleEmail, tokenValue, encodedAuth, newToken -> {
        try
        {
          // New tokens are saved in the same "email:token" encoded form parsed above, or as the
          // bare token when no email was found, so later decoding splits them the same way.
          GoogleCalendarProvider.storeAuthData(
                                                                                 id,
                                                                                 finalEmail != null && !finalEmail.isEmpty()
                                                                                                                             ? Encryption.encodePassword(
                                                                                                                                                         finalEmail
                                                                                                                                                                         + ":"
                                                                                                                                                                         + newToken )
                                                                                                                             : Encryption.encodePassword( newToken ) );
        }
        catch( IOException ex )
        {
          // A storage failure is only logged and does not interrupt the client's work.
          CalendarServerPlugin.LOG.warn( ex );
        }
      } );
    }
    // Reached when neither a refresh token nor a calendar id was supplied.
    throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.no.auth" ) );
  }

  private static @Nullable Map<String, Object> loadColors( @Nonnull GoogleCalendarClient client )
  {
    try
    {
      // Any CalendarException is logged, and null is returned so the listing can continue.
      return client.getColors();
    }
    catch( CalendarException e )
    {
      CalendarServerPlugin.LOG.warn( e );
    }
    return null;
  }

  private static @Nullable String asNonEmptyString( @Nullable Object value )
  {
    return ( value instanceof String && !((String)value).isEmpty() ) ? (String)value : null;
  }

  // ---- DTOs ----

  /** Request payload for the list-calendars service method. */
  @JsonData
  public static class ListCalendarsRequest
  {
    private String refreshToken;

    private String calendarId;

    public @Nullable String getRefreshToken()
    {
      return refreshToken;
    }

    public void setRefreshToken( @Nullable String refreshToken )
    {
      this.refreshToken = refreshToken;
    }

    public @Nullable String getCalendarId()
    {
      return calendarId;
    }

    public void setCalendarId( @Nullable String calendarId )
    {
      this.calendarId = calendarId;
    }
  }

  /** Response payload containing the list of Google calendars. */
  @JsonData
  public static class ListCalendarsResponse
  {
    private List<CalendarEntry> calendars;
    private String error;
    /**
     * Set from the primary calendar's id in invoke, not from the stored account email.
     */
    private String googleEmail;

    public ListCalendarsResponse()
    {
    }

    public ListCalendarsResponse( @Nonnull List<CalendarEntry> calendars, @Nullable String error, @Nullable String googleEmail )
    {
      this.calendars = calendars;
      this.error = error;
      this.googleEmail = googleEmail;
    }

    public @Nonnull List<CalendarEntry> getCalendars()
    {
      return calendars;
    }

    public void setCalendars( @Nonnull List<CalendarEntry> calendars )
    {
      this.calendars = calendars;
    }

    public @Nullable String getError()
    {
      return error;
    }

    public void setError( @Nullable String error )
    {
      this.error = error;
    }

    public @Nullable String getGoogleEmail()
    {
      return googleEmail;
    }

    public void setGoogleEmail( @Nullable String googleEmail )
    {
      this.googleEmail = googleEmail;
    }
  }

  /** A single Google calendar entry. */
  @JsonData
  public static class CalendarEntry
  {
    private String id;

    private String name;

    private String color;

    /**
     * True unless the calendar's accessRole was "owner" or "writer".
     */
    private boolean readOnly;

    /**
     * True only when Google flagged the entry as primary with a Boolean value.
     */
    private boolean primary;

    public CalendarEntry()
    {
    }

    public CalendarEntry( @Nonnull String id, @Nullable String name, @Nullable String color, boolean readOnly, boolean primary )
    {
      this.id = id;
      this.name = name;
      this.color = color;
      this.readOnly = readOnly;
      this.primary = primary;
    }

    public @Nonnull String getId()
    {
      return id;
    }

    public void setId( @Nonnull String id )
    {
      this.id = id;
    }

    public @Nullable String getName()
    {
      return name;
    }

    public void setName( @Nullable String name )
    {
      this.name = name;
    }

    public @Nullable String getColor()
    {
      return color;
    }

    public void setColor( @Nullable String color )
    {
      this.color = color;
    }

    public boolean isReadOnly()
    {
      return readOnly;
    }

    public void setReadOnly( boolean readOnly )
    {
      this.readOnly = readOnly;
    }

    public boolean isPrimary()
    {
      return primary;
    }

    public void setPrimary( boolean primary )
    {
      this.primary = primary;
    }
  }
}
