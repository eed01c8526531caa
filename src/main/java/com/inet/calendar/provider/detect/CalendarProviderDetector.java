package com.inet.calendar.provider.detect;

import com.inet.lib.util.Encryption;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FileSystemService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared logic for auto-detecting the authentication requirement and provider type
 * of an external calendar URL.
 *
 * <p><b>Detection is done via HTTP only</b> (CalDAV PROPFIND, content-type heuristics).
 * Google and Microsoft URLs are identified by simple string inspection.</p>
 */
public final class CalendarProviderDetector
{
  /**
   * Finds the {@link FileSystemService} responsible for the given URL.
   *
   * @param url the external calendar URL
   * @return the responsible file system service, or {@code null}
   */
  @Nullable
  public static FileSystemService findFileSystemService( @Nonnull String url )
  {
    List<FileSystemService> services = ServerPluginManager.getInstance().get( FileSystemService.class );
    for( FileSystemService fss : services )
    {
      if( fss.isResponsible( url ) )
      {
        return fss;
      }
    }
    return null;
  }

  /**
   * Result of an authentication detection attempt.
   *
   * @param requiresAuth whether the URL requires authentication
   * @param authScheme the detected auth scheme (e.g. "Basic", "Bearer", "OAuth2"), or {@code null}
   * @param message a human-readable description
   */
  public static record AuthRequirement(
                                        boolean requiresAuth,
                                        @Nullable String authScheme,
                                        @Nullable String message )
  {
    public boolean getRequiresAuth()
    {
      return requiresAuth;
    }

    public @Nullable String getAuthScheme()
    {
      return authScheme;
    }

    public @Nullable String getMessage()
    {
      return message;
    }
  }

  /**
   * Result of a provider detection attempt.
   *
   * @param type the detected provider type ("ICS", "CALDAV", "GOOGLE", "OUTLOOK", "UNKNOWN")
   * @param calName the calendar name, or {@code null}
   * @param calColor the calendar color, or {@code null}
   * @param message a human-readable description
   * @param readonly whether the calendar is read-only
   * @param googleCalendarId raw Google Calendar ID extracted from the URL, or {@code null}
   */
  public static record DetectedProvider(
                                         @Nonnull String type,
                                         @Nullable String calName,
                                         @Nullable String calColor,
                                         @Nullable String message,
                                         boolean readonly,
                                         @Nullable String googleCalendarId )
  {
    public @Nonnull String type()
    {
      return type;
    }

    public @Nullable String calendarId()
    {
      return googleCalendarId;
    }
  }

  /**
   * Detects whether the given URL requires authentication.
   *
   * @param url the external calendar URL
   * @return the auth requirement result
   */
  @Nonnull
  public static AuthRequirement detectAuthRequirement( @Nonnull String url )
  {
    if( isGoogleIcalUrl( url ) )
    {
      // Google iCal feed URLs don't require auth
      return new AuthRequirement( false, null, "No authentication required (Google iCalendar feed URL)" );
    }

    if( url.contains( "googleapis.com/calendar" ) || url.contains( "calendar.google.com" ) )
    {
      return new AuthRequirement( true, "OAuth2", "OAuth 2.0 (Google Account)" );
    }

    if( url.contains( "graph.microsoft.com" ) )
    {
      return new AuthRequirement( true, "OAuth2", "OAuth 2.0 (Microsoft Account)" );
    }

    if( findFileSystemService( url ) != null )
    {
      return new AuthRequirement( false, null, "No authentication required" );
    }

    HttpClient httpClient = createHttpClient();
    HttpRequest probeRequest = buildAnonymousGetRequest( url );

    try
    {
      HttpResponse<Void> response = httpClient.send( probeRequest, HttpResponse.BodyHandlers.discarding() );

      int status = response.statusCode();
      if( status == 200 )
      {
        Optional<String> contentType = response.headers().firstValue( "Content-Type" );
        if( contentType.isPresent() && contentType.get().contains( "text/calendar" ) )
        {
          return new AuthRequirement( false, null, "No authentication required (public calendar feed)" );
        }
        return new AuthRequirement( false, null, "No authentication required" );
      }
      if( status == 401 )
      {
        return authFromChallenge( response );
      }
      if( status == 403 )
      {
        return new AuthRequirement( true, null, "Access denied — authentication required" );
      }
      if( status == 404 )
      {
        return new AuthRequirement( false, null, "URL not found — check the address" );
      }
      return new AuthRequirement( true, null, "HTTP " + status + " — authentication may be required" );
    }
    catch( IOException | InterruptedException e )
    {
      return new AuthRequirement( true, null, "Connection failed: " + e.getMessage() );
    }
  }

