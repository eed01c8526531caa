/*
 * Exercises the calendar and event web API below /api through TestHost requests made as admin,
 * alice and bob, checking status codes, returned JSON fields and error codes. The api helper
 * prefixes every path with /api, asserts the expected status and parses the body. sharedCalendar
 * creates a calendar that admin administers and alice may only read, so most tests can compare an
 * administrator with a reader and with bob, who has no share. syncCalendar serves an iCalendar
 * feed from a local HttpServer and polls until a triggered sync shows up in the event list. The
 * event tests drive CalendarEventEndpoint's create, list, patch, delete and refusal paths.
 */
package com.inet.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.standin.TestHost;
import com.sun.net.httpserver.HttpServer;

/**
 * The calendars and their events over the web API below /api, as the start routes CalendarEndpoint and
 * CalendarEventEndpoint.
 */
public class WebApiTest {

    /**
     * User id put into share entries for the admin user; createCalendarRefused shows that a share
     * list with no ADMIN entry is refused, so sharedCalendar always includes this one as ADMIN.
     */
    private static final String ADMIN = "092e8c42aebe4bf691b87805da63afe0";

    /**
     * User id of alice in share entries; createCalendar asserts it as the only share of a calendar
     * alice creates, so it has to be the id TestHost uses for alice.
     */
    private static final String ALICE = "1b9f5a0b4de0494d9c9ad9e4f6f3fc11";

    /** Sends the request and checks the status; the answer as JSON, or null for none. */
    private static JsonNode api( String user, String method, String path, String body, int status ) throws Exception {
        // The body is null for GET and DELETE requests.
        HttpResponse<String> response = TestHost.send( user, method, "/api" + path, body );
        // The failure message carries method, path and response body, so an unexpected status
        // shows the server's error JSON.
        assertEquals( status, response.statusCode(), method + " " + path + ": " + response.body() );
        // Empty bodies, as in the 204 answers of DELETE and sync, give null; callers that get
        // those statuses ignore the result.
        return response.body().isEmpty() ? null : TestHost.JSON.readTree( response.body() );
    }

    /** A calendar of admin that alice may read. */
    private static String sharedCalendar( String name ) throws Exception {
        // The name goes into the JSON unescaped, so it must be plain text without quotes or
        // backslashes; the id of the 201 answer is returned.
        return api( "admin", "POST", "/calendar", "{\"name\":\"" + name + "\",\"shares\":[{\"userId\":\"" + ADMIN + "\",\"permission\":\"ADMIN\"},"
                                                  + "{\"userId\":\"" + ALICE + "\",\"permission\":\"READ\"}]}", 201 ).path( "id" ).asText();
    }

    @Test
    public void listCalendars() throws Exception {
        // The loop keeps the last listed calendar whose id matches the new one.
        String id = sharedCalendar( "Listed" );
        JsonNode listed = null;
        for( JsonNode calendar : api( "alice", "GET", "/calendar", null, 200 ) ) {
            listed = calendar.path( "id" ).asText().equals( id ) ? calendar : listed;
        }
        assertEquals( "Listed", listed.path( "displayName" ).asText() );
        assertEquals( "READ", listed.path( "permission" ).asText() );
        // readOnly describes the provider's capabilities, not alice's permission, so it is false
        // even though alice only has READ.
        assertFalse( listed.path( "providerCapabilities" ).path( "readOnly" ).asBoolean() );
        // isNull is true only for an explicit JSON null; an absent field gives a missing node, so
        // both fields must be present and null for an internal calendar.
        assertTrue( listed.path( "syncStatus" ).isNull() && listed.path( "externalSource" ).isNull() );
    }

    @Test
    public void createCalendar() throws Exception {
        // The name " Team " is stored trimmed as "Team", and with no shares given the creator
        // becomes the single ADMIN share.
        JsonNode created = api( "alice", "POST", "/calendar", "{\"name\":\" Team \",\"color\":\"#11aa22\"}", 201 );
        assertEquals( "Team", created.path( "name" ).asText() );
        assertEquals( 1, created.path( "shares" ).size() );
        assertEquals( ALICE, created.path( "shares" ).path( 0 ).path( "userId" ).asText() );
        assertEquals( "ADMIN", created.path( "shares" ).path( 0 ).path( "permission" ).asText() );
        // The color is checked through a separate GET to show it was stored, not only echoed.
        assertEquals( "#11aa22", api( "alice", "GET", "/calendar/" + created.path( "id" ).asText(), null, 200 ).path( "color" ).asText() );
    }

