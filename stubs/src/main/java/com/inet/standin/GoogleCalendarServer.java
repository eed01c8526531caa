// Replaces an outside server: the Google Calendar API v3 (the endpoints GoogleCalendarClient calls), in memory on localhost.
package com.inet.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

/**
 * An in-memory Google Calendar API v3 for one account holding two calendars: calendar list, calendars, colors and
 * events (list with time window, iCalUID, sync token and paging; instances; get, insert, update, delete).
 * Requests need the bearer token that {@link SignIn} hands out for {@link #REFRESH_TOKEN}.
 * POST {calendar.google.url}/standin/expireSyncTokens makes every sync token handed out so far expire (410), as Google may do at any time.
 */
public final class GoogleCalendarServer {

    /** The refresh token of the account. */
    public static final String  REFRESH_TOKEN   = "google-refresh-token";

    /** The account, also the id of its primary calendar. */
    public static final String  ACCOUNT         = "jane.doe@example.com";

    private static final String CALENDAR_COLORS = "#ac725e #d06b64 #f83a22 #fa573c #ff7537 #ffad46 #42d692 #16a765 #7bd148 #b3dc6c #fbe983 #fad165 "
        + "#92e1c0 #9fe1e7 #9fc6e7 #4986e7 #9a9cff #b99aff #c2c2c2 #cabdbf #cca6ac #f691b2 #cd74e6 #a47ae2";

    private static final String EVENT_COLORS    = "#a4bdfc #7ae7bf #dbadff #ff887c #fbd75b #ffb878 #46d6db #e1e1e1 #5484ed #51b749 #dc2127";

    private static final DateTimeFormatter UTC_ID = DateTimeFormatter.ofPattern( "yyyyMMdd'T'HHmmss'Z'" ).withZone( ZoneOffset.UTC );

    private static final ObjectMapper JSON = new ObjectMapper();

    /** A stored event and the change count at its last change. */
    private record Entry( ObjectNode event, long version ) {
    }

    /** An answer with an error status. */
    private static final class Failure extends RuntimeException {
        private final int status;

        Failure( int status, String message ) {
            super( message );
            this.status = status;
        }
    }

    private final Map<String, ObjectNode>         calendars     = new LinkedHashMap<>();

    private final Map<String, Map<String, Entry>> events        = new HashMap<>();

    /** Counts the changes; it starts from the clock so that the sync tokens of an earlier run have expired. */
    private long                                  version       = System.currentTimeMillis() * 1000;

    private long                                  expiredBefore = version;

    private GoogleCalendarServer() {
    }

    /**
     * Starts the replacement on a free localhost port, seeded with the account, and points calendar.google.url at it.
     * @throws IOException if the port cannot be opened
     */
    public static void start() throws IOException {
        GoogleCalendarServer google = new GoogleCalendarServer();
        google.seed();
        SignIn.addAccount( "google", REFRESH_TOKEN, ACCOUNT, "ya29." + UUID.randomUUID() );
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        server.createContext( "/", google::handle );
        server.start();
        System.setProperty( "calendar.google.url", "http://localhost:" + server.getAddress().getPort() + "/calendar/v3" );
        System.out.println( "Google Calendar API replacement: " + System.getProperty( "calendar.google.url" ) );
    }

    private void seed() {
        addCalendar( ACCOUNT, "Jane Doe", "14", "owner" );
        addCalendar( "jürgen.weiß@example.com", "Jürgen Weiß", "7", "reader" );
        ObjectNode series = insert( ACCOUNT, event( "Weekly team meeting", "2026-01-05T09:00:00Z", "2026-01-05T09:30:00Z" ) );
        series.putArray( "recurrence" ).add( "RRULE:FREQ=WEEKLY;BYDAY=MO" );
        update( ACCOUNT, series.get( "id" ).asText() + "_20260119T090000Z",
                event( "Weekly team meeting (moved)", "2026-01-19T10:00:00Z", "2026-01-19T10:30:00Z" ) );
        insert( ACCOUNT, event( "Dentist", "2026-01-14T08:30:00Z", "2026-01-14T09:15:00Z" ) ).put( "colorId", "11" );
        insert( ACCOUNT, event( "Company party", "2026-01-23", "2026-01-24" ) );
        insert( "jürgen.weiß@example.com", event( "Vacation", "2026-01-26", "2026-01-31" ) );
    }

