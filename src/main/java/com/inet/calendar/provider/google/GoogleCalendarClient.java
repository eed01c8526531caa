package com.inet.calendar.provider.google;

import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * HTTP client for the Google Calendar REST API (v3).
 * <p>
 * All requests are authenticated with an OAuth access token that is obtained for the refresh token
 * via the {@link OauthAccessTokenManager}.
 * </p>
 */
class GoogleCalendarClient {

  private static final String BASE_URL       = System.getProperty( "calendar.google.url", "https://www.googleapis.com/calendar/v3" );
  /**
   * 250 is the largest page size the calendarList endpoint accepts; more calendars arrive through
   * nextPageToken.
   */
  private static final String MAX_RESULTS_250 = "maxResults=250";

  private final HttpClient httpClient;
  private final String email;
  private final String refreshToken;
  private final Consumer<String> tokenCallback;
  private final String authData;

  /**
   * One parser instance is shared by every call of this client.
   */
  private Json json = new Json();

  /**
   * Creates a new GoogleCalendarClient.
   *
   * @param email         the Google account email, may be empty
   * @param refreshToken  the OAuth refresh token
   * @param authData      the provider-specific authentication data
   * @param tokenCallback the callback for persisting refreshed token data
   */
  GoogleCalendarClient( @Nonnull String email,
                        @Nonnull String refreshToken,
                        @Nonnull String authData,
                        @Nonnull Consumer<String> tokenCallback )
  {
    this.email = email;
    this.refreshToken = refreshToken;
    this.authData = authData;
    this.tokenCallback = tokenCallback;
    // Each request also has its own 60-second timeout, set in sendRequest. NORMAL follows
    // redirects but never from HTTPS to HTTP.
    this.httpClient = HttpClient.newBuilder()
        .connectTimeout( Duration.ofSeconds( 30 ) )
        .followRedirects( HttpClient.Redirect.NORMAL )
        .build();
  }

  /**
   * Lists all calendars in the user's calendar list.
   * <p>
   * Uses {@code GET /users/me/calendarList}. Handles pagination via {@code nextPageToken}.
   * </p>
   *
   * @return the list of calendar resource Maps
   * @throws CalendarException if the request fails
   */
  @Nonnull
  List<Map<String, Object>> listCalendars() throws CalendarException {
    try {
      List<Map<String, Object>> allItems = new ArrayList<>();
      String pageToken = null;

      // Each page is fetched and appended until the response has no non-empty nextPageToken, so
      // every calendar is held in memory at once.
      do {
        StringBuilder url = new StringBuilder( BASE_URL )
            .append( "/users/me/calendarList?" ).append( MAX_RESULTS_250 );
        if( pageToken != null && !pageToken.isEmpty() ) {
          url.append( "&pageToken=" ).append( encodeQueryValue( pageToken ) );
        }

        HttpResponse<InputStream> response = sendRequest( "GET", url.toString(), null );
        String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
        @SuppressWarnings( "unchecked" )
        Map<String, Object> result = json.fromJson( body, Map.class );

        @SuppressWarnings( "unchecked" )
        List<Map<String, Object>> items = (List<Map<String, Object>>)result.get( "items" );
        if( items != null ) {
          allItems.addAll( items );
        }
        // asNonEmptyString turns an empty token into null, so an empty nextPageToken ends the loop
        // rather than requesting the first page again.
        pageToken = asNonEmptyString( result.get( "nextPageToken" ) );
      } while( pageToken != null && !pageToken.isEmpty() );

      return allItems;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.listcalendars.failed" ), e );
    }
  }

  /**
   * Retrieves a calendar list entry by ID.
   * <p>
   * Uses {@code GET /users/me/calendarList/{calendarId}}.
   * </p>
   *
   * @param calendarId the calendar ID
   * @return the calendar list entry Map
   * @throws CalendarException if the request fails
   */
  @Nonnull
  Map<String, Object> getCalendarListEntry( @Nonnull String calendarId ) throws CalendarException {
    try {
      String url = BASE_URL + "/users/me/calendarList/" + encodePathSegment( calendarId );
      HttpResponse<InputStream> response = sendRequest( "GET", url, null );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      return result;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.getcalendar.failed", calendarId ), e );
    }
  }

