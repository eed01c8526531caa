package com.inet.standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.model.JobState;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.id.GUID;

/**
 * The start, run once per test JVM on a free port, and plain HTTP calls to it as a signed-in user.
 */
public final class TestHost {

    public static final ObjectMapper JSON = new ObjectMapper();

    private static Server server;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestHost() {
    }

    /**
     * @return the base URL of the running start, e.g. http://localhost:12345
     */
    public static synchronized String url() {
        try {
            if( server == null ) {
                server = HostServer.start( 0 );
            }
            return "http://localhost:" + HostServer.port( server );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Sends a request as a user of the stand-in's user list.
     * @param user the login (its password is the same word), or null for none
     * @param method the HTTP method
     * @param path the path below the base URL
     * @param body the body, or null
     * @param headers further header names and values
     * @return the response
     */
    public static HttpResponse<String> send( String user, String method, String path, String body, String... headers ) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( url() + path ) )
                .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
            if( headers.length > 0 ) {
                request.headers( headers );
            }
            if( user != null ) {
                request.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ":" + user ).getBytes( StandardCharsets.UTF_8 ) ) );
            }
            return CLIENT.send( request.build(), HttpResponse.BodyHandlers.ofString() );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Calls a ServiceMethod of type 1 at /service/&lt;name&gt; and expects success.
     * @param user the login
     * @param method the method name
     * @param request the request, written as JSON
     * @return the answer as JSON
     */
    public static JsonNode service( String user, String method, Object request ) {
        HttpResponse<String> response = serviceResponse( user, method, request );
        if( response.statusCode() != 200 ) {
            throw new AssertionError( method + " answered " + response.statusCode() + ": " + response.body() );
        }
        try {
            return JSON.readTree( response.body() );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Calls a ServiceMethod of type 1 at /service/&lt;name&gt;.
     * @param user the login
     * @param method the method name
     * @param request the request, written as JSON
     * @return the response
     */
    public static HttpResponse<String> serviceResponse( String user, String method, Object request ) {
        try {
            return send( user, "POST", "/service/" + method, JSON.writeValueAsString( request ) );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Waits for the end of an external calendar's sync, after calendar.sync when reset is not null (else the first after calendar.save).
     * @param calendarId the calendar
     * @param reset the reset flag of calendar.sync, or null to only wait
     * @return the state at the end
     */
    public static CalendarSyncService.SyncState awaitSync( String calendarId, Boolean reset ) throws InterruptedException {
        GUID id = GUID.valueOf( calendarId );
        CalendarSyncService.SyncState before = reset == null ? null : CalendarManager.getInstance().getSyncService().getState( id );
        if( reset != null ) {
            service( "admin", "calendar.sync", Map.of( "calendarId", calendarId, "reset", reset ) );
        }
        for( int i = 0; i < 600; i++ ) {
            CalendarSyncService.SyncState state = CalendarManager.getInstance().getSyncService().getState( id );
            if( state != before && ( state.getStatus() == JobState.OK || state.getStatus() == JobState.ERROR ) ) {
                return state;
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "No sync of " + calendarId );
    }

    /**
     * Creates a shared calendar as the user.
     * @param user the login
     * @param name the calendar's name
     * @param values further values of calendar.save
     * @return the new calendar's id
     */
    public static String createCalendar( String user, String name, Map<String, Object> values ) {
        Map<String, Object> all = new java.util.HashMap<>( values );
        all.put( "name", name );
        return service( user, "calendar.save", Map.of( "values", all ) ).path( "calendarId" ).asText();
    }

    /**
     * A share of calendar.save.
     * @param id the user's or group's id
     * @param type "user" or "group"
     * @param permission the permission's name
     * @return the share
     */
    public static Map<String, String> share( String id, String type, String permission ) {
        return Map.of( "id", id, "type", type, "permission", permission );
    }

    /**
     * Finds a calendar in the user's calendar.getsettings.
     * @param user the login
     * @param calendarId the calendar
     * @return the calendar's settings, or a missing node when the user does not see it
     */
    public static JsonNode calendarSettings( String user, String calendarId ) {
        for( JsonNode calendar : service( user, "calendar.getsettings", Map.of() ).path( "calendars" ) ) {
            if( calendar.path( "id" ).asText().equals( calendarId ) ) {
                return calendar;
            }
        }
        return JSON.missingNode();
    }

    /**
     * The events of one calendar that calendar.init sends to admin over the web socket.
     * @param calendarId the calendar
     * @param date the date of the view, yyyy-MM-dd
     * @param view the view: day, week, month or year
     * @return the calendar's events of the answer, in answer order
     */
    public static List<JsonNode> calendarEvents( String calendarId, String date, String view ) {
        List<JsonNode> events = new ArrayList<>();
        try( Socket socket = new Socket( "admin" ) ) {
            for( JsonNode event : socket.init( date, view ).path( "events" ) ) {
                if( event.path( "calendarId" ).asText().equals( calendarId ) ) {
                    events.add( event );
                }
            }
        }
        return events;
    }

    /** A web socket to /ws as a user, keeping the frames that come in. */
    public static class Socket implements WebSocket.Listener, AutoCloseable {

        private final BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();

        private final StringBuilder           text   = new StringBuilder();

        private final WebSocket               socket;

        public Socket( String user ) {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                               .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ":" + user ).getBytes( StandardCharsets.UTF_8 ) ) )
                               .buildAsync( URI.create( url().replace( "http", "ws" ) + "/ws" ), this ).join();
        }

        @Override
        public CompletionStage<?> onText( WebSocket webSocket, CharSequence data, boolean last ) {
            text.append( data );
            if( last ) {
                try {
                    frames.add( JSON.readTree( text.toString() ) );
                } catch( Exception e ) {
                    throw new IllegalStateException( e );
                }
                text.setLength( 0 );
            }
            webSocket.request( 1 );
            return null;
        }

        public void send( String event, Object data ) {
            try {
                socket.sendText( JSON.writeValueAsString( Map.of( "event", event, "data", data ) ), true ).join();
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
        }

        /** Sends calendar.init with a source and answers the data of calendar.events. */
        public JsonNode init( String date, String view ) {
            send( "calendar.init", Map.of( "date", date, "view", view, "source", "grid" ) );
            return next( "calendar.events" );
        }

        /** The data of the next frame of this event name; frames of other names are skipped. */
        public JsonNode next( String event ) {
            for( JsonNode frame = take(); ; frame = take() ) {
                if( frame.path( "event" ).asText().equals( event ) ) {
                    return frame.path( "data" );
                }
            }
        }

        /** The next calendar.event.* frame. */
        public JsonNode push() {
            for( JsonNode frame = take(); ; frame = take() ) {
                if( frame.path( "event" ).asText().startsWith( "calendar.event." ) ) {
                    return frame;
                }
            }
        }

        private JsonNode take() {
            try {
                JsonNode frame = frames.poll( 10, TimeUnit.SECONDS );
                if( frame == null ) {
                    throw new AssertionError( "no frame within 10 s" );
                }
                return frame;
            } catch( InterruptedException e ) {
                throw new IllegalStateException( e );
            }
        }

        @Override
        public void close() {
            socket.sendClose( WebSocket.NORMAL_CLOSURE, "" ).join();
        }
    }
}
