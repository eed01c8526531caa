// Stand-in for the host: the start that loads the calendar plug-in, runs its lifecycle and serves it on localhost.
package com.inet.standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;
import com.inet.notification.NotificationManager;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Does the host's part for the calendar plug-in: creates it, calls its lifecycle with the stand-in
 * ServerPluginManager and serves what it registers on http://localhost:PORT for users signed in with HTTP Basic.
 */
public final class HostServer {

    /** The request attribute that holds the signed-in user. */
    static final String USER = "standin.user";

    /** Small routes below /standin/ that call the other registered extensions as the host would. */
    static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();

    private static final Json JSON = new Json();

    private static final ObjectMapper TREE = new ObjectMapper();

    /** A route below /standin/, called with the user bound. */
    @FunctionalInterface
    public interface Route {
        void handle( HttpServletRequest request, HttpServletResponse response ) throws IOException;
    }

    private HostServer() {
    }

    /**
     * Starts the host and waits until it is stopped.
     * @param args not used
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception {
        start( Integer.getInteger( "port", 8080 ) ).join();
    }

    /**
     * Loads the plug-in and starts serving it.
     * @param port the port on localhost, 0 for any free port
     * @return the running server
     * @throws Exception if the start fails
     */
    public static Server start( int port ) throws Exception {
        System.setProperty( "calendar.graph.url", GraphServer.start( port == 0 ? 0 : port + 1 ) );
        GoogleCalendarServer.start();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        CalendarServerPlugin plugin = new CalendarServerPlugin();
        spm.addLoadedPlugins( CalendarServerPlugin.class.getAnnotation( PluginInfo.class ).optionalDependencies().split( ";" ) );
        SystemPermissionChecker.setCurrentUserCheck( Users::hasPermission );
        HelpProviderContainer help = new HelpProviderContainer();
        plugin.registerHelp( help );
        plugin.init( spm );
        plugin.registerExtension( spm );
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) ) {
            listener.vetoFinished( null );
        }
        ROUTES.put( "notifications", ( request, response ) -> writeJson( response, NotificationManager.getInstance().getNotifications( user( request ) ) ) );
        ROUTES.put( "selectoptions", HostServer::selectOptions );
        StandinTaskPlanner.register();
        StandinMaintenance.register( help );

        Server server = new Server( new InetSocketAddress( "localhost", port ) );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.addFilter( Authentication.class, "/*", null );
        context.addServlet( new ServletHolder( new Services() ), "/service/*" );
        context.addServlet( new ServletHolder( new CombinedFiles() ), "/remotegui/*" );
        context.addServlet( new ServletHolder( new StandinRoutes() ), "/standin/*" );
        context.addServlet( new ServletHolder( new Sockets() ), "/ws" );
        context.addServlet( new ServletHolder( new ApiRouter() ), "/api/*" );
        for( PluginServlet servlet : spm.get( PluginServlet.class ) ) {
            context.addServlet( new ServletHolder( new HttpServlet() {
                @Override
                protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
                    servlet.service( request, response );
                }
            } ), servlet.getPathSpec() + "/*" );
        }
        JettyWebSocketServletContainerInitializer.configure( context, null );
        server.setHandler( context );
        server.start();
        return server;
    }

    /**
     * @param server a started server
     * @return the port it listens on
     */
    public static int port( Server server ) {
        return ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
    }

    static GUID user( HttpServletRequest request ) {
        return (GUID)request.getAttribute( USER );
    }

    static void writeJson( HttpServletResponse response, Object value ) throws IOException {
        response.setContentType( "application/json; charset=utf-8" );
        response.getOutputStream().write( JSON.toJson( value ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /** Answers a failure with its status and its message as plain text, dropping what was written so far. */
    static void writeError( HttpServletResponse response, int status, String message ) throws IOException {
        response.resetBuffer();
        response.setStatus( status );
        response.setContentType( "text/plain; charset=utf-8" );
        response.getWriter().write( String.valueOf( message ) );
    }

    /** The parameters of a raw query string, decoded; a name without a value maps to "". */
    static Map<String, String> query( String raw ) {
        Map<String, String> query = new HashMap<>();
        for( String pair : raw == null ? new String[0] : raw.split( "&" ) ) {
            int eq = pair.indexOf( '=' );
            query.put( URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), StandardCharsets.UTF_8 ),
                       eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
        }
        return query;
    }

    /** Whether an event of a replacement server, its "start" and "end" read by time, overlaps from..to; one without a start overlaps all. */
    static boolean overlaps( JsonNode event, Function<JsonNode, Instant> time, Instant from, Instant to ) {
        return !event.has( "start" ) || ( time.apply( event.get( "start" ) ).isBefore( to ) && time.apply( event.get( "end" ) ).isAfter( from ) );
    }

    static String body( HttpServletRequest request ) throws IOException {
        try( InputStream in = request.getInputStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    /** The type argument of a generic superclass such as ServiceMethod&lt;I, O&gt;, or Object. */
    static Type typeArgument( Class<?> type ) {
        for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
            if( c.getGenericSuperclass() instanceof ParameterizedType generic ) {
                return generic.getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }

    /** UISelectOptions by extension name: {"searchTerm", "chunkSize", "currentSize"} in, the options out. */
    private static void selectOptions( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        JsonNode query = TREE.readTree( body( request ) );
        for( UISelectOptions options : ServerPluginManager.getInstance().get( UISelectOptions.class ) ) {
            if( options.getExtensionName().equals( request.getPathInfo().substring( "/selectoptions/".length() ) ) ) {
                writeJson( response, options.getSelectValues( new SelectOptionsRequest( query.path( "searchTerm" ).asText( "" ),
                                                                                        query.path( "chunkSize" ).asInt( 20 ),
                                                                                        query.path( "currentSize" ).asInt() ) ) );
                return;
            }
        }
        response.sendError( 404 );
    }

    /** Signs the user in with HTTP Basic and binds user, locale and time zone to the request's thread. */
    public static class Authentication extends HttpFilter {

        @Override
        protected void doFilter( HttpServletRequest request, HttpServletResponse response, FilterChain chain ) throws IOException, ServletException {
            GUID user = null;
            String header = request.getHeader( "Authorization" );
            if( header != null && header.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
                String[] login = new String( Base64.getDecoder().decode( header.substring( 6 ).trim() ), StandardCharsets.UTF_8 ).split( ":", 2 );
                user = login.length == 2 ? Users.authenticate( login[0], login[1] ) : null;
            }
            if( user == null ) {
                response.setHeader( "WWW-Authenticate", "Basic realm=\"calendar\"" );
                response.sendError( 401 );
                return;
            }
            request.setAttribute( USER, user );
            String zone = request.getHeader( "X-Timezone" );
            ClientLocale.setThreadLocale( request.getLocale() );
            ClientTimezone.setTimeZone( zone == null ? null : TimeZone.getTimeZone( zone ) );
            try( UserAccountScope scope = UserAccountScope.create( user ) ) {
                chain.doFilter( request, response );
            } finally {
                ClientLocale.setThreadLocale( null );
                ClientTimezone.setTimeZone( null );
            }
        }
    }

    /** The registered ServiceMethods at /service/&lt;methodName&gt;. */
    private static class Services extends HttpServlet {

        @Override
        protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring( 1 );
            for( ServiceMethod method : ServerPluginManager.getInstance().get( ServiceMethod.class ) ) {
                if( method.getMethodName().equals( name ) ) {
                    try {
                        if( method.getMethodType() == 2 ) {
                            method.invoke( request, response, null );
                            return;
                        }
                        String body = body( request );
                        Object input = JSON.fromJson( body.isBlank() ? "{}" : body, typeArgument( method.getClass() ) );
                        writeJson( response, method.invoke( request, response, input ) );
                    } catch( Exception e ) {
                        // a message for the user is a bad request; any other failure is the server's
                        writeError( response, e instanceof ClientMessageException ? 400 : 500, e.getMessage() );
                    }
                    return;
                }
            }
            response.sendError( 404 );
        }
    }

    /** The registered CombinedFileDescriptions by name; the messages of a script become the global object "messages". */
    private static class CombinedFiles extends HttpServlet {

        @Override
        protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring( 1 );
            for( CombinedFileDescription description : ServerPluginManager.getInstance().get( CombinedFileDescription.class ) ) {
                if( description.getName().equals( name ) ) {
                    response.setContentType( description.getFile().getContentType() );
                    response.setCharacterEncoding( "utf-8" );
                    StringBuilder content = new StringBuilder();
                    Map<String, String> messages = new TreeMap<>();
                    for( I18nMessages bundle : description.getFile().getMessages() ) {
                        ResourceBundle resources = bundle.getBundle( request.getLocale() );
                        for( String key : Collections.list( resources.getKeys() ) ) {
                            messages.put( key, resources.getString( key ) );
                        }
                    }
                    if( !messages.isEmpty() ) {
                        content.append( "var messages = " ).append( JSON.toJson( messages ) ).append( ";\n" );
                    }
                    for( URL url : description.getFile().getResources() ) {
                        if( url != null ) {
                            try( InputStream in = url.openStream() ) {
                                content.append( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) ).append( '\n' );
                            }
                        }
                    }
                    response.getOutputStream().write( content.toString().getBytes( StandardCharsets.UTF_8 ) );
                    return;
                }
            }
            response.sendError( 404 );
        }
    }

    /** The small routes of the stand-in at /standin/&lt;name&gt;[/...]. */
    private static class StandinRoutes extends HttpServlet {

        @Override
        protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
            Route route = ROUTES.get( path.substring( 1 ).split( "/" )[0] );
            if( route == null ) {
                response.sendError( 404 );
                return;
            }
            try {
                route.handle( request, response );
            } catch( RuntimeException e ) {
                writeError( response, 400, e.getMessage() );
            }
        }
    }

    /** The web socket /ws: frames {"event": name, "data": {...}} in and out, handled as the signed-in user. */
    private static class Sockets extends JettyWebSocketServlet {

        @Override
        protected void configure( JettyWebSocketServletFactory factory ) {
            factory.setCreator( ( request, response ) -> new Socket( user( request.getHttpServletRequest() ), ClientTimezone.getTimeZone() ) );
        }
    }

    /** One open web socket (public: Jetty looks its methods up); frames run in the time zone of the upgrade request. */
    public static class Socket extends Session.Listener.AbstractAutoDemanding {

        private final GUID           user;

        private final TimeZone       zone;

        private WebsocketConnection connection;

        Socket( GUID user, TimeZone zone ) {
            this.user = user;
            this.zone = zone;
        }

        @Override
        public void onWebSocketOpen( Session session ) {
            super.onWebSocketOpen( session );
            connection = new WebsocketConnection( GUID.generateNew().toString(), user ) {
                @Override
                public void sendEvent( String eventName, Object data ) throws IOException {
                    if( !session.isOpen() ) {
                        throw new IOException( "The web socket is closed." );
                    }
                    session.sendText( JSON.toJson( Map.of( "event", eventName, "data", data ) ), Callback.NOOP );
                }
            };
            WebSocketEventHandler.getInstance().connectionOpened( connection );
        }

        @Override
        public void onWebSocketText( String text ) {
            ClientTimezone.setTimeZone( zone );
            try( UserAccountScope scope = UserAccountScope.create( user ) ) {
                JsonNode frame = TREE.readTree( text );
                String name = frame.path( "event" ).asText();
                for( WebSocketEvent<?> event : ServerPluginManager.getInstance().get( WebSocketEvent.class ) ) {
                    if( event.getEventName().equals( name ) ) {
                        event.handle( WebSocketEventHandler.getInstance(), connection,
                                      JSON.fromJson( TREE.writeValueAsString( frame.path( "data" ) ), typeArgument( event.getClass() ) ) );
                    }
                }
            } catch( Exception e ) {
                try {
                    connection.sendEvent( "error", Map.of( "message", String.valueOf( e.getMessage() ) ) );
                } catch( IOException closed ) {
                    WebSocketEventHandler.getInstance().connectionClosed( connection );
                }
            }
        }

        @Override
        public void onWebSocketClose( int statusCode, String reason ) {
            WebSocketEventHandler.getInstance().connectionClosed( connection );
        }
    }
}