  /**
   * Retrieves a calendar resource by ID.
   * <p>
   * Uses {@code GET /calendars/{calendarId}}.
   * </p>
   *
   * @param calendarId the calendar ID
   * @return the calendar resource Map
   * @throws CalendarException if the request fails
   */
  @Nonnull
  Map<String, Object> getCalendar( @Nonnull String calendarId ) throws CalendarException {
    try {
      String url = BASE_URL + "/calendars/" + encodePathSegment( calendarId );
      HttpResponse<InputStream> response = sendRequest( "GET", url, null );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      return result;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.getcalendar.failed", calendarId ), e );
    }
  }

  /**
   * Retrieves the global color definitions.
   * <p>
   * Uses {@code GET /colors}.
   * </p>
   *
   * @return the colors resource Map
   * @throws CalendarException if the request fails
   */
  @Nonnull
  Map<String, Object> getColors() throws CalendarException {
    try {
      String url = BASE_URL + "/colors";
      HttpResponse<InputStream> response = sendRequest( "GET", url, null );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      return result;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.getcalendar.failed", "colors" ), e );
    }
  }

  /**
   * Lists events for a calendar using an incremental sync via {@code syncToken} when available,
   * or a time-window query otherwise.
   * <p>
   * Uses {@code GET /calendars/{calendarId}/events} with {@code singleEvents=true}. Without a sync token
   * the events are restricted to a time window via {@code timeMin}/{@code timeMax}.
   * </p>
   *
   * @param calendarId   the calendar ID
   * @param timeMin      RFC 3339 lower bound for the time window, may be {@code null}
   * @param timeMax      RFC 3339 upper bound for the time window, may be {@code null}
   * @param syncToken    the sync token from a previous sync, {@code null} for a full sync
   * @param pageToken    page token for a continuation, {@code null} for the first page
   * @return the raw Google events response Map
   * @throws CalendarException if the request fails
   */
  @Nonnull
  Map<String, Object> listEvents( @Nonnull String calendarId,
                                  @Nullable String timeMin,
                                  @Nullable String timeMax,
                                  @Nullable String syncToken,
                                  @Nullable String pageToken ) throws CalendarException
  {
    try {
      StringBuilder url = new StringBuilder( BASE_URL )
          .append( "/calendars/" ).append( encodePathSegment( calendarId ) )
          .append( "/events?singleEvents=true&maxResults=2500" );
      // A sync token and timeMin/timeMax are mutually exclusive in the events API, so the window
      // is dropped whenever a token is given. showDeleted is added so that cancelled and deleted
      // events come back as changes.
      if( syncToken != null && !syncToken.isEmpty() ) {
        url.append( "&showDeleted=true&syncToken=" ).append( encodeQueryValue( syncToken ) );
      } else {
        if( timeMin != null && !timeMin.isEmpty() ) {
          url.append( "&timeMin=" ).append( encodeQueryValue( timeMin ) );
        }
        if( timeMax != null && !timeMax.isEmpty() ) {
          url.append( "&timeMax=" ).append( encodeQueryValue( timeMax ) );
        }
      }
      if( pageToken != null && !pageToken.isEmpty() ) {
        url.append( "&pageToken=" ).append( encodeQueryValue( pageToken ) );
      }

      HttpResponse<InputStream> response = sendRequest( "GET", url.toString(), null );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      return result;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.listevents.failed", calendarId ), e );
    }
  }

  /**
   * Lists events whose {@code iCalUID} matches the given value.
   * <p>
   * Uses {@code GET /calendars/{calendarId}/events?iCalUID=}. Paging is followed via {@code nextPageToken}.
   * </p>
   *
   * @param calendarId the calendar ID
   * @param iCalUid    the iCalendar UID to match, must not be {@code null}
   * @return the list of event Maps
   * @throws CalendarException if the request fails
   */
  @Nonnull
  List<Map<String, Object>> listEventsByICalUid( @Nonnull String calendarId,
                                                 @Nonnull String iCalUid ) throws CalendarException
  {
    try {
      List<Map<String, Object>> allItems = new ArrayList<>();
      String pageToken = null;

      do {
        StringBuilder url = new StringBuilder( BASE_URL )
            .append( "/calendars/" ).append( encodePathSegment( calendarId ) )
            .append( "/events?maxResults=2500&iCalUID=" ).append( encodeQueryValue( iCalUid ) );
        // pageToken is only ever null or non-empty here, because asNonEmptyString supplies it.
        if( pageToken != null ) {
          url.append( "&pageToken=" ).append( encodeQueryValue( pageToken ) );
        }
        HttpResponse<InputStream> response = sendRequest( "GET", url.toString(), null );
        String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
        @SuppressWarnings( "unchecked" )
        Map<String, Object> result = json.fromJson( body, Map.class );
        @SuppressWarnings( "unchecked" )
        List<Map<String, Object>> items = (List<Map<String, Object>>)result.get( "items" );
        if( items != null ) {
          allItems.addAll( items );
        }
        pageToken = asNonEmptyString( result.get( "nextPageToken" ) );
      } while( pageToken != null );

      return allItems;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.listevents.failed", calendarId ), e );
    }
  }

