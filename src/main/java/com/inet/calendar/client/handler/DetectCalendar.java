/*
 * Resolves what kind of calendar a URL points to and, when a registered provider handles it, the
 * calendar's name, color and read-only flag. invoke first builds optional credentials, either by
 * encrypting the sent username and password or by reusing the stored credentials of an existing
 * calendar. It then runs probeUrl, whose ProbeResult decides whether to stop early with an error
 * response or go on to CalendarProviderDetector and ProviderRegistry. The sync service then
 * fetches the style for a temporary ExternalSourceConfig. isValidUrl applies the same URL rules as
 * the start of probeUrl and is shared with DetectAuth.
 */
package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.provider.detect.CalendarProviderDetector;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.net.ssl.SSLException;

/**
 * Server method that detects the calendar provider type for a given URL.
 * <p>
 * First probes the URL via HTTP GET to detect authentication requirements:
 * <ul>
 *   <li>HTTP 401 → returns an error message about the failed or unsupported authentication</li>
 *   <li>HTTP 400 and above except 403 → returns a server error message with the status code</li>
 *   <li>Connection error, SSL error or invalid URL → returns {@code errorMessage} with the cause</li>
 *   <li>Otherwise → proceeds with provider detection</li>
 * </ul>
 * <p>
 * On success, tries to resolve a calendar name and color by validating the configuration with the sync service.
 */
@JsonData
public class DetectCalendar extends ServiceMethod<DetectCalendar.DetectCalendarRequest, DetectCalendar.DetectCalendarResponse> {

    /**
     * A password consisting of a single newline means the user left the password field untouched;
     * it triggers reuse of stored credentials instead of being encrypted.
     */
    private static final String  UNCHANGED_PASSWORD = "\n";

    /**
     * statusCode is the final HTTP status, or -1 when no response was obtained. basicAuth is set
     * only for a 401 that offered a Basic challenge, and errorMessage holds a ready-to-show text
     * or null.
     */
    private record ProbeResult( int statusCode, boolean basicAuth, String errorMessage ) {}

    @JsonData
    public static class DetectCalendarRequest {

        private String  url;
        private @Nullable String username;
        private @Nullable String password;
        /**
         * GUID of the calendar being edited; it is only used to look up stored credentials when
         * the password is the unchanged marker.
         */
        private @Nullable String calendarId;

        public String getUrl() {
            return url;
        }

        public void setUrl( String url ) {
            this.url = url;
        }

        public @Nullable String getUsername() {
            return username;
        }

        public void setUsername( @Nullable String username ) {
            this.username = username;
        }

        public @Nullable String getPassword() {
            return password;
        }

        public void setPassword( @Nullable String password ) {
            this.password = password;
        }

        public @Nullable String getCalendarId() {
            return calendarId;
        }

        public void setCalendarId( @Nullable String calendarId ) {
            this.calendarId = calendarId;
        }
    }

    @JsonData
    public static class DetectCalendarResponse {

        /**
         * Null in every early error response; otherwise it holds the detected type, even when no
         * provider is registered for it.
         */
        private String          type;

        private String          typeDisplayName;

        private boolean         supported;

        private @Nullable String displayName;

        private @Nullable String color;

        /**
         * Stays true unless the style fetch succeeds, so error responses and unresolved calendars
         * are reported as read-only.
         */
        private boolean         readOnly;

        /**
         * Set for probe failures, unregistered types and failed style fetches; a response can be
         * supported and still carry an error.
         */
        private @Nullable String errorMessage;

        public DetectCalendarResponse() {
        }

        public DetectCalendarResponse( String type, String typeDisplayName, boolean supported,
                                       String displayName, String color, boolean readOnly, String errorMessage ) {
            this.type = type;
            this.typeDisplayName = typeDisplayName;
            this.supported = supported;
            this.displayName = displayName;
            this.color = color;
            this.readOnly = readOnly;
            this.errorMessage = errorMessage;
        }