    @Test
    public void createCalendarRefused() throws Exception {
        assertEquals( "calendar_name_required", api( "admin", "POST", "/calendar", "{\"name\":\"  \"}", 400 ).path( "code" ).asText() );
        // Six-digit colors such as "#11aa22" and eight-digit ones such as "#aabbccdd" are accepted
        // elsewhere; the three-digit form is refused.
        assertEquals( "calendar_color_invalid", api( "admin", "POST", "/calendar", "{\"name\":\"C\",\"color\":\"#abc\"}", 400 ).path( "code" ).asText() );
        assertEquals( "calendar_admin_share_required", api( "admin", "POST", "/calendar",
                                                            "{\"name\":\"C\",\"shares\":[{\"userId\":\"" + ALICE + "\",\"permission\":\"WRITE\"}]}", 400 ).path( "code" ).asText() );
    }

    @Test
    public void readChangeDeleteCalendar() throws Exception {
        String id = sharedCalendar( "Old" );
        assertEquals( "Old", api( "admin", "GET", "/calendar/" + id, null, 200 ).path( "name" ).asText() );
        // PATCH replaces the whole share list, so after this call only admin keeps a share.
        JsonNode changed = api( "admin", "PATCH", "/calendar/" + id, "{\"name\":\"New\",\"color\":\"#aabbccdd\",\"reminderDefault\":false,"
                                                                  + "\"shares\":[{\"userId\":\"" + ADMIN + "\",\"permission\":\"ADMIN\"}]}", 200 );
        assertEquals( "New", changed.path( "name" ).asText() );
        JsonNode read = api( "admin", "GET", "/calendar/" + id, null, 200 );
        assertEquals( "#aabbccdd", read.path( "color" ).asText() );
        assertFalse( read.path( "reminderDefault" ).asBoolean() );
        assertEquals( 1, read.path( "shares" ).size() );
        // Having lost her share, alice gets 404 rather than 403: a calendar she can no longer see
        // is reported as not found.
        api( "alice", "GET", "/calendar/" + id, null, 404 );
        api( "admin", "DELETE", "/calendar/" + id, null, 204 );
        api( "admin", "GET", "/calendar/" + id, null, 404 );
    }

    @Test
    public void calendarRefused() throws Exception {
        String id = sharedCalendar( "Guarded" );
        // A READ share is not enough to rename the calendar, which needs the ADMIN permission.
        assertEquals( "calendar_admin_required", api( "alice", "PATCH", "/calendar/" + id, "{\"name\":\"Mine\"}", 403 ).path( "code" ).asText() );
        api( "alice", "DELETE", "/calendar/" + id, null, 403 );
        // bob has no share, so the calendar answers 404 and its existence stays hidden.
        api( "bob", "GET", "/calendar/" + id, null, 404 );
        String personal = null;
        for( JsonNode calendar : api( "bob", "GET", "/calendar", null, 200 ) ) {
            // Picks bob's PRIVATE calendar out of his list; its deletion is refused with 409 even
            // for its owner.
            personal = calendar.path( "type" ).asText().equals( "PRIVATE" ) ? calendar.path( "id" ).asText() : personal;
        }
        assertEquals( "calendar_delete_forbidden", api( "bob", "DELETE", "/calendar/" + personal, null, 409 ).path( "code" ).asText() );
    }