  /**
   * Lists one page of events in the given time window.
   * <p>
   * Returns the raw response without following further pages.
   * </p>
   *
   * @param calendarId the calendar ID
   * @param timeMin    the start date of the time window (RFC 3339), or {@code null} for no lower bound
   * @param timeMax    the end date of the time window (RFC 3339), or {@code null} for no upper bound
   * @param pageToken  the page token for continuation, or {@code null} to start at the first page
   * @return the raw Google events response Map
   * @throws CalendarException if the request fails
   */
  @Nonnull
  Map<String, Object> listEventsBetween( @Nonnull String calendarId,
                                         @Nonnull String timeMin,
                                         @Nonnull String timeMax,
                                         @Nullable String pageToken ) throws CalendarException
  {
    try {
      StringBuilder url = new StringBuilder( BASE_URL )
          .append( "/calendars/" ).append( encodePathSegment( calendarId ) )
          .append( "/events?maxResults=2500" );
      // The parameters are annotated non-null, but an empty or null bound still just leaves that
      // side of the window open.
      if( timeMin != null && !timeMin.isEmpty() ) {
        url.append( "&timeMin=" ).append( encodeQueryValue( timeMin ) );
      }
      if( timeMax != null && !timeMax.isEmpty() ) {
        url.append( "&timeMax=" ).append( encodeQueryValue( timeMax ) );
      }
      if( pageToken != null && !pageToken.isEmpty() ) {
        url.append( "&pageToken=" ).append( encodeQueryValue( pageToken ) );
      }

      HttpResponse<InputStream> response = sendRequest( "GET", url.toString(), null );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      return result;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.listevents.failed", calendarId ), e );
    }
  }

  /**
   * Returns the single instance of a recurring event for the given original start.
   * <p>
   * Uses {@code GET /calendars/{calendarId}/events/{eventId}/instances?showDeleted=true&originalStart=}.
   * </p>
   *
   * @param calendarId the calendar ID
   * @param eventId    the recurring event ID (master)
   * @param originalStart the value passed as {@code originalStart}
   * @return the first matching instance Map, or {@code null} if none was returned
   * @throws CalendarException if the request fails
   */
  @Nullable
  Map<String, Object> getEventInstance( @Nonnull String calendarId,
                                        @Nonnull String eventId,
                                        @Nonnull String originalStart ) throws CalendarException
  {
    try {
      String url = BASE_URL + "/calendars/" + encodePathSegment( calendarId )
          + "/events/" + encodePathSegment( eventId )
          + "/instances?showDeleted=true&originalStart=" + encodeQueryValue( originalStart );
      HttpResponse<InputStream> response = sendRequest( "GET", url, null );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      @SuppressWarnings( "unchecked" )
      List<Map<String, Object>> items = (List<Map<String, Object>>)result.get( "items" );
      // Only the first item is used. Both a missing and an empty items list give null.
      return items == null || items.isEmpty() ? null : items.get( 0 );
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.listevents.failed", calendarId ), e );
    }
  }

  /**
   * Retrieves a single event by ID.
   * <p>
   * Uses {@code GET /calendars/{calendarId}/events/{eventId}}.
   * </p>
   *
   * @param calendarId the calendar ID
   * @param eventId    the Google event ID
   * @return the raw event Map
   * @throws CalendarException if the request fails
   */
  @Nonnull
  Map<String, Object> getEvent( @Nonnull String calendarId, @Nonnull String eventId ) throws CalendarException {
    try {
      String url = BASE_URL + "/calendars/" + encodePathSegment( calendarId )
          + "/events/" + encodePathSegment( eventId );
      HttpResponse<InputStream> response = sendRequest( "GET", url, null );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      return result;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.listevents.failed", calendarId ), e );
    }
  }