        public String getType() {
            return type;
        }

        public void setType( String type ) {
            this.type = type;
        }

        public String getTypeDisplayName() {
            return typeDisplayName;
        }

        public void setTypeDisplayName( String typeDisplayName ) {
            this.typeDisplayName = typeDisplayName;
        }

        public boolean isSupported() {
            return supported;
        }

        public void setSupported( boolean supported ) {
            this.supported = supported;
        }

        public @Nullable String getDisplayName() {
            return displayName;
        }

        public void setDisplayName( @Nullable String displayName ) {
            this.displayName = displayName;
        }

        public @Nullable String getColor() {
            return color;
        }

        public void setColor( @Nullable String color ) {
            this.color = color;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public void setReadOnly( boolean readOnly ) {
            this.readOnly = readOnly;
        }

        public @Nullable String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage( @Nullable String errorMessage ) {
            this.errorMessage = errorMessage;
        }
    }


    @Override
    @SuppressFBWarnings( value = "HARD_CODE_PASSWORD", justification = "\"\\n\" is a sentinel value for unchanged password, not a real password" )
    public @Nonnull DetectCalendarResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, DetectCalendarRequest payload )
            throws IOException {
        String url = payload.url;
        String username = payload.username;
        String password = payload.password;
        String calendarId = payload.calendarId;

        // Determine auth data: either encrypt from username/password, or resolve from stored calendar
        String authData = null;
        // Credentials are built only when a non-empty username and a non-null password are sent.
        // Otherwise authData stays null and the probe sends no Authorization header.
        if( username != null && !username.isEmpty() && password != null ) {
            // Without a calendarId the marker is not honoured and falls to the else branch, where
            // trimming turns it into an empty password.
            if( UNCHANGED_PASSWORD.equals( password ) && calendarId != null && !calendarId.isEmpty() ) {
                // Password field was not changed by the user — reuse auth data from existing calendar
                CalendarManager manager = CalendarManager.getInstance();
                CalendarMeta existing = manager.getCalendar( GUID.valueOf( calendarId ) );
                // An unknown calendar id neither throws nor supplies credentials, so authData
                // stays null. An existing calendar hands out its stored credentials only to an
                // ADMIN caller.
                if( existing != null && manager.computePermission( existing ) != CalendarPermission.ADMIN ) {
                    throw new ClientMessageException( CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.nopermission" ) );
                }
                if( existing != null && existing.getExternalSource() != null && existing.getExternalSource().getAuthData() != null ) {
                    authData = existing.getExternalSource().getAuthData();
                }
            } else {
                try {
                    // Both parts are trimmed before joining, so a username " user " and a password
                    // "pw " become "user:pw". probeUrl later decodes this same string for the
                    // Basic header.
                    authData = Encryption.encodePassword( username.trim() + ":" + password.trim() );
                } catch( IOException e ) {
                    throw new ClientMessageException( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.encrypt.credentials" ) );
                }
            }
        }

        // Pre-check: probe the URL to detect auth requirements and connectivity issues
        ProbeResult probe = probeUrl( url, authData );

        // A Bearer error text from the probe takes precedence. Otherwise the message depends on
        // whether the server offered Basic authentication.
        if( probe.statusCode == HttpServletResponse.SC_UNAUTHORIZED ) {
            // Wrong or missing credentials
            String error = probe.errorMessage != null ? probe.errorMessage
                    : CalendarServerPlugin.MSG.getMsg( probe.basicAuth
                    ? "calendar.settings.error.authfailed"
                    : "calendar.settings.error.authnobasic" );
            return new DetectCalendarResponse( null, null, false, null, null, true, error );
        }

        // 403 is let through so that detection can still run. Any other status of 400 or more ends
        // here; for example, 404 yields the server-error message with "404" filled in.
        if( probe.statusCode >= 400 && probe.statusCode != HttpServletResponse.SC_FORBIDDEN ) {
            // Server error (404, 500, etc.)
            return new DetectCalendarResponse( null, null, false, null, null, true,
                    CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.servererror", String.valueOf( probe.statusCode ) ) );
        }

        // A negative status means no response was obtained. If no message came with it, detection
        // still runs.
        if( probe.statusCode < 0 && probe.errorMessage != null ) {
            // Connection error, SSL error, or invalid URL — the probe already classified the cause
            return new DetectCalendarResponse( null, null, false, null, null, true, probe.errorMessage );
        }


        // Auto-detect provider
        CalendarProviderDetector.DetectedProvider detected = CalendarProviderDetector.detectProvider( url, authData );
        String type = detected.type();
        CalendarProvider provider = ProviderRegistry.getInstance().getProvider( type );
        // Falls back to the raw type string when the registry has no provider for it.
        String typeDisplayName = provider != null ? provider.getDisplayName() : type;

        boolean supported = false;
        String displayName = null;
        String color = null;
        boolean readOnly = true;
        String errorMessage = null;

        provider = ProviderRegistry.getInstance().getProvider( type );
        if( provider != null ) {
            supported = true;
            // When the detector did not extract a calendar id, the full URL serves as the
            // provider's calendar id.
            String providerCalendarId = detected.calendarId() != null ? detected.calendarId() : url;
            // The config gets a fresh GUID and is used here only to fetch the style; this method
            // does not save it.
            ExternalSourceConfig config = new ExternalSourceConfig(
                    GUID.generateNew(), type, providerCalendarId, authData, 600L );

            // Only CalendarException and IllegalStateException are turned into an error message
            // here, and supported remains true in that case. Any other exception leaves invoke.
            try {
                CalendarStyle style = CalendarManager.getInstance().getSyncService().fetchCalendarStyle( config );
                displayName = style.getName();
                color = style.getColorWithoutAlpha();
                // Only a successful fetch replaces the read-only default with the provider's own
                // flag.
                readOnly = style.isReadOnly();
            } catch( CalendarException | IllegalStateException e ) {
                // Validation failed — provider detected but name/color couldn't be resolved
                errorMessage = e.getMessage();
                CalendarServerPlugin.LOG.info( "validateConfig failed during detectCalendar: "+ e.getMessage() );
            }
        } else {
            // No provider exists for the detected type, so supported stays false and a generic
            // no-calendar message is returned alongside the type.
            errorMessage = CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.nocalendar" );
        }

        return new DetectCalendarResponse( type, typeDisplayName, supported, displayName, color, readOnly, errorMessage );
    }


    /**
     * Probes a URL via HTTP GET to detect auth requirements. URLs with a scheme other than http or https
     * are not probed and are reported with status 200.
     * If an {@code authData} (encrypted "user:pass") is provided, it is sent as a Basic
     * {@code Authorization} header via a standard client. Auth-specific errors (401) and
     * connectivity errors (timeout, SSL, unreachable) are classified and returned in the result.
     * <p>
     * Never throws — network errors are classified and returned in the result's {@code errorMessage}.
     */
    private static @Nonnull ProbeResult probeUrl( @Nonnull String urlStr, @Nullable String authData ) {
        try {
            // URI.create throws IllegalArgumentException for malformed syntax, which the catch
            // below maps to the invalid-URL result.
            URI uri = URI.create( urlStr );
            String scheme = uri.getScheme();
            // A URL without a scheme, such as "example.com/cal", is invalid.
            if( scheme == null || scheme.isEmpty() ) {
                return invalidUrlStatus();
            }
            if( ("http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme )) && uri.getHost() == null ) {
                return invalidUrlStatus();
            }
            // Other schemes, such as "webcal", are not fetched; a 200 result lets invoke go
            // straight on to provider detection.
            if( scheme != null && !"http".equalsIgnoreCase( scheme ) && !"https".equalsIgnoreCase( scheme ) ) {
                return new ProbeResult( HttpServletResponse.SC_OK, false, null );
            }

            // With Redirect.NORMAL the client follows redirects except from https to http, so
            // statusCode is that of the last response. Connect and request timeouts end in the
            // generic catch.
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects( HttpClient.Redirect.NORMAL )
                    .connectTimeout( Duration.ofSeconds( 15 ) )
                    .build();

            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri( uri )
                    .GET()
                    .timeout( Duration.ofSeconds( 30 ) );

            if( authData != null ) {
                String decoded = Encryption.decodePassword( authData );
                // The decoded "user:pass" text is Base64-encoded using the platform default
                // charset, which is what String.getBytes() without arguments uses.
                String basic = Base64.getEncoder().encodeToString( decoded.getBytes() );
                requestBuilder.header( "Authorization", "Basic " + basic );
            }

            // The body is discarded; only the status and the WWW-Authenticate headers are read.
            HttpResponse<Void> response = client.send( requestBuilder.build(),
                    HttpResponse.BodyHandlers.discarding());
            int statusCode = response.statusCode();
            boolean basicAuth = false;
            String errorMessage = null;

            if( statusCode == HttpServletResponse.SC_UNAUTHORIZED ) {
                // Every challenge header is checked. A Basic one sets basicAuth, and a Bearer one
                // yields its error_description parameter or, lacking that, its error parameter. A
                // later Bearer header overwrites an earlier one's text.
                for( String value : response.headers().allValues( "WWW-Authenticate" ) ) {
                    if( value == null ) {
                        continue;
                    }
                    // This is a case-insensitive prefix test, so "basic realm=x" and "Basic
                    // realm=x" both match.
                    if( value.regionMatches( true, 0, "Basic", 0, 5 ) ) {
                        basicAuth = true;
                    } else if( value.regionMatches( true, 0, "Bearer", 0, 6 ) ) {
                        // substring(6) drops the scheme name and passes only the parameter list to
                        // the parser.
                        Map<String, String> params = StringFunctions.parseHttpHeader( value.substring( 6 ) );
                        errorMessage = params.getOrDefault( "error_description", params.get( "error" ) );
                    }
                }
            }

            return new ProbeResult( statusCode, basicAuth, errorMessage );
        } catch( SSLException e ) {
            // SSL handshake failures get their own message and a -1 status.
            return new ProbeResult( -1, false, CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.ssl" ) );
        } catch( IllegalArgumentException e ) {
            return invalidUrlStatus();
        } catch( Throwable e ) {
            // Any other failure, such as a refused connection, a timeout or an interruption,
            // becomes -1 with a user-facing text built from the exception.
            Throwable current = e;
            // Descends only through ConnectException links that have no message, stopping at the
            // first one with a message or at a non-ConnectException. This way the text comes from
            // a cause that can describe the failure.
            while( current.getMessage() == null && current.getCause() != null && current instanceof ConnectException ) {
                current = current.getCause();
            }
            return new ProbeResult( -1, false, StringFunctions.getUserFriendlyErrorMessage( current ) );
        }
    }

    /**
     * -1 marks that no request was sent; invoke returns this message just as it does for a
     * connection error.
     */
    private static @Nonnull ProbeResult invalidUrlStatus() {
        return new ProbeResult( -1, false, CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.urlinvalid" ) );
    }

    /**
     * Applies the same rules as the start of probeUrl without any network access. It returns false
     * for null and for syntax errors, and true for any non-http scheme.
     */
    static boolean isValidUrl( @Nullable String urlStr ) {
        if( urlStr == null ) {
            return false;
        }
        try {
            URI uri = URI.create( urlStr );
            String scheme = uri.getScheme();
            if( scheme == null || scheme.isEmpty() ) {
                return false;
            }
            if( "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme ) ) {
                return uri.getHost() != null;
            }
            return true;
        } catch( IllegalArgumentException e ) {
            return false;
        }
    }

    @Override
    public String getMethodName() {
        return "calendar.detectCalendar";
    }


    @Override
    public short getMethodType() {
        return 1;
    }

}