    @Test
    public void syncCalendar() throws Exception {
        // Only calendars with an external source can be synchronized; an internal one answers 409.
        assertEquals( "calendar_not_external", api( "admin", "POST", "/calendar/" + sharedCalendar( "Internal" ) + "/sync", null, 409 ).path( "code" ).asText() );
        // The handler reads this reference on the server's thread, so the test can change the
        // served summary between fetches.
        AtomicReference<String> summary = new AtomicReference<>( "First" );
        // Port 0 lets the system pick a free port, read back through getAddress when the source
        // URL is built.
        HttpServer ics = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        ics.createContext( "/holidays.ics", exchange -> {
            // A minimal iCalendar with one VEVENT and CRLF line endings; its X-WR-CALNAME becomes
            // the calendar's displayName.
            byte[] body = ( "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Holidays\r\nBEGIN:VEVENT\r\nUID:h1@test\r\n"
                            + "DTSTAMP:20260101T000000Z\r\nDTSTART:20261224T100000Z\r\nDTEND:20261224T110000Z\r\nSUMMARY:" + summary.get()
                            + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n" ).getBytes( StandardCharsets.UTF_8 );
            // The content length is the exact byte count of the UTF-8 body.
            exchange.sendResponseHeaders( 200, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        ics.start();
        try {
            // The calendar is created from the external source alone, with no name, so its display
            // name comes from the fetched feed.
            JsonNode created = api( "admin", "POST", "/calendar", "{\"externalSource\":{\"type\":\"ICS\",\"url\":\"http://localhost:" + ics.getAddress().getPort()
                                                                  + "/holidays.ics\",\"syncIntervalSeconds\":3600}}", 201 );
            assertEquals( "Holidays", created.path( "displayName" ).asText() );
            String id = created.path( "id" ).asText();
            summary.set( "Second" );
            // The sync request answers 204 at once and the run finishes later, hence the polling
            // loop below.
            api( "admin", "POST", "/calendar/" + id + "/sync", null, 204 );
            String synced = null;
            // Polls every 100 ms for at most 10 seconds; while the list is empty, path(0) yields
            // an empty string and the loop goes on.
            for( long end = System.currentTimeMillis() + 10_000; !"Second".equals( synced ) && System.currentTimeMillis() < end; Thread.sleep( 100 ) ) {
                synced = api( "admin", "GET", "/calendar/" + id + "/event", null, 200 ).path( 0 ).path( "summary" ).asText();
            }
            assertEquals( "Second", synced );
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            ics.stop( 0 );
        }
    }

    @Test
    public void events() throws Exception {
        String calendar = sharedCalendar( "Events" ), events = "/calendar/" + calendar + "/event";
        // The event lasts one hour: 1800003600000 minus 1800000000000 is 3600000 ms; the summary
        // is stored trimmed.
        JsonNode created = api( "admin", "POST", events, "{\"summary\":\" Meeting \",\"start\":1800000000000,\"end\":1800003600000}", 201 );
        assertEquals( "Meeting", created.path( "summary" ).asText() );
        String event = events + "/" + created.path( "id" ).asText();
        // alice's READ share is enough to list the events.
        assertEquals( created.path( "id" ), api( "alice", "GET", events, null, 200 ).path( 0 ).path( "id" ) );
        // Only summary and end are sent; the resolved endpoint starts from the stored event, so
        // the other fields keep their values.
        api( "admin", "PATCH", event, "{\"summary\":\"Moved\",\"end\":1800007200000}", 200 );
        JsonNode read = api( "alice", "GET", event, null, 200 );
        assertEquals( "Moved", read.path( "summary" ).asText() );
        assertEquals( 1800007200000L, read.path( "end" ).asLong() );
        // Each update raises the stored sequence by one, so a single PATCH after creation gives 1.
        assertEquals( 1, read.path( "sequence" ).asInt() );
        api( "admin", "DELETE", event, null, 204 );
        api( "admin", "GET", event, null, 404 );
        assertEquals( 0, api( "admin", "GET", events, null, 200 ).size() );
        // The series is made through the calendar.event.save job because the endpoint has no
        // recurrence field.
        TestHost.service( "admin", "calendar.event.save", Map.of( "targetCalendarId", calendar, "summary", "Weekly", "startTime", 1800000000000L,
                                                                  "endTime", 1800003600000L, "recurrence", Map.of( "frequency", "WEEKLY", "interval", 1, "count", 4 ) ) );
        JsonNode listed = api( "alice", "GET", events, null, 200 );
        // A weekly series of four occurrences is listed once, as its master.
        assertEquals( 1, listed.size(), "a series once, as its master" );
        assertEquals( "Weekly", api( "alice", "GET", events + "/" + listed.path( 0 ).path( "id" ).asText(), null, 200 ).path( "summary" ).asText() );
    }

    @Test
    public void eventsRefused() throws Exception {
        String events = "/calendar/" + sharedCalendar( "Read only" ) + "/event";
        String event = events + "/" + api( "admin", "POST", events, "{\"summary\":\"Kept\",\"start\":1000,\"end\":2000}", 201 ).path( "id" ).asText();
        // commit trims the blank summary to an empty string, and the manager's
        // ClientMessageException becomes a 400 with code event_invalid.
        assertEquals( "event_invalid", api( "admin", "POST", events, "{\"summary\":\" \",\"start\":1000,\"end\":2000}", 400 ).path( "code" ).asText() );
        // An end of 500 before the start of 1000 is refused the same way.
        api( "admin", "PATCH", event, "{\"end\":500}", 400 );
        // A READ share fails requireWritable with 403 before anything is stored.
        assertEquals( "calendar_write_required", api( "alice", "POST", events, "{\"summary\":\"Mine\",\"start\":1000,\"end\":2000}", 403 ).path( "code" ).asText() );
        api( "alice", "PATCH", event, "{\"summary\":\"Hers\"}", 403 );
        api( "alice", "DELETE", event, null, 403 );
        // bob cannot see the calendar, so even its event list is not found.
        api( "bob", "GET", events, null, 404 );
        // A GUID that names no event of this calendar makes resolve return null, which answers
        // 404.
        api( "admin", "GET", events + "/" + ADMIN, null, 404 );
        // None of the refused requests changed the stored event.
        assertEquals( "Kept", api( "admin", "GET", event, null, 200 ).path( "summary" ).asText() );
    }
}
