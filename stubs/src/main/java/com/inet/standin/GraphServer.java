// Replacement for an outside server: Microsoft Graph v1.0, in memory, with only the calendar endpoints OutlookClient calls.
package com.inet.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.inet.calendar.provider.outlook.OutlookTimeZoneMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Microsoft Graph v1.0 on a localhost port for one account ({@link #MAIL}, refresh token {@link #REFRESH_TOKEN}): the
 * calendars "Calendar" (cal-main) and "Holidays" (cal-holidays) in two calendar groups, the Unified group "Project Team"
 * with its calendar, and a few events, one a weekly series and one with an attachment. Only the bearer token that
 * {@link SignIn} hands out is accepted; dates are answered in UTC. POST /standin/graph/expire on the
 * start makes every delta link handed out so far answer 410.
 */
public final class GraphServer {

    /** The refresh token of the seeded account. */
    public static final String REFRESH_TOKEN = "outlook-refresh-token";

    /** The mail address of the seeded account. */
    public static final String MAIL = "dana@example.com";

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern( "uuuu-MM-dd'T'HH:mm:ss.SSSSSSS" );

    private static final Pattern CALENDAR_GROUP = Pattern.compile( "/me/calendarGroups/([^/]+)/calendars" );

    private static final Pattern CONTAINER = Pattern.compile( "/(?:me/calendars/([^/]+)|groups/([^/]+))(/.*)?" );

    private static final Pattern EVENT = Pattern.compile( "/events/([^/.]+)(?:\\.([0-9-]+))?(/instances|/cancel|/attachments/([^/]+)/\\$value)?" );

    private static final ObjectNode USER = node( "{'id':'user-dana','displayName':'Dana Lee','mail':'" + MAIL + "','userPrincipalName':'" + MAIL + "'}" );

    private static final Map<String, JsonNode> CALENDAR_GROUPS = new LinkedHashMap<>();

    private static final Map<String, JsonNode> GROUPS = new LinkedHashMap<>();

    private static final Map<String, Calendar> CALENDARS = new LinkedHashMap<>();

    private static final Map<String, Event> EVENTS = new LinkedHashMap<>();

    private static String base;

    /** Starts the delta tokens of this run; those of an earlier run answer 410. */
    private static final String RUN = UUID.randomUUID().toString().substring( 0, 8 ) + "-";

    /** Counts every change; a delta token holds the count at its hand-out. */
    private static long version;

    /** Delta tokens below this answer 410. */
    private static long expired;

    /** A calendar and its owner: a calendar group of the account or a Unified group. */
    private record Calendar( String owner, JsonNode json ) {
        String id() {
            return json.path( "id" ).asText();
        }
    }

    /** An event as the client wrote it, with the changed and cancelled occurrences of a series. */
    private static final class Event {

        private final String calendar;

        private final ObjectNode json;

        private final Map<LocalDate, ObjectNode> exceptions = new TreeMap<>();

        private final Set<LocalDate> cancelled = new TreeSet<>();

        private long version;

        private boolean deleted;

        Event( String calendar, ObjectNode json ) {
            this.calendar = calendar;
            this.json = json;
        }
    }

    /** An error answer of Graph. */
    private static class GraphError extends RuntimeException {

        private final int status;

        private final String code;

        GraphError( int status, String code, String message ) {
            super( message );
            this.status = status;
            this.code = code;
        }
    }

    private GraphServer() {
    }

    /**
     * Starts the server on localhost with the seeded account.
     * @param port the port, 0 for a free one
     * @return the base URL, e.g. http://localhost:12345/v1.0
     * @throws IOException if the port cannot be opened
     */
    public static String start( int port ) throws IOException {
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
        server.createContext( "/v1.0", GraphServer::handle );
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/v1.0";
        seed();
        SignIn.addAccount( "office365", REFRESH_TOKEN, MAIL, jwt() );
        HostServer.ROUTES.put( "graph", ( request, response ) -> expire() );
        return base;
    }

    private static String jwt() {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The token is an unsigned JWT with "alg" set to none and a random UUID where the
        // signature belongs, unlike the tokens of the Microsoft identity platform, which are
        // signed.
        return encoder.encodeToString( "{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes( UTF_8 ) ) + "."
            + encoder.encodeToString( ( "{\"upn\":\"" + MAIL + "\",\"scp\":\"Calendars.ReadWrite Group.ReadWrite.All\"}" ).getBytes( UTF_8 ) ) + "."
            + UUID.randomUUID();
    }

    private static synchronized void expire() {
        expired = ++version;
    }

    private static void seed() {
        CALENDAR_GROUPS.put( "cg-main", node( "{'id':'cg-main','name':'My Calendars'}" ) );
        CALENDAR_GROUPS.put( "cg-other", node( "{'id':'cg-other','name':'Other Calendars'}" ) );
        GROUPS.put( "grp-team", node( "{'id':'grp-team','displayName':'Project Team','mail':'team@example.com','groupTypes':['Unified'],'hideFromOutlookClients':false}" ) );
        CALENDARS.put( "cal-main", new Calendar( "cg-main", node( "{'id':'cal-main','name':'Calendar','color':'auto','hexColor':'#2e86de','canEdit':true,'isDefaultCalendar':true}" ) ) );
        CALENDARS.put( "cal-holidays", new Calendar( "cg-other", node( "{'id':'cal-holidays','name':'Holidays','color':'lightGreen','hexColor':'','canEdit':true,'isDefaultCalendar':false}" ) ) );
        CALENDARS.put( "cal-team", new Calendar( "grp-team", node( "{'id':'cal-team','name':'Calendar','color':'auto','hexColor':'','canEdit':true,'isDefaultCalendar':false}" ) ) );
        LocalDate today = LocalDate.now( ZoneOffset.UTC );
        LocalDate first = today.minusDays( 7 );
        create( "cal-main", node( "{'subject':'Weekly sync','start':" + utc( first, 9 ) + ",'end':" + utc( first.atTime( 9, 30 ) )
            + ",'recurrence':{'pattern':{'type':'weekly','interval':1,'daysOfWeek':['" + first.getDayOfWeek().name().toLowerCase( Locale.ROOT ) + "']},"
            + "'range':{'type':'endDate','startDate':'" + first + "','endDate':'" + first.plusWeeks( 8 ) + "','recurrenceTimeZone':'UTC'}}}" ) );
        create( "cal-main", node( "{'subject':'Planning','start':" + utc( today.plusDays( 1 ), 14 ) + ",'end':" + utc( today.plusDays( 1 ), 15 )
            + ",'attachments':[{'@odata.type':'#microsoft.graph.fileAttachment','name':'agenda.txt','contentType':'text/plain','contentBytes':'"
            + Base64.getEncoder().encodeToString( "1. Goals\n2. Dates\n".getBytes( UTF_8 ) ) + "'}]}" ) );
        create( "cal-holidays", node( "{'subject':'Company holiday','isAllDay':true,'start':" + utc( today.plusDays( 3 ), 0 ) + ",'end':" + utc( today.plusDays( 4 ), 0 ) + "}" ) );
        create( "cal-team", node( "{'subject':'Team lunch','start':" + utc( today.plusDays( 2 ), 12 ) + ",'end':" + utc( today.plusDays( 2 ), 13 ) + "}" ) );
    }

    private static String utc( LocalDate day, int hour ) {
        return utc( day.atTime( hour, 0 ) );
    }

    private static String utc( LocalDateTime time ) {
        return "{'dateTime':'" + time + "','timeZone':'UTC'}";
    }

    /** @return the JSON of a text written with single quotes */
    private static ObjectNode node( String json ) {
        try {
            return (ObjectNode)JSON.readTree( json.replace( '\'', '"' ) );
        } catch( IOException e ) {
            throw new IllegalArgumentException( e );
        }
    }

    private static synchronized void handle( HttpExchange exchange ) throws IOException {
        try( exchange ) {
            int status = 200;
            Object answer;
            try {
                if( SignIn.account( "office365", exchange.getRequestHeaders().getFirst( "Authorization" ) ) == null ) {
                    throw new GraphError( 401, "InvalidAuthenticationToken", "The access token is not valid." );
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                answer = route( exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring( "/v1.0".length() ),
                                HostServer.query( exchange.getRequestURI().getRawQuery() ), body.length == 0 ? null : (ObjectNode)JSON.readTree( body ) );
            } catch( RuntimeException e ) {
                status = e instanceof GraphError error ? error.status : 400;
                ObjectNode error = JSON.createObjectNode();
                error.putObject( "error" ).put( "code", e instanceof GraphError graph ? graph.code : "BadRequest" ).put( "message", e.getMessage() );
                answer = error;
            }
            byte[] bytes = answer == null ? new byte[0] : answer instanceof byte[] raw ? raw : JSON.writeValueAsBytes( answer );
            exchange.getResponseHeaders().set( "Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json" );
            exchange.sendResponseHeaders( answer == null ? 204 : status, bytes.length == 0 ? -1 : bytes.length );
            exchange.getResponseBody().write( bytes );
        }
    }

    private static GraphError notFound() {
        return new GraphError( 404, "ErrorItemNotFound", "The specified object was not found in the store." );
    }

    private static ObjectNode page( Stream<? extends JsonNode> values ) {
        ObjectNode page = JSON.createObjectNode();
        page.putArray( "value" ).addAll( values.toList() );
        return page;
    }

    private static Stream<JsonNode> calendars( String owner ) {
        return CALENDARS.values().stream().filter( calendar -> calendar.owner().equals( owner ) ).map( Calendar::json );
    }

    /** @return the answer: JSON, the bytes of an attachment, or null for none */
    private static Object route( String method, String path, Map<String, String> query, ObjectNode body ) {
        switch( path ) {
            case "/me":
                return USER;
            case "/me/calendars":
                // Only the calendars of the group cg-main are listed here, so Holidays is missing,
                // unlike Graph, where /me/calendars lists all of the user's calendars across
                // calendar groups.
                return page( calendars( "cg-main" ) );
            case "/me/calendarGroups":
                return page( CALENDAR_GROUPS.values().stream() );
            case "/me/memberOf/microsoft.graph.group":
                return page( GROUPS.values().stream() );
            default:
        }
        Matcher match = CALENDAR_GROUP.matcher( path );
        if( match.matches() && CALENDAR_GROUPS.containsKey( match.group( 1 ) ) ) {
            return page( calendars( match.group( 1 ) ) );
        }
        match = CONTAINER.matcher( path );
        String group = match.matches() ? match.group( 2 ) : null;
        Calendar calendar = !match.matches() ? null
                        : group == null ? CALENDARS.get( match.group( 1 ) )
                        : CALENDARS.values().stream().filter( c -> GROUPS.containsKey( group ) && c.owner().equals( group ) ).findFirst().orElse( null );
        if( calendar == null ) {
            throw notFound();
        }
        String rest = match.group( 3 ) == null ? "" : match.group( 3 );
        switch( rest ) {
            case "":
                return group == null ? calendar.json() : GROUPS.get( group );
            case "/calendar":
                return calendar.json();
            case "/calendarView":
            case "/calendarView/delta":
                return view( calendar, query, rest.endsWith( "delta" ) ? path : null );
            case "/events":
                if( "POST".equals( method ) ) {
                    return out( create( calendar.id(), body ), query );
                }
                return page( EVENTS.values().stream().filter( e -> !e.deleted && e.calendar.equals( calendar.id() ) ).map( e -> out( e, query ) ) );
            default:
        }
        match = EVENT.matcher( rest );
        Event event = match.matches() ? EVENTS.get( match.group( 1 ) ) : null;
        LocalDate day = event == null || match.group( 2 ) == null ? null : LocalDate.parse( match.group( 2 ) );
        if( event == null || event.deleted || !event.calendar.equals( calendar.id() ) || day != null && !dates( event, day ).contains( day ) ) {
            throw notFound();
        }
        String action = match.group( 3 ) == null ? "" : match.group( 3 );
        if( action.startsWith( "/attachments/" ) ) {
            for( JsonNode attachment : event.json.path( "attachments" ) ) {
                if( attachment.path( "id" ).asText().equals( match.group( 4 ) ) ) {
                    return Base64.getDecoder().decode( attachment.path( "contentBytes" ).asText() );
                }
            }
            throw notFound();
        }
        if( action.equals( "/instances" ) ) {
            return page( instances( event, Instant.parse( query.get( "startDateTime" ) ), Instant.parse( query.get( "endDateTime" ) ), query ).stream() );
        }
        // /cancel is taken with any HTTP method and acts exactly like DELETE, unlike Graph, which
        // accepts cancel only as POST.
        if( action.equals( "/cancel" ) || "DELETE".equals( method ) ) {
            if( day == null ) {
                event.deleted = true;
            } else {
                event.cancelled.add( day );
                event.exceptions.remove( day );
            }
            touch( event );
            return null;
        }
        if( "PATCH".equals( method ) ) {
            if( day == null ) {
                event.json.setAll( body );
            } else {
                body.remove( "recurrence" );
                event.exceptions.computeIfAbsent( day, d -> JSON.createObjectNode() ).setAll( body );
            }
            touch( event );
        }
        return day == null ? out( event, query ) : instance( event, day, query );
    }

    private static Event create( String calendar, ObjectNode body ) {
        String id = UUID.randomUUID().toString();
        body.put( "id", id ).put( "iCalUId", UUID.randomUUID().toString().replace( "-", "" ) ).put( "createdDateTime", Instant.now().toString() );
        for( JsonNode attachment : body.withArrayProperty( "attachments" ) ) {
            ( (ObjectNode)attachment ).put( "id", UUID.randomUUID().toString() ).put( "size", Base64.getDecoder().decode( attachment.path( "contentBytes" ).asText() ).length );
        }
        Event event = new Event( calendar, body );
        EVENTS.put( id, event );
        touch( event );
        return event;
    }

    private static void touch( Event event ) {
        event.version = ++version;
        event.json.put( "lastModifiedDateTime", Instant.now().toString() );
    }

    /** The calendar view of a time range: single events and the occurrences of series; with a delta path the changes since the delta token. */
    private static ObjectNode view( Calendar calendar, Map<String, String> query, String deltaPath ) {
        String token = query.get( "$deltatoken" );
        long since = token == null ? -1 : token.startsWith( RUN ) ? Long.parseLong( token.substring( RUN.length() ) ) : Long.MIN_VALUE;
        if( token != null && since < expired ) {
            throw new GraphError( 410, "SyncStateNotFound", "The sync state has expired." );
        }
        Instant from = Instant.parse( query.get( "startDateTime" ) );
        Instant to = Instant.parse( query.get( "endDateTime" ) );
        List<JsonNode> items = new ArrayList<>();
        for( Event event : EVENTS.values() ) {
            if( event.calendar.equals( calendar.id() ) && event.version > since ) {
                List<ObjectNode> found = event.deleted ? List.of()
                                : event.json.hasNonNull( "recurrence" ) ? instances( event, from, to, query )
                                : HostServer.overlaps( event.json, node -> time( node ).toInstant(), from, to ) ? List.of( out( event, query ) ) : List.of();
                if( found.isEmpty() && since >= 0 ) {
                    items.add( node( "{'id':'" + event.json.path( "id" ).asText() + "','@removed':{'reason':'deleted'}}" ) );
                }
                items.addAll( found );
            }
        }
        ObjectNode page = page( items.stream() );
        if( deltaPath != null ) {
            page.put( "@odata.deltaLink", base + deltaPath + "?startDateTime=" + URLEncoder.encode( from.toString(), UTF_8 ) + "&endDateTime="
                + URLEncoder.encode( to.toString(), UTF_8 ) + ( query.containsKey( "$expand" ) ? "&$expand=" + query.get( "$expand" ) : "" ) + "&$deltatoken=" + RUN + version );
        }
        return page;
    }

    private static ZoneId zone( JsonNode time ) {
        return ZoneId.of( OutlookTimeZoneMapper.toIanaZoneId( time.path( "timeZone" ).asText( "UTC" ) ) );
    }

    private static ZonedDateTime time( JsonNode time ) {
        return LocalDateTime.parse( time.path( "dateTime" ).asText() ).atZone( zone( time ) );
    }

    /** @return the days up to last on which the series has an occurrence that is not cancelled */
    private static List<LocalDate> dates( Event event, LocalDate last ) {
        JsonNode pattern = event.json.path( "recurrence" ).path( "pattern" );
        JsonNode range = event.json.path( "recurrence" ).path( "range" );
        LocalDate first = LocalDate.parse( range.path( "startDate" ).asText( "1970-01-01" ) );
        LocalDate end = "endDate".equals( range.path( "type" ).asText() ) && LocalDate.parse( range.path( "endDate" ).asText() ).isBefore( last )
                        ? LocalDate.parse( range.path( "endDate" ).asText() ) : last;
        int count = "numbered".equals( range.path( "type" ).asText() ) ? range.path( "numberOfOccurrences" ).asInt() : Integer.MAX_VALUE;
        int interval = Math.max( 1, pattern.path( "interval" ).asInt() );
        Set<String> weekdays = new HashSet<>();
        pattern.path( "daysOfWeek" ).forEach( day -> weekdays.add( day.asText() ) );
        if( weekdays.isEmpty() ) {
            weekdays.add( first.getDayOfWeek().name().toLowerCase( Locale.ROOT ) );
        }
        List<LocalDate> result = new ArrayList<>();
        for( LocalDate day = first; !day.isAfter( end ) && count > 0; day = day.plusDays( 1 ) ) {
            // Only the daily, weekly, absoluteMonthly and absoluteYearly patterns produce
            // occurrences; relativeMonthly and relativeYearly match no day at all, unlike Graph,
            // which supports all of these pattern types.
            boolean matches = switch( pattern.path( "type" ).asText() ) {
                case "daily" -> ChronoUnit.DAYS.between( first, day ) % interval == 0;
                case "weekly" -> weekdays.contains( day.getDayOfWeek().name().toLowerCase( Locale.ROOT ) )
                                && ChronoUnit.WEEKS.between( first.with( TemporalAdjusters.previousOrSame( DayOfWeek.SUNDAY ) ), day ) % interval == 0;
                case "absoluteMonthly" -> day.getDayOfMonth() == pattern.path( "dayOfMonth" ).asInt()
                                && ChronoUnit.MONTHS.between( first.withDayOfMonth( 1 ), day ) % interval == 0;
                case "absoluteYearly" -> day.getMonthValue() == pattern.path( "month" ).asInt() && day.getDayOfMonth() == pattern.path( "dayOfMonth" ).asInt()
                                && ( day.getYear() - first.getYear() ) % interval == 0;
                default -> false;
            };
            if( matches ) {
                count--;
                if( !event.cancelled.contains( day ) ) {
                    result.add( day );
                }
            }
        }
        return result;
    }

    private static List<ObjectNode> instances( Event event, Instant from, Instant to, Map<String, String> query ) {
        List<ObjectNode> result = new ArrayList<>();
        for( LocalDate day : dates( event, LocalDate.ofInstant( to, zone( event.json.path( "start" ) ) ) ) ) {
            ObjectNode instance = instance( event, day, query );
            if( HostServer.overlaps( instance, node -> time( node ).toInstant(), from, to ) ) {
                result.add( instance );
            }
        }
        return result;
    }

    /** @return the occurrence of the series on the given day, with its changes */
    private static ObjectNode instance( Event event, LocalDate day, Map<String, String> query ) {
        ObjectNode json = event.json.deepCopy();
        ZonedDateTime first = time( json.path( "start" ) );
        ZonedDateTime start = day.atTime( first.toLocalTime() ).atZone( first.getZone() );
        String zone = json.path( "start" ).path( "timeZone" ).asText();
        String id = json.path( "id" ).asText();
        json.remove( "recurrence" );
        json.set( "end", node( "{'dateTime':'" + start.plus( Duration.between( first, time( json.path( "end" ) ) ) ).toLocalDateTime() + "','timeZone':'" + zone + "'}" ) );
        json.set( "start", node( "{'dateTime':'" + start.toLocalDateTime() + "','timeZone':'" + zone + "'}" ) );
        json.put( "id", id + "." + day ).put( "seriesMasterId", id ).put( "occurrenceId", "OID." + id + "." + day )
            .put( "originalStart", start.toInstant().toString() ).put( "type", event.exceptions.containsKey( day ) ? "exception" : "occurrence" );
        json.setAll( event.exceptions.getOrDefault( day, JSON.createObjectNode() ) );
        return finish( json, event, query );
    }

    /** @return a single event or series master as answered */
    private static ObjectNode out( Event event, Map<String, String> query ) {
        ObjectNode json = finish( event.json.deepCopy(), event, query );
        if( !event.json.hasNonNull( "recurrence" ) ) {
            return json.put( "type", "singleInstance" );
        }
        String id = json.put( "type", "seriesMaster" ).path( "id" ).asText();
        ArrayNode cancelled = json.putArray( "cancelledOccurrences" );
        event.cancelled.forEach( day -> cancelled.add( "OID." + id + "." + day ) );
        if( query.getOrDefault( "$expand", "" ).contains( "exceptionOccurrences" ) ) {
            ArrayNode exceptions = json.putArray( "exceptionOccurrences" );
            event.exceptions.keySet().forEach( day -> exceptions.add( instance( event, day, Map.of() ) ) );
        }
        return json;
    }

    /** Answers start and end in UTC (all-day events keep their date), and the attachments only when expanded. */
    private static ObjectNode finish( ObjectNode json, Event event, Map<String, String> query ) {
        // Times are always answered in UTC, and a Prefer: outlook.timezone header is ignored,
        // unlike Graph, which answers in the zone that header requests.
        json.put( "originalStartTimeZone", json.path( "start" ).path( "timeZone" ).asText() ).put( "originalEndTimeZone", json.path( "end" ).path( "timeZone" ).asText() );
        for( String field : List.of( "start", "end" ) ) {
            LocalDateTime time = json.path( "isAllDay" ).asBoolean() ? LocalDate.parse( json.path( field ).path( "dateTime" ).asText().substring( 0, 10 ) ).atStartOfDay()
                            : LocalDateTime.ofInstant( time( json.path( field ) ).toInstant(), ZoneOffset.UTC );
            json.set( field, node( "{'dateTime':'" + LOCAL.format( time ) + "','timeZone':'UTC'}" ) );
        }
        if( query.getOrDefault( "$expand", "" ).contains( "attachments" ) ) {
            json.withArrayProperty( "attachments" ).forEach( attachment -> ( (ObjectNode)attachment ).remove( "contentBytes" ) );
        } else {
            json.remove( "attachments" );
        }
        return json.put( "changeKey", Long.toString( event.version ) );
    }
}
