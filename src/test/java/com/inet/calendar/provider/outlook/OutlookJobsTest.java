/*
 * Runs the Outlook provider end to end against GraphServer, which is reached at the
 * calendar.graph.url system property. Each test subscribes a new calendar through
 * TestHost.createCalendar with the values the OAuth wizard would store, and waits for the first
 * sync. It then compares what the calendar sends to the client with what the Graph endpoints
 * return, or writes on one side and reads on the other. graph() sends a request with a freshly
 * fetched access token, and graphJson() and remote() parse its answers. The remote calendars are
 * shared between tests, so created events carry random summaries or tags to tell them apart.
 */
package com.inet.calendar.provider.outlook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.model.JobState;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.id.GUID;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.standin.GraphServer;
import com.inet.standin.TestHost;

/**
 * The Outlook jobs through the start, against its replacement of Microsoft Graph.
 */
public class OutlookJobsTest {

    /**
     * Milliseconds. DAY and every offset below are sums of it, so START + 2 * HOUR is two hours
     * after START.
     */
    private static final long HOUR = 3_600_000L;

    private static final long DAY = 24 * HOUR;

    /** Tomorrow 10:00 UTC. */
    private static final long START = LocalDate.now( ZoneOffset.UTC ).plusDays( 1 ).atTime( 10, 0 ).toInstant( ZoneOffset.UTC ).toEpochMilli();

    /** Subscribes a new calendar to an Outlook calendar as the wizard would and waits for its first sync. */
    private static String subscribe( String remoteId ) throws Exception {
        // The random suffix keeps calendar names distinct between tests. The nested map holds the
        // refresh token, the mailbox and the remote calendar id, for example cal-main.
        String id = TestHost.createCalendar( "admin", "Outlook " + UUID.randomUUID(), Map.of( "externalSourceType", "OUTLOOK", "wizard.oauth.outlook",
            Map.of( "refreshToken", GraphServer.REFRESH_TOKEN, "outlookEmail", GraphServer.MAIL, "calendarId", remoteId ) ) );
        // Without this wait the event lists read right after subscribing could still be empty.
        TestHost.awaitSync( id, null );
        return id;
    }

    private static String deltaLink( String id ) throws Exception {
        // Reads the link persisted in OutlookState, so it is what the last finished sync stored,
        // not what Graph would hand out next.
        return CalendarStorage.INSTANCE.loadCalendarState( GUID.valueOf( id ), OutlookState.class ).deltaLink;
    }

    /** @return the events of the calendar that calendar.init sends over the web socket for this month */
    private static List<JsonNode> events( String calendarId ) {
        // The month is taken from today in the JVM's default zone, so only events of the current
        // month come back.
        return TestHost.calendarEvents( calendarId, LocalDate.now().toString(), "month" );
    }

    private static List<String> summaries( String calendarId ) throws Exception {
        // path().asText() gives an empty string for an event without a summary instead of
        // throwing.
        return events( calendarId ).stream().map( event -> event.path( "summary" ).asText() ).toList();
    }