  /**
   * Creates a new event in the specified calendar.
   *
   * @param calendarId the calendar ID
   * @param eventJson  the JSON-serialized event body
   * @return the created event Map as returned by the server
   * @throws CalendarException if the request fails
   */
  @Nonnull
  Map<String, Object> createEvent( @Nonnull String calendarId,
                                   @Nonnull String eventJson ) throws CalendarException
  {
    try {
      // supportsAttachments=true lets the server accept and return the attachments in the event
      // body.
      String url = BASE_URL + "/calendars/" + encodePathSegment( calendarId ) + "/events?supportsAttachments=true";
      HttpResponse<InputStream> response = sendRequest( "POST", url, eventJson );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      return result;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.createevent.failed" ), e );
    }
  }

  /**
   * Updates an existing event in the specified calendar.
   * <p>
   * Uses {@code PUT /calendars/{calendarId}/events/{eventId}}.
   * </p>
   *
   * @param calendarId the calendar ID
   * @param eventId    the Google event ID
   * @param eventJson  the JSON-serialized event body
   * @return the updated event Map as returned by the server
   * @throws CalendarException if the request fails
   */
  @Nonnull
  Map<String, Object> updateEvent( @Nonnull String calendarId,
                                   @Nonnull String eventId,
                                   @Nonnull String eventJson ) throws CalendarException
  {
    try {
      String url = BASE_URL + "/calendars/" + encodePathSegment( calendarId )
          + "/events/" + encodePathSegment( eventId ) + "?supportsAttachments=true";
      HttpResponse<InputStream> response = sendRequest( "PUT", url, eventJson );
      String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
      @SuppressWarnings( "unchecked" )
      Map<String, Object> result = json.fromJson( body, Map.class );
      return result;
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.updateevent.failed" ), e );
    }
  }

  /**
   * Deletes an event from the specified calendar.
   * <p>
   * Uses {@code DELETE /calendars/{calendarId}/events/{eventId}}.
   * </p>
   *
   * @param calendarId the calendar ID
   * @param eventId    the Google event ID
   * @throws CalendarException if the request fails
   */
  void deleteEvent( @Nonnull String calendarId, @Nonnull String eventId ) throws CalendarException {
    try {
      String url = BASE_URL + "/calendars/" + encodePathSegment( calendarId )
          + "/events/" + encodePathSegment( eventId );
      HttpResponse<InputStream> response = sendRequest( "DELETE", url, null );
      checkStatus( response, calendarId );
      // Closing the body releases the connection.
      response.body().close();
    } catch( GoogleApiException e ) {
      throw e;
    } catch( Exception e ) {
      throw new CalendarException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.deleteevent.failed" ), e );
    }
  }

  /**
   * Gets the authentication data for this client.
   *
   * @return the auth data string
   */
  @Nonnull
  String getAuthData() {
    // Returned as it was passed in; this client never reads it.
    return authData;
  }

  // ---- Private helpers ----

  /**
   * Sends an HTTP request with Bearer token authentication.
   */
  private @Nonnull HttpResponse<InputStream> sendRequest( @Nonnull String method,
                                                          @Nonnull String url,
                                                          @Nullable String body ) throws Exception
  {
    HttpRequest.Builder builder = HttpRequest.newBuilder()
        .uri( URI.create( url ) )
        .header( "User-Agent", "i-net-software-calendar-client/1.0" )
        .timeout( Duration.ofSeconds( 60 ) );

    // A token is fetched for every request. tokenCallback receives refreshed token data so it can
    // be persisted.
    String accessToken = OauthAccessTokenManager.getAccessToken( "google", refreshToken, tokenCallback );
    builder.header( "Authorization", "Bearer " + accessToken );

    // A request without a body still gets an explicit empty publisher, and it gets no Content-Type
    // header.
    if( body != null ) {
      builder.header( "Content-Type", "application/json; charset=UTF-8" );
      builder.method( method, HttpRequest.BodyPublishers.ofString( body ) );
    } else {
      builder.method( method, HttpRequest.BodyPublishers.noBody() );
    }

    // A malformed URL makes URI.create throw before this point; the public methods wrap that as a
    // CalendarException.
    HttpResponse<InputStream> response = httpClient.send( builder.build(), HttpResponse.BodyHandlers.ofInputStream() );
    // Any status of 400 or more throws before the caller reads the body, so the public methods
    // only ever parse success responses.
    checkStatus( response, url );
    return response;
  }