  /**
   * Probes the given URL and returns the detected provider type.
   *
   * <p>Detection is done via HTTP only. Google and Microsoft URLs are
   * matched via simple string inspection.</p>
   *
   * @param url the external calendar URL
   * @param base64Auth the encoded Basic auth credentials, or {@code null}
   * @return the detected provider
   */
  @Nonnull
  public static DetectedProvider detectProvider( @Nonnull String url, @Nullable String base64Auth )
  {
    if( isGoogleIcalUrl( url ) )
    {
      return new DetectedProvider( "ICS", null, null, null, true, null );
    }

    if( url.contains( "googleapis.com/calendar" ) || url.contains( "calendar.google.com" ) )
    {
      String googleCalendarId = extractGoogleCalendarId( url );
      return new DetectedProvider( "GOOGLE", null, null, null, false, googleCalendarId );
    }

    if( url.contains( "graph.microsoft.com" ) )
    {
      return new DetectedProvider( "OUTLOOK", null, null, null, true, null );
    }

    if( findFileSystemService( url ) != null )
    {
      return new DetectedProvider( "ICS", null, null, null, true, null );
    }

    HttpClient httpClient = createHttpClient();

    DetectedProvider caldavResult = probeCalDav( httpClient, url, base64Auth );
    if( caldavResult != null )
    {
      return caldavResult;
    }

    DetectedProvider icsResult = probeIcsFeed( httpClient, url, base64Auth );
    if( icsResult != null )
    {
      return icsResult;
    }

    return new DetectedProvider( "UNKNOWN", null, null, null, true, null );
  }

  // ====================================================================
  // Internal detection helpers — HTTP only
  // ====================================================================

  private static @Nullable DetectedProvider probeCalDav( @Nonnull HttpClient httpClient,
                                                          @Nonnull String url,
                                                          @Nullable String base64Auth )
  {
    try
    {
      String propfindXml = """
          <?xml version="1.0" encoding="UTF-8"?>
          <D:propfind xmlns:D="DAV:">
            <D:prop>
              <D:displayname/>
              <D:resourcetype/>
            </D:prop>
          </D:propfind>""";

      HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                                                       .uri( URI.create( url ) )
                                                       .method( "PROPFIND", HttpRequest.BodyPublishers.ofString( propfindXml ) )
                                                       .header( "Content-Type", "application/xml; charset=UTF-8" )
                                                       .header( "Depth", "0" )
                                                       .header( "User-Agent", "i-net-software-calendar-client/1.0" )
                                                       .timeout( Duration.ofSeconds( 30 ) );

      applyAuth( requestBuilder, base64Auth );

      HttpResponse<Void> response = httpClient.send( requestBuilder.build(), HttpResponse.BodyHandlers.discarding() );

      int status = response.statusCode();
      Optional<String> ct = response.headers().firstValue( "Content-Type" );
      String contentType = ct.map( String::toLowerCase ).orElse( "" );

      if( status == 207 || ( status == 200 && contentType.contains( "xml" ) ) )
      {
        return new DetectedProvider( "CALDAV", null, null, null, false, null );
      }

      return null;
    }
    catch( IOException | InterruptedException e )
    {
      return null;
    }
  }

  private static @Nullable DetectedProvider probeIcsFeed( @Nonnull HttpClient httpClient,
                                                           @Nonnull String url,
                                                           @Nullable String base64Auth )
  {
    HttpRequest request = buildGetRequest( url, base64Auth );

    try
    {
      HttpResponse<Void> response = httpClient.send( request, HttpResponse.BodyHandlers.discarding() );

      Optional<String> ct = response.headers().firstValue( "Content-Type" );
      String contentType = ct.map( String::toLowerCase ).orElse( "" );

      if( contentType.contains( "text/calendar" ) || contentType.contains( "application/ics" ) )
      {
        return new DetectedProvider( "ICS", null, null, null, true, null );
      }

      if( response.headers().firstValue( "DAV" ).isPresent() )
      {
        return new DetectedProvider( "CALDAV", null, null, null, false, null );
      }

      Optional<String> allow = response.headers().firstValue( "Allow" );
      if( allow.isPresent() && ( allow.get().contains( "PROPFIND" ) || allow.get().contains( "REPORT" ) ) )
      {
        return new DetectedProvider( "CALDAV", null, null, null, false, null );
      }

      String path = URI.create( url ).getPath();
      if( path != null && path.toLowerCase().endsWith( ".ics" ) )
      {
        return new DetectedProvider( "ICS", null, null, null, true, null );
      }

      if( contentType.contains( "text/html" ) ||
          contentType.contains( "image/" ) ||
          contentType.contains( "application/json" ) )
      {
        return null;
      }

      if( response.statusCode() == 200 )
      {
        return new DetectedProvider( "ICS", null, null, null, true, null );
      }

      return null;
    }
    catch( IOException | InterruptedException e )
    {
      return null;
    }
  }

  // ====================================================================
  // HTTP request helpers
  // ====================================================================