    /** A call to the replacement of Graph with the account's access token. */
    private static HttpResponse<String> graph( String method, String path, String body ) throws Exception {
        // A token is requested for every call. The callback given to getAccessToken ignores what
        // it receives.
        HttpRequest request = HttpRequest.newBuilder( URI.create( System.getProperty( "calendar.graph.url" ) + path ) )
            .header( "Authorization", "Bearer " + OauthAccessTokenManager.getAccessToken( "office365", GraphServer.REFRESH_TOKEN, token -> {} ) )
            .header( "Content-Type", "application/json" )
            .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) ).build();
        // The body is read as a string whatever the status, so callers can check 204 or 404
        // themselves.
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() );
    }

    private static JsonNode graphJson( String path ) throws Exception {
        // The body is parsed even when the status is an error, so a failure shows up as missing
        // paths rather than an exception.
        return TestHost.JSON.readTree( graph( "GET", path, null ).body() );
    }

    /** @return the event of the Outlook calendar "Calendar" with this subject */
    private static JsonNode remote( String subject ) throws Exception {
        // Only the value array of this one response is searched, and the first event with an equal
        // subject wins. The method returns null when none matches.
        for( JsonNode event : graphJson( "/me/calendars/cal-main/events" ).path( "value" ) ) {
            if( event.path( "subject" ).asText().equals( subject ) ) {
                return event;
            }
        }
        return null;
    }

    private static long utc( JsonNode time ) {
        // Graph's dateTime carries no offset, so appending Z reads it as UTC, which matches events
        // written with timeZone UTC. For example, a value ending in T10:00:00 becomes T10:00:00Z.
        return Instant.parse( time.path( "dateTime" ).asText() + "Z" ).toEpochMilli();
    }

    @Test
    public void listCalendars() {
        // The service answers with the mailbox and the calendars in GraphServer's order. A group
        // calendar's id carries the prefix group:.
        JsonNode list = TestHost.service( "admin", "calendar.outlook.listCalendars", Map.of( "refreshToken", GraphServer.REFRESH_TOKEN ) );
        assertEquals( GraphServer.MAIL, list.path( "outlookEmail" ).asText() );
        JsonNode calendars = list.path( "calendars" );
        // findValuesAsText collects the field from every calendar in order, so each list also
        // checks the order and the count of three.
        assertEquals( List.of( "cal-main", "cal-holidays", "group:grp-team" ), calendars.findValuesAsText( "id" ) );
        assertEquals( List.of( "Calendar", "Holidays", "Project Team" ), calendars.findValuesAsText( "name" ) );
        assertEquals( List.of( "true", "false", "false" ), calendars.findValuesAsText( "primary" ) );
        assertEquals( List.of( "false", "false", "false" ), calendars.findValuesAsText( "readOnly" ) );

        // A refresh token that GraphServer refuses yields an empty calendar list plus an error
        // text, not an exception.
        JsonNode refused = TestHost.service( "admin", "calendar.outlook.listCalendars", Map.of( "refreshToken", "revoked" ) );
        assertEquals( 0, refused.path( "calendars" ).size() );
        assertEquals( "Cannot list the Outlook calendars.", refused.path( "error" ).asText() );
    }

    @Test
    public void subscribedCalendarShowsItsEventsAndSeries() throws Exception {
        // A series arrives as separate occurrences that share one masterId.
        List<JsonNode> events = events( subscribe( "cal-main" ) );
        List<JsonNode> weekly = events.stream().filter( event -> event.path( "summary" ).asText().equals( "Weekly sync" ) ).toList();
        // At least two, since how many weekly occurrences fall into this month depends on today.
        assertTrue( weekly.size() >= 2 );
        assertEquals( 1, weekly.stream().map( event -> event.path( "masterId" ).asText() ).distinct().count() );
        // Consecutive weekly occurrences are 7 * DAY = 604,800,000 ms apart.
        assertEquals( 7 * DAY, weekly.get( 1 ).path( "startTime" ).asLong() - weekly.get( 0 ).path( "startTime" ).asLong() );
        assertEquals( 1, events.stream().filter( event -> event.path( "summary" ).asText().equals( "Planning" ) ).count() );
    }

    @Test
    public void syncFollowsTheDeltaLinkAndFallsBackWhenItExpired() throws Exception {
        String id = subscribe( "cal-holidays" );
        String first = deltaLink( id );
        // The part of the link before $deltatoken= fixes the query window. A later link that
        // starts with it continues the same walk.
        String range = first.substring( 0, first.indexOf( "$deltatoken=" ) );
        String summary = "Offsite " + UUID.randomUUID();
        // START is written as an ISO time without its Z together with timeZone UTC. The new
        // event's remote id is kept for the delete below.
        String remoteId = TestHost.JSON.readTree( graph( "POST", "/me/calendars/cal-holidays/events", "{\"subject\":\"" + summary + "\",\"start\":{\"dateTime\":\""
            + Instant.ofEpochMilli( START ).toString().replace( "Z", "" ) + "\",\"timeZone\":\"UTC\"},\"end\":{\"dateTime\":\""
            + Instant.ofEpochMilli( START + HOUR ).toString().replace( "Z", "" ) + "\",\"timeZone\":\"UTC\"}}" ).body() ).path( "id" ).asText();
        // The remote insert must arrive through the stored delta link, not through a new walk.
        TestHost.awaitSync( id, false );
        assertTrue( summaries( id ).contains( summary ) );
        // the stored link was followed: the next one continues the same walk, and the stored range stays the walk's window
        assertTrue( deltaLink( id ).startsWith( range ) && !deltaLink( id ).equals( first ) );
        // The regex keeps the endDateTime parameter up to the next &. It is URL-decoded and
        // parsed, so the stored rangeEnd must equal the window end in epoch ms.
        assertEquals( Instant.parse( URLDecoder.decode( range.replaceAll( ".*endDateTime=([^&]+).*", "$1" ), StandardCharsets.UTF_8 ) ).toEpochMilli(),
                      CalendarStorage.INSTANCE.loadCalendarState( GUID.valueOf( id ), OutlookState.class ).rangeEnd );

        // a stored event whose key changed is updated in place by the full sync below, not deleted
        String uid = events( id ).stream().filter( event -> event.path( "summary" ).asText().equals( "Company holiday" ) ).findFirst().get().path( "uid" ).asText();
        // Storing the copy under uid old-uid makes its key differ from the remote one. The Company
        // holiday check after the full sync proves it was rewritten, not dropped.
        CalendarStorage.INSTANCE.saveExternalEvent( GUID.valueOf( id ), EventIndex.findByUid( GUID.valueOf( id ), uid ).get( 0 ).toBuilder().uid( "old-uid" ).build() );

        // 204 confirms the remote delete before the expiry, so the full sync must notice the event
        // is gone.
        assertEquals( 204, graph( "DELETE", "/me/calendars/cal-holidays/events/" + remoteId, null ).statusCode() );
        // The expire endpoint makes GraphServer refuse the stored delta link, which forces the
        // next sync to fall back to a full sync.
        TestHost.send( "admin", "POST", "/standin/graph/expire", null );
        // The fallback has to finish OK with no error recorded, rather than report the expired
        // link.
        CalendarSyncService.SyncState state = TestHost.awaitSync( id, false );
        assertEquals( JobState.OK, state.getStatus() );
        assertNull( state.getLastError() );
        assertFalse( summaries( id ).contains( summary ) );
        assertTrue( summaries( id ).contains( "Company holiday" ) );
        // a full sync started a new walk
        assertFalse( deltaLink( id ).startsWith( range ) );
    }

    @Test
    public void writesReachOutlook() throws Exception {
        String id = subscribe( "cal-main" );
        // Eight random characters keep this test's events apart from earlier runs in the shared
        // remote calendar.
        String tag = UUID.randomUUID().toString().substring( 0, 8 );
        // Saving without an id creates the event. remote() then finds it by subject in cal-main,
        // which proves the write reached Graph.
        String eventId = TestHost.service( "admin", "calendar.event.save", Map.of( "targetCalendarId", id, "summary", "Review " + tag, "startTime", START,
                                                                                   "endTime", START + HOUR ) ).path( "eventId" ).asText();
        String remoteId = remote( "Review " + tag ).path( "id" ).asText();
        // Passing the id updates the same event, so the remote id found above must still resolve
        // after the move by one HOUR.
        TestHost.service( "admin", "calendar.event.save", Map.of( "id", eventId, "targetCalendarId", id, "summary", "Review moved " + tag, "startTime", START + HOUR,
                                                                  "endTime", START + 2 * HOUR ) );
        JsonNode changed = graphJson( "/me/calendars/cal-main/events/" + remoteId );
        assertEquals( "Review moved " + tag, changed.path( "subject" ).asText() );
        assertEquals( START + HOUR, utc( changed.path( "start" ) ) );
        TestHost.service( "admin", "calendar.event.delete", Map.of( "calendarId", id, "eventId", eventId ) );
        // Deleting the event locally must remove it remotely, so the lookup answers 404.
        assertEquals( 404, graph( "GET", "/me/calendars/cal-main/events/" + remoteId, null ).statusCode() );

        // A daily series of four occurrences at START, START + DAY, START + 2 * DAY and START + 3
        // * DAY.
        String seriesId = TestHost.service( "admin", "calendar.event.save", Map.of( "targetCalendarId", id, "summary", "Standup " + tag, "startTime", START,
                                                                                    "endTime", START + HOUR / 2, "recurrence",
                                                                                    Map.of( "frequency", "DAILY", "interval", 1, "count", 4 ) ) ).path( "eventId" ).asText();
        // onlythis changes only the occurrence at START + DAY: it is renamed and moved one HOUR
        // later.
        TestHost.service( "admin", "calendar.event.save", Map.of( "targetCalendarId", id, "editMode", "onlythis", "masterEventId", seriesId, "occurrenceDate",
                                                                  START + DAY, "summary", "Standup late " + tag, "startTime", START + DAY + HOUR, "endTime",
                                                                  START + DAY + HOUR + HOUR / 2 ) );
        // Removes only the occurrence at START + 2 * DAY.
        TestHost.service( "admin", "calendar.event.delete", Map.of( "calendarId", id, "eventId", seriesId, "deleteMode", "onlythis", "occurrenceDate", START + 2 * DAY ) );
        // Instances are asked for the window from START to START + 5 * DAY, so every remaining
        // occurrence falls inside it.
        JsonNode instances = graphJson( "/me/calendars/cal-main/events/" + remote( "Standup " + tag ).path( "id" ).asText() + "/instances?startDateTime="
            + Instant.ofEpochMilli( START ) + "&endDateTime=" + Instant.ofEpochMilli( START + 5 * DAY ) ).path( "value" );
        assertEquals( List.of( "Standup " + tag, "Standup late " + tag, "Standup " + tag ), instances.findValuesAsText( "subject" ) );
        // Three occurrences remain: START unchanged, the moved one at START + DAY + HOUR, and
        // START + 3 * DAY. The deleted one is missing.
        assertEquals( List.of( START, START + DAY + HOUR, START + 3 * DAY ), instances.findValues( "start" ).stream().map( OutlookJobsTest::utc ).toList() );
    }

    @Test
    public void attachmentDownload() throws Exception {
        String id = subscribe( "cal-main" );
        // The link handed to the client uses the method query form. It is rewritten into the
        // service path so TestHost.send can request it directly.
        String link = events( id ).stream().filter( event -> event.path( "summary" ).asText().equals( "Planning" ) ).findFirst().get()
                        .path( "attachments" ).get( 0 ).asText().replace( "?method=attachmentdownload&", "/service/attachmentdownload?" );
        HttpResponse<String> file = TestHost.send( "admin", "GET", link, null );
        assertEquals( 200, file.statusCode() );
        assertEquals( "attachment; filename=\"agenda.txt\"", file.headers().firstValue( "Content-Disposition" ).get() );
        assertEquals( "1. Goals\n2. Dates\n", file.body() );

        // An unknown attachmentid yields 400 with a plain message instead of a file.
        HttpResponse<String> unknown = TestHost.send( "admin", "GET", link.replaceAll( "attachmentid=[^&]+", "attachmentid=unknown" ), null );
        assertEquals( 400, unknown.statusCode() );
        assertEquals( "The attachment could not be loaded.", unknown.body() );
    }
}