    private void addCalendar( String id, String summary, String colorId, String accessRole ) {
        ObjectNode entry = JSON.createObjectNode().put( "kind", "calendar#calendarListEntry" ).put( "id", id ).put( "summary", summary )
            .put( "timeZone", "Europe/Berlin" ).put( "colorId", colorId ).put( "backgroundColor", CALENDAR_COLORS.split( " " )[Integer.parseInt( colorId ) - 1] )
            .put( "foregroundColor", "#000000" ).put( "accessRole", accessRole );
        if( id.equals( ACCOUNT ) ) {
            entry.put( "primary", true );
        }
        calendars.put( id, entry );
        events.put( id, new LinkedHashMap<>() );
    }

    private static ObjectNode event( String summary, String start, String end ) {
        ObjectNode event = JSON.createObjectNode().put( "summary", summary );
        String field = start.length() == 10 ? "date" : "dateTime";
        event.putObject( "start" ).put( field, start ).put( "timeZone", "Europe/Berlin" );
        event.putObject( "end" ).put( field, end ).put( "timeZone", "Europe/Berlin" );
        return event;
    }

    private void handle( HttpExchange exchange ) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            try {
                if( SignIn.account( "google", exchange.getRequestHeaders().getFirst( "Authorization" ) ) == null ) {
                    throw new Failure( 401, "Request had invalid authentication credentials." );
                }
                Map<String, String> query = HostServer.query( exchange.getRequestURI().getRawQuery() );
                List<String> path = new ArrayList<>();
                for( String segment : exchange.getRequestURI().getRawPath().split( "/" ) ) {
                    path.add( URLDecoder.decode( segment.replace( "+", "%2B" ), StandardCharsets.UTF_8 ) );
                }
                JsonNode body;
                try( InputStream in = exchange.getRequestBody() ) {
                    byte[] bytes = in.readAllBytes();
                    body = bytes.length == 0 ? null : JSON.readTree( bytes );
                }
                synchronized( this ) {
                    answer = route( exchange.getRequestMethod() + " " + String.join( "/", path ), path, query, body );
                }
            } catch( RuntimeException e ) {
                status = e instanceof Failure failure ? failure.status : 400;
                // The error object holds only code and message, while Google's error body also
                // carries an errors array with details of each error.
                answer = JSON.createObjectNode().set( "error", JSON.createObjectNode().put( "code", status ).put( "message", String.valueOf( e.getMessage() ) ) );
            }
            if( answer == null ) {
                exchange.sendResponseHeaders( 204, -1 );
                return;
            }
            byte[] bytes = JSON.writeValueAsBytes( answer );
            exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
            exchange.sendResponseHeaders( status, bytes.length );
            try( OutputStream out = exchange.getResponseBody() ) {
                out.write( bytes );
            }
        } finally {
            exchange.close();
        }
    }

    private JsonNode route( String request, List<String> path, Map<String, String> query, JsonNode body ) {
        if( request.equals( "POST /calendar/v3/standin/expireSyncTokens" ) ) {
            expiredBefore = version + 1;
            return null;
        }
        if( !request.contains( " /calendar/v3/" ) ) {
            throw new Failure( 404, "Not Found" );
        }
        List<String> p = path.subList( 3, path.size() );
        String method = request.substring( 0, request.indexOf( ' ' ) );
        if( p.equals( List.of( "colors" ) ) ) {
            return colors();
        }
        if( p.size() >= 3 && p.subList( 0, 3 ).equals( List.of( "users", "me", "calendarList" ) ) ) {
            // Calendar list pages here use the events defaults (250 per page, at most 2500) and
            // never give a nextSyncToken, and a single entry is answered for any HTTP method,
            // whereas Google's calendarList.list defaults to 100 entries, caps at 250 and ends
            // with a nextSyncToken.
            return p.size() == 3 ? page( new ArrayList<>( calendars.values() ), query, "calendar#calendarList", false ) : calendar( p.get( 3 ) );
        }
        if( p.isEmpty() || !p.get( 0 ).equals( "calendars" ) || p.size() < 2 ) {
            throw new Failure( 404, "Not Found" );
        }
        String calendarId = p.get( 1 );
        ObjectNode calendar = calendar( calendarId );
        // Any HTTP method on a calendar answers its metadata in this stub, so an update or delete
        // of a calendar changes nothing, unlike Google, which supports calendars.update and
        // calendars.delete.
        if( p.size() == 2 ) {
            return JSON.createObjectNode().put( "kind", "calendar#calendar" ).put( "id", calendarId ).put( "summary", calendar.get( "summary" ).asText() )
                .put( "timeZone", calendar.get( "timeZone" ).asText() );
        }
        if( !method.equals( "GET" ) && !calendar.get( "accessRole" ).asText().matches( "owner|writer" ) ) {
            throw new Failure( 403, "Forbidden" );
        }
        if( p.size() == 3 ) {
            return method.equals( "POST" ) ? insert( calendarId, (ObjectNode)body ) : list( calendarId, query );
        }
        String eventId = p.get( 3 );
        if( p.size() > 4 && !p.subList( 4, p.size() ).equals( List.of( "instances" ) ) ) {
            throw new Failure( 404, "Not Found" );
        }
        if( p.size() == 5 ) {
            Entry master = find( calendarId, eventId );
            Instant original = query.containsKey( "originalStart" ) ? instant( query.get( "originalStart" ) ) : null;
            List<JsonNode> instances = new ArrayList<>();
            // The instances listing here ignores timeMin, timeMax and showDeleted, which Google's
            // events.instances honours; only originalStart narrows the result, so cancelled
            // exceptions are listed even without showDeleted.
            for( Entry instance : expand( calendarId, master, Instant.MAX ) ) {
                if( original == null || original.equals( instant( instance.event.get( "originalStartTime" ) ) ) ) {
                    instances.add( instance.event );
                }
            }
            return page( instances, query, "calendar#events", false );
        }
        switch( method ) {
            case "GET":
                return find( calendarId, eventId ).event;
            case "PUT":
                return update( calendarId, eventId, (ObjectNode)body );
            case "DELETE":
                ObjectNode deleted = find( calendarId, eventId ).event;
                if( deleted.path( "status" ).asText().equals( "cancelled" ) ) {
                    throw new Failure( 410, "Resource has been deleted" );
                }
                store( calendarId, deleted.deepCopy().put( "status", "cancelled" ) );
                return null;
            // PATCH answers 405 here, while Google supports events.patch for partial changes; in
            // this stub only PUT replaces an event, and it does so as a whole.
            default:
                throw new Failure( 405, "Method Not Allowed" );
        }
    }

    private ObjectNode calendar( String calendarId ) {
        ObjectNode calendar = calendars.get( calendarId );
        if( calendar == null ) {
            throw new Failure( 404, "Not Found" );
        }
        return calendar;
    }

    private static ObjectNode colors() {
        ObjectNode colors = JSON.createObjectNode().put( "kind", "calendar#colors" );
        for( String section : new String[] { "calendar", "event" } ) {
            String[] palette = ( section.equals( "calendar" ) ? CALENDAR_COLORS : EVENT_COLORS ).split( " " );
            ObjectNode node = colors.putObject( section );
            for( int i = 0; i < palette.length; i++ ) {
                node.putObject( String.valueOf( i + 1 ) ).put( "background", palette[i] ).put( "foreground", "#1d1d1d" );
            }
        }
        return colors;
    }

    /** Lists the events of a calendar: by sync token or time window, by iCalUID, as single events or as series. */
    private JsonNode list( String calendarId, Map<String, String> query ) {
        long since = -1;
        if( query.containsKey( "syncToken" ) ) {
            since = Long.parseLong( query.get( "syncToken" ) );
            if( since < expiredBefore ) {
                throw new Failure( 410, "Sync token is no longer valid, a full sync is required." );
            }
        }
        boolean single = "true".equals( query.get( "singleEvents" ) );
        boolean deleted = since >= 0 || "true".equals( query.get( "showDeleted" ) );
        // With a syncToken, timeMin and timeMax are silently ignored here, while Google rejects a
        // request that combines them with a syncToken.
        Instant from = since < 0 && query.containsKey( "timeMin" ) ? instant( query.get( "timeMin" ) ) : Instant.MIN;
        Instant to = since < 0 && query.containsKey( "timeMax" ) ? instant( query.get( "timeMax" ) ) : Instant.MAX;
        // orderBy and q are not read, so items come in storage order and unfiltered, unlike
        // Google, which sorts by startTime or updated and searches the text when asked to.
        List<JsonNode> items = new ArrayList<>();
        for( Entry entry : events.get( calendarId ).values() ) {
            ObjectNode event = entry.event;
            boolean exception = event.has( "recurringEventId" );
            boolean cancelled = event.path( "status" ).asText().equals( "cancelled" );
            List<Entry> candidates = List.of( entry );
            if( single && exception ) {
                continue;
            }
            if( event.has( "recurrence" ) && !cancelled ) {
                List<Entry> instances = expand( calendarId, entry, to );
                instances.removeIf( instance -> !HostServer.overlaps( instance.event, GoogleCalendarServer::instant, from, to ) );
                candidates = single ? instances : instances.isEmpty() ? List.of() : List.of( entry );
            } else if( !HostServer.overlaps( event, GoogleCalendarServer::instant, from, to ) ) {
                continue;
            }
            for( Entry candidate : candidates ) {
                boolean gone = candidate.event.path( "status" ).asText().equals( "cancelled" );
                if( candidate.version > since && ( deleted || !gone || ( !single && candidate.event.has( "recurringEventId" ) ) )
                    && ( !query.containsKey( "iCalUID" ) || query.get( "iCalUID" ).equals( candidate.event.path( "iCalUID" ).asText() ) ) ) {
                    items.add( candidate.event );
                }
            }
        }
        return page( items, query, "calendar#events", !query.containsKey( "iCalUID" ) );
    }

    /** One page of a list: maxResults items from pageToken on, then nextPageToken, or on the last page nextSyncToken. */
    private JsonNode page( List<? extends JsonNode> items, Map<String, String> query, String kind, boolean syncToken ) {
        int max = Math.min( Integer.parseInt( query.getOrDefault( "maxResults", "250" ) ), 2500 );
        int offset = Integer.parseInt( query.getOrDefault( "pageToken", "0" ) );
        ObjectNode page = JSON.createObjectNode().put( "kind", kind );
        page.putArray( "items" ).addAll( items.subList( Math.min( offset, items.size() ), Math.min( offset + max, items.size() ) ) );
        if( offset + max < items.size() ) {
            page.put( "nextPageToken", String.valueOf( offset + max ) );
        } else if( syncToken ) {
            page.put( "nextSyncToken", String.valueOf( version ) );
        }
        return page;
    }

    /** The instances of a series up to the given time: its exceptions where it has them, else copies of the master. */
    private List<Entry> expand( String calendarId, Entry master, Instant to ) {
        ObjectNode event = master.event;
        if( !event.has( "recurrence" ) ) {
            throw new Failure( 400, "The event is not a recurring event." );
        }
        boolean allDay = event.path( "start" ).has( "date" );
        ZoneId zone = allDay ? ZoneOffset.UTC : ZoneId.of( event.path( "start" ).path( "timeZone" ).asText( "UTC" ) );
        Instant start = instant( event.get( "start" ) );
        Duration length = Duration.between( start, instant( event.get( "end" ) ) );
        Map<Instant, Entry> exceptions = new HashMap<>();
        for( Entry entry : events.get( calendarId ).values() ) {
            if( event.get( "id" ).equals( entry.event.get( "recurringEventId" ) ) ) {
                exceptions.put( instant( entry.event.get( "originalStartTime" ) ), entry );
            }
        }
        TreeSet<Instant> starts = new TreeSet<>( List.of( start ) );
        List<Instant> excluded = new ArrayList<>();
        Instant horizon = to.isBefore( Instant.now().plus( Duration.ofDays( 4 * 366 ) ) ) ? to : Instant.now().plus( Duration.ofDays( 4 * 366 ) );
        for( JsonNode line : event.get( "recurrence" ) ) {
            String text = line.asText();
            String values = text.substring( text.lastIndexOf( ':' ) + 1 );
            if( text.startsWith( "RRULE:" ) ) {
                ParseContext context = new ParseContext();
                context.setVersion( ICalVersion.V2_0 );
                DateIterator dates = new RecurrenceRuleScribe().parseText( values, null, new ICalParameters(), context )
                    .getDateIterator( Date.from( start ), TimeZone.getTimeZone( zone ) );
                for( Instant next; dates.hasNext() && ( next = dates.next().toInstant() ).isBefore( horizon ); ) {
                    starts.add( next );
                }
            } else if( text.startsWith( "EXDATE" ) || text.startsWith( "RDATE" ) ) {
                int tzid = text.indexOf( "TZID=" );
                ZoneId valueZone = tzid < 0 ? zone : ZoneId.of( text.substring( tzid + 5, text.lastIndexOf( ':' ) ).split( ";" )[0] );
                for( String value : values.split( "," ) ) {
                    Instant date = value.length() == 8 ? LocalDate.parse( value, DateTimeFormatter.BASIC_ISO_DATE ).atStartOfDay( valueZone ).toInstant()
                        : LocalDateTime.parse( value.substring( 0, 15 ), DateTimeFormatter.ofPattern( "yyyyMMdd'T'HHmmss" ) )
                                       .atZone( value.endsWith( "Z" ) ? ZoneOffset.UTC : valueZone ).toInstant();
                    ( text.startsWith( "EXDATE" ) ? excluded : starts ).add( date );
                }
            }
        }
        starts.removeAll( excluded );
        List<Entry> instances = new ArrayList<>();
        for( Instant next : starts ) {
            Entry exception = exceptions.get( next );
            if( exception != null ) {
                instances.add( exception );
                continue;
            }
            ObjectNode instance = event.deepCopy();
            instance.remove( "recurrence" );
            String suffix = allDay ? UTC_ID.format( next ).substring( 0, 8 ) : UTC_ID.format( next );
            instance.put( "id", event.get( "id" ).asText() + '_' + suffix ).put( "recurringEventId", event.get( "id" ).asText() );
            instance.set( "originalStartTime", time( next, allDay, event.get( "start" ) ) );
            instance.set( "start", time( next, allDay, event.get( "start" ) ) );
            instance.set( "end", time( next.plus( length ), allDay, event.get( "end" ) ) );
            instances.add( new Entry( instance, master.version ) );
        }
        return instances;
    }

    private static ObjectNode time( Instant instant, boolean allDay, JsonNode like ) {
        ObjectNode time = like.deepCopy();
        if( allDay ) {
            return time.put( "date", instant.atZone( ZoneOffset.UTC ).toLocalDate().toString() );
        }
        return time.put( "dateTime", instant.toString() );
    }

    /** A stored event, or an instance of a series by its id "masterId_yyyyMMdd'T'HHmmss'Z'" (all-day: "masterId_yyyyMMdd"). */
    private Entry find( String calendarId, String eventId ) {
        Map<String, Entry> stored = events.get( calendarId );
        Entry entry = stored.get( eventId );
        int split = eventId.lastIndexOf( '_' );
        if( entry == null && split > 0 && stored.containsKey( eventId.substring( 0, split ) ) ) {
            for( Entry instance : expand( calendarId, stored.get( eventId.substring( 0, split ) ), Instant.MAX ) ) {
                if( instance.event.get( "id" ).asText().equals( eventId ) ) {
                    return instance;
                }
            }
        }
        if( entry == null ) {
            throw new Failure( 404, "Not Found" );
        }
        return entry;
    }

    private ObjectNode insert( String calendarId, ObjectNode event ) {
        // Any client-chosen id is accepted here, while Google requires event ids of 5 to 1024
        // characters from the base32hex alphabet (lowercase a to v and digits) and rejects other
        // ids.
        String id = event.path( "id" ).asText( UUID.randomUUID().toString().replace( "-", "" ) );
        if( events.get( calendarId ).containsKey( id ) ) {
            throw new Failure( 409, "The requested identifier already exists." );
        }
        String now = Instant.now().toString();
        // Stored events get no etag, htmlLink or creator field, which Google's event resources
        // carry.
        event.put( "kind", "calendar#event" ).put( "id", id ).put( "iCalUID", event.path( "iCalUID" ).asText( id + "@google.com" ) )
             .put( "status", event.path( "status" ).asText( "confirmed" ) ).put( "created", now ).put( "updated", now )
             .put( "sequence", event.path( "sequence" ).asInt() );
        event.putObject( "organizer" ).put( "email", calendarId ).put( "self", true );
        return store( calendarId, event );
    }

    /** Replaces an event; an instance of a series becomes an exception of it. */
    private ObjectNode update( String calendarId, String eventId, ObjectNode event ) {
        ObjectNode old = find( calendarId, eventId ).event;
        for( String kept : new String[] { "kind", "iCalUID", "created", "organizer", "recurringEventId", "originalStartTime" } ) {
            if( old.has( kept ) ) {
                event.set( kept, old.get( kept ) );
            }
        }
        event.put( "id", eventId ).put( "status", event.path( "status" ).asText( "confirmed" ) ).put( "updated", Instant.now().toString() )
             .put( "sequence", event.path( "sequence" ).asInt( old.path( "sequence" ).asInt() ) );
        return store( calendarId, event );
    }

    private ObjectNode store( String calendarId, ObjectNode event ) {
        events.get( calendarId ).put( event.get( "id" ).asText(), new Entry( event, ++version ) );
        return event;
    }

    /** The instant of an event time ({"date"} at UTC midnight, or {"dateTime"}) or of an RFC 3339 text. */
    private static Instant instant( JsonNode time ) {
        return time.isTextual() ? instant( time.asText() ) : instant( time.has( "date" ) ? time.get( "date" ).asText() : time.get( "dateTime" ).asText() );
    }

    private static Instant instant( String text ) {
        return text.length() == 10 ? LocalDate.parse( text ).atStartOfDay( ZoneOffset.UTC ).toInstant() : OffsetDateTime.parse( text ).toInstant();
    }
}