  private static @Nonnull HttpClient createHttpClient()
  {
    return HttpClient.newBuilder()
                     .followRedirects( HttpClient.Redirect.NORMAL )
                     .connectTimeout( Duration.ofSeconds( 15 ) )
                     .build();
  }

  private static @Nonnull HttpRequest buildGetRequest( @Nonnull String url, @Nullable String base64Auth )
  {
    HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                                                     .uri( URI.create( url ) )
                                                     .GET()
                                                     .header( "User-Agent", "i-net-software-calendar-client/1.0" )
                                                     .header( "Depth", "0" )
                                                     .timeout( Duration.ofSeconds( 30 ) );
    applyAuth( requestBuilder, base64Auth );
    return requestBuilder.build();
  }

  private static @Nonnull HttpRequest buildAnonymousGetRequest( @Nonnull String url )
  {
    return buildGetRequest( url, null );
  }

  // ====================================================================
  // Auth challenge + auth header helpers
  // ====================================================================

  private static @Nonnull AuthRequirement authFromChallenge( @Nonnull HttpResponse<Void> response )
  {
    Optional<String> wwwAuth = response.headers().firstValue( "WWW-Authenticate" );
    if( wwwAuth.isEmpty() )
    {
      return new AuthRequirement( true, null, "Authentication required" );
    }

    String authHeaderValue = wwwAuth.get().toLowerCase();
    if( authHeaderValue.contains( "basic" ) )
    {
      String davHeader = response.headers().firstValue( "DAV" ).orElse( null );
      if( davHeader != null )
      {
        return new AuthRequirement( true, "Basic",
                                    "CalDAV server — username and password (Basic Auth)" );
      }
      return new AuthRequirement( true, "Basic", "Username and password (HTTP Basic Auth)" );
    }
    if( authHeaderValue.contains( "bearer" ) )
    {
      return new AuthRequirement( true, "Bearer", "OAuth 2.0 Bearer token" );
    }
    if( authHeaderValue.contains( "negotiate" ) || authHeaderValue.contains( "ntlm" ) )
    {
      return new AuthRequirement( true, "NTLM/Kerberos", "Windows integrated authentication" );
    }
    return new AuthRequirement( true, wwwAuth.get(),
                                "Authentication required (" + wwwAuth.get() + ")" );
  }

  private static void applyAuth( HttpRequest.Builder requestBuilder, @Nullable String base64Auth )
  {
    if( base64Auth == null || base64Auth.isEmpty() )
    {
      return;
    }
    String credentials;
    try
    {
      credentials = Encryption.decodePassword( base64Auth );
    }
    catch( IOException e )
    {
      return;
    }
    requestBuilder.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes() ) );
  }

  // ====================================================================
  // URL detection helpers — string-based (no API knowledge)
  // ====================================================================

  /**
   * Checks if the given URL is a Google iCal feed URL
   * ({@code https://calendar.google.com/calendar/ical/{calendarId}/basic.ics}).
   */
  static boolean isGoogleIcalUrl( @Nonnull String url )
  {
    try
    {
      URI uri = URI.create( url );
      String host = uri.getHost();
      if( host == null || !"calendar.google.com".equalsIgnoreCase( host ) )
      {
        return false;
      }
      String path = uri.getPath();
      return path != null && path.toLowerCase().startsWith( "/calendar/ical/" ) &&
             path.toLowerCase().endsWith( "/basic.ics" );
    }
    catch( IllegalArgumentException e )
    {
      return false;
    }
  }

  /**
   * Extracts the Google calendar ID from the {@code cid} query parameter.
   * The {@code cid} parameter contains the Base64-encoded calendar ID.
   *
   * @param url the Google Calendar embed URL
   * @return the decoded calendar ID, or {@code null} if not found
   */
  @Nullable
  static String extractGoogleCalendarId( @Nonnull String url )
  {
    try
    {
      URI uri = URI.create( url );
      String query = uri.getQuery();
      if( query == null )
      {
        return null;
      }
      for( String param : query.split( "&" ) )
      {
        if( param.startsWith( "cid=" ) )
        {
          String cid = param.substring( 4 );
          return decodeCalendarId( cid );
        }
      }
    }
    catch( Exception e )
    {
      // ignore, return null
    }
    return null;
  }

  /**
   * Decodes a Base64-encoded calendar ID to a UTF-8 string.
   * Handles both standard Base64 and URL-safe Base64 (with {@code -} and {@code _}).
   */
  private static @Nonnull String decodeCalendarId( @Nonnull String base64 )
  {
    // Convert URL-safe Base64 to standard Base64
    String standard = base64.replace( '-', '+' ).replace( '_', '/' );
    // Fix padding
    int remainder = standard.length() % 4;
    if( remainder != 0 )
    {
      standard += "====".substring( 0, 4 - remainder );
    }
    byte[] decoded = Base64.getDecoder().decode( standard );
    return new String( decoded, StandardCharsets.UTF_8 );
  }

}