  /**
   * Checks the HTTP response status and throws an appropriate CalendarException on errors.
   */
  private void checkStatus( @Nonnull HttpResponse<InputStream> response, @Nonnull String url ) throws CalendarException {
    int statusCode = response.statusCode();
    // Statuses below 400 pass. Redirects have already been followed by the client.
    if( statusCode >= 400 ) {
      String errorMsg;
      switch( statusCode ) {
        case 401:
          errorMsg = CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.auth.failed" );
          break;
        case 403:
          errorMsg = CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.access.denied", url );
          break;
        case 404:
          errorMsg = CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.notfound", url );
          break;
        // All other error statuses, such as 410 or 500, share one message that includes the
        // numeric code.
        default:
          errorMsg = CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.google.server.error", statusCode, url );
          break;
      }

      // try to extract error details from JSON body
      try {
        String body = IOFunctions.readString( response.body(), StandardCharsets.UTF_8 );
        @SuppressWarnings( "unchecked" )
        Map<String, Object> errorBody = json.fromJson( body, Map.class );
        // Each level is type-checked, so a body without an error object, or one that is not JSON,
        // keeps the generic message.
        if( errorBody.get( "error" ) instanceof Map ) {
          @SuppressWarnings( "unchecked" )
          Map<String, Object> error = (Map<String, Object>)errorBody.get( "error" );
          if( error.get( "message" ) instanceof String ) {
            String message = (String)error.get( "message" );
            if( !message.isEmpty() ) {
              // For example, a 404 whose body is {"error":{"message":"X"}} gives the not-found
              // text followed by ": X".
              errorMsg = errorMsg + ": " + message;
            }
          }
        }
      } catch( Exception e ) {
        // ignore parse errors, use generic error message
      }

      // Thrown as a CalendarException subtype so the methods declared to throw CalendarException
      // can pass it on while keeping the status code.
      throw new GoogleApiException( statusCode, errorMsg );
    }
  }

  /**
   * Exception thrown when a Google Calendar API call fails with an HTTP error status.
   */
  static final class GoogleApiException extends CalendarException {
    /**
     * HTTP status of the failed response, always 400 or more, since only checkStatus creates this
     * exception.
     */
    private final int statusCode;

    GoogleApiException( int statusCode, @Nonnull String message ) {
      super( message );
      this.statusCode = statusCode;
    }

    int getStatusCode() {
      return statusCode;
    }
  }

  /**
   * Percent-encodes a path segment (e.g. a calendar or event id for use in a URL path).
   */
  private static @Nonnull String encodePathSegment( @Nonnull String value ) {
    StringBuilder sb = new StringBuilder( value.length() );
    // Each UTF-8 byte is one unit, so a non-ASCII character becomes its encoded bytes.
    for( byte b : value.getBytes( StandardCharsets.UTF_8 ) ) {
      char c = (char)( b & 0xff );
      // The characters kept as they are may stand literally in a URL path segment. The '@' in
      // email-like calendar IDs is kept, while '/' is encoded so that an ID stays one segment.
      if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' )
            || c == '-' || c == '_' || c == '.' || c == '~' || c == '@' || c == ':' || c == '!' || c == '$'
            || c == '\'' || c == '(' || c == ')' || c == '*' || c == '+' || c == ',' || c == ';' || c == '=' )
      {
        sb.append( c );
      } else {
        sb.append( '%' );
        // Hex digits are lowercase, for example '/' becomes "%2f".
        String hex = Integer.toHexString( c );
        // Characters below 0x10 would give one hex digit, so a zero is added. A tab gives "%09"
        // and a space gives "%20".
        if( hex.length() < 2 ) {
          sb.append( '0' );
        }
        sb.append( hex );
      }
    }
    return sb.toString();
  }

  /**
   * Percent-encodes a query parameter value (e.g. time bounds or page tokens), with spaces as {@code %20}.
   */
  private static @Nonnull String encodeQueryValue( @Nonnull String value ) {
    // URLEncoder writes a space as '+' and a literal '+' as "%2B", so only real spaces are
    // affected by the replacement. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
    return URLEncoder.encode( value, StandardCharsets.UTF_8 ).replace( "+", "%20" );
  }

  /**
   * Returns the string value, or {@code null} if it is absent or empty.
   */
  private static @Nullable String asNonEmptyString( @Nullable Object value ) {
    // A non-string value, such as a number, is treated as absent.
    if( value instanceof String && !( (String)value ).isEmpty() ) {
      return (String)value;
    }
    return null;
  }
}
