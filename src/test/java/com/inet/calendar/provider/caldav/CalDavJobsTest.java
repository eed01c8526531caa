/*
 * Drives the plug-in's CalDAV server over HTTP: creating, changing, listing, querying, downloading
 * and deleting events, and the status codes returned for missing rights or unsupported content. It
 * then subscribes calendars of that same server as ICS or CalDAV sources and checks detection,
 * stored ids, incremental and reset syncs, write-through and periodic scheduling. The static
 * helpers build iCalendar text and send requests as admin through TestHost. storedIds reads the
 * storage directly, so tests can see whether a sync kept or recreated events.
 */
package com.inet.calendar.provider.caldav;

import static com.inet.standin.TestHost.awaitSync;
import static com.inet.standin.TestHost.calendarSettings;
import static com.inet.standin.TestHost.createCalendar;
import static com.inet.standin.TestHost.send;
import static com.inet.standin.TestHost.service;
import static com.inet.standin.TestHost.serviceResponse;
import static com.inet.standin.TestHost.share;
import static com.inet.standin.TestHost.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.JobState;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.sync.CalendarSyncService.SyncState;
import com.inet.id.GUID;
import com.inet.standin.TestHost;
import com.sun.net.httpserver.HttpServer;

/**
 * The CalDAV server, the ICS and CalDAV subscriptions, their detection and their synchronization, through the start.
 */
public class CalDavJobsTest {

    /**
     * Body of a CalDAV calendar-query REPORT that asks for the ETag and the calendar data. The %s
     * slot sits inside the VEVENT comp-filter and takes a time-range or a prop-filter.
     */
    private static final String REPORT = "<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:prop><D:getetag/><C:calendar-data/></D:prop>"
                                         + "<C:filter><C:comp-filter name=\"VCALENDAR\"><C:comp-filter name=\"VEVENT\">%s</C:comp-filter></C:comp-filter></C:filter></C:calendar-query>";

    /** One VEVENT on the day (yyyyMMdd) from 10 to 11 UTC, with further property lines. */
    static String event( String uid, String summary, String day, String more ) {
        // Times are UTC (Z suffix) from 10 to 11 on the given day. The extra property lines go
        // straight before END:VEVENT, so each must already end in CRLF.
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20300101T000000Z\r\nDTSTART:" + day + "T100000Z\r\nDTEND:" + day + "T110000Z\r\nSUMMARY:" + summary
               + "\r\n" + more + "END:VEVENT\r\n";
    }

    static String ics( String... events ) {
        // Joins VEVENT blocks into one VCALENDAR. Blocks sharing a UID form a series master with
        // its overrides.
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + String.join( "", events ) + "END:VCALENDAR\r\n";
    }

    static int put( String calendarId, String uid, String ics ) {
        // Writes one resource named after the UID under the calendar collection. The tests expect
        // 201 for a new resource and 204 for a replaced one.
        return send( "admin", "PUT", "/caldav/" + calendarId + "/" + uid + ".ics", ics ).statusCode();
    }

    static String download( String calendarId ) {
        // The .ics path next to the collection returns the whole calendar as one iCalendar
        // document. Tests use it to see what a calendar or subscription currently holds.
        return send( "admin", "GET", "/caldav/" + calendarId + ".ics", null ).body();
    }

    /** Creates a subscription of the given type to a calendar of the plug-in's own CalDAV server, as admin. */
    static String subscribe( String name, String type, String url, int minutes ) {
        // syncInterval is in minutes, and the admin credentials are passed on to the source URL.
        return createCalendar( "admin", name, Map.of( "externalSourceType", type, "url", url, "username", "admin", "password", "admin", "syncInterval", minutes ) );
    }

    static Set<GUID> storedIds( String calendarId ) {
        Set<GUID> ids = new HashSet<>();
        // eventIds yields an iterator. Collecting it into a set lets tests compare ids across
        // syncs regardless of order.
        CalendarStorage.INSTANCE.eventIds( GUID.valueOf( calendarId ) ).forEachRemaining( ids::add );
        return ids;
    }

    @Test
    public void caldavServer() {
        String cal = createCalendar( "admin", "Dav server", Map.of( "color", "#336699" ) );
        String base = "/caldav/" + cal + "/";
        // OPTIONS must advertise calendar-access in the DAV header and REPORT in Allow.
        HttpResponse<String> options = send( "admin", "OPTIONS", base, null );
        assertTrue( options.headers().firstValue( "DAV" ).orElse( "" ).contains( "calendar-access" ) );
        assertTrue( options.headers().firstValue( "Allow" ).orElse( "" ).contains( "REPORT" ) );

        String master = event( "job1", "Standup", "20300107", "RRULE:FREQ=DAILY;COUNT=5\r\n" );
        // The second PUT with the same UID replaces the resource. It renames the master and adds
        // an override moving the 9 January occurrence.
        assertEquals( 201, put( cal, "job1", ics( master ) ), "a new event" );
        assertEquals( 204, put( cal, "job1", ics( master.replace( "Standup", "Standup changed" ),
                                                  event( "job1", "Moved", "20300109", "RECURRENCE-ID:20300109T100000Z\r\n" ) ) ),
                      "a changed event with an override" );

        // Depth 0 describes only the root collection, so no calendar id may appear. Depth 1 then
        // lists each calendar as a child with its name, colour, ctag and write privilege.
        String root = send( "admin", "PROPFIND", "/caldav/", null, "Depth", "0" ).body();
        assertTrue( root.contains( "<D:displayname>CalDAV</D:displayname>" ) && !root.contains( cal ), root );
        root = send( "admin", "PROPFIND", "/caldav/", null, "Depth", "1" ).body();
        assertTrue( root.contains( "<D:href>/caldav/" + cal + "/</D:href>" ) && root.contains( "<D:displayname>Dav server</D:displayname>" ) && root.contains( ">#336699<" )
                    && root.contains( "<CS:getctag>2/" ) && root.contains( "<D:write/>" ), root );
        // Depth 1 on a calendar lists each event resource with a quoted ETag.
        String list = send( "admin", "PROPFIND", base, "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getetag/></D:prop></D:propfind>", "Depth", "1" ).body();
        assertTrue( list.contains( base + "job1.ics</D:href>" ) && list.contains( "<D:getetag>\"" ), list );

        // The daily series covers 7 to 11 January 2030, so a range on the 9th matches it, and the
        // response must include the override for that day. February lies past COUNT=5, so nothing
        // matches there.
        String inRange = send( "admin", "REPORT", base, String.format( REPORT, "<C:time-range start=\"20300109T000000Z\" end=\"20300110T000000Z\"/>" ), "Depth", "1" ).body();
        assertTrue( inRange.contains( "job1.ics" ) && inRange.contains( "RECURRENCE-ID:20300109T100000Z" ), inRange );
        assertFalse( send( "admin", "REPORT", base, String.format( REPORT, "<C:time-range start=\"20300201T000000Z\" end=\"20300202T000000Z\"/>" ) ).body().contains( "job1" ) );
        // The prop-filter text goes in as a format argument, so its own %s survives the first
        // format and is filled by the second. A LAST-MODIFIED start in 2020 matches the event just
        // written; one in 2099 matches nothing.
        String lastModified = String.format( REPORT, "<C:prop-filter name=\"LAST-MODIFIED\"><C:time-range start=\"%s\"/></C:prop-filter>" );
        assertTrue( send( "admin", "REPORT", base, String.format( lastModified, "20200101T000000Z" ) ).body().contains( "job1.ics" ) );
        assertFalse( send( "admin", "REPORT", base, String.format( lastModified, "20990101T000000Z" ) ).body().contains( "job1.ics" ) );
        // multiget returns the data of exactly the listed hrefs, here the changed master.
        String multiget = send( "admin", "REPORT", base, "<C:calendar-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:href>" + base
                                                         + "job1.ics</D:href></C:calendar-multiget>" ).body();
        assertTrue( multiget.contains( "<C:calendar-data>" ) && multiget.contains( "SUMMARY:Standup changed" ), multiget );

        // A GET on the single resource returns the whole series, override included.
        assertTrue( send( "admin", "GET", base + "job1.ics", null ).body().contains( "SUMMARY:Moved" ) );
        // The whole-calendar download is an attachment named after the display name and carries
        // X-WR-CALNAME.
        HttpResponse<String> whole = send( "admin", "GET", "/caldav/" + cal + ".ics", null );
        assertEquals( "attachment; filename=\"Dav server.ics\"", whole.headers().firstValue( "Content-Disposition" ).orElse( null ) );
        assertTrue( whole.body().contains( "X-WR-CALNAME:Dav server" ) && whole.body().contains( "UID:job1" ) );
        // A GET on the collection returns an HTML page. It must be filled in, with no ${
        // placeholder left.
        String page = send( "admin", "GET", base, null ).body();
        assertTrue( page.contains( "Dav server" ) && page.contains( "#336699" ) && !page.contains( "${" ), page );
        // A colour value containing markup must appear HTML-escaped in the page.
        String marked = createCalendar( "admin", "Dav marked", Map.of( "color", "<b>blue</b>" ) );
        page = send( "admin", "GET", "/caldav/" + marked + "/", null ).body();
        assertTrue( page.contains( "solid &lt;b&gt;blue&lt;/b&gt;;" ), page );

        // After a delete (204) the resource leaves the listing, and a second delete of the same
        // path gives 404.
        assertEquals( 204, send( "admin", "DELETE", base + "job1.ics", null ).statusCode() );
        assertFalse( send( "admin", "PROPFIND", base, null, "Depth", "1" ).body().contains( "job1.ics" ) );
        assertEquals( 404, send( "admin", "DELETE", base + "job1.ics", null ).statusCode() );
    }

    @Test
    public void caldavServerRefuses() throws Exception {
        // A calendar shared with two user ids, one with ADMIN rights and one with READ rights.
        JsonNode saved = service( "admin", "calendar.save", Map.of( "values", Map.of( "name", "Dav shared" ), "shares",
                                                                     List.of( share( "092e8c42aebe4bf691b87805da63afe0", "user", "ADMIN" ),
                                                                              share( "1b9f5a0b4de0494d9c9ad9e4f6f3fc11", "user", "READ" ) ) ) );
        String base = "/caldav/" + saved.path( "calendarId" ).asText() + "/";
        assertEquals( 201, send( "admin", "PUT", base + "r1.ics", ics( event( "r1", "Fixed", "20300107", "" ) ) ).statusCode() );
        // alice sees read but not write privilege, and her PUT and DELETE are refused with 403.
        String privileges = send( "alice", "PROPFIND", base, null ).body();
        assertTrue( privileges.contains( "<D:read/>" ) && !privileges.contains( "<D:write/>" ), privileges );
        assertEquals( 403, send( "alice", "PUT", base + "r1.ics", ics( event( "r1", "Changed", "20300107", "" ) ) ).statusCode() );
        assertEquals( 403, send( "alice", "DELETE", base + "r1.ics", null ).statusCode() );
        // bob gets 404 instead of 403, so a calendar without access cannot be told apart from a
        // missing one. The same holds for HEAD on its download.
        assertEquals( 404, send( "bob", "PROPFIND", base, null ).statusCode(), "no permission looks like no calendar" );
        assertEquals( 404, send( "bob", "HEAD", "/caldav/" + saved.path( "calendarId" ).asText() + ".ics", null ).statusCode() );

        // A calendar holding only a VTODO is refused with 403, and the body names the
        // supported-calendar-component precondition.
        HttpResponse<String> bad = send( "admin", "PUT", base + "r2.ics", "BEGIN:VCALENDAR\r\nBEGIN:VTODO\r\nUID:r2\r\nEND:VTODO\r\nEND:VCALENDAR\r\n" );
        assertEquals( 403, bad.statusCode() );
        assertTrue( bad.body().contains( "supported-calendar-component" ), bad.body() );
        assertEquals( 404, send( "admin", "PROPFIND", "/caldav/not-a-calendar/", null ).statusCode() );
    }

    @Test
    public void detection() {
        String cal = createCalendar( "admin", "Detect me", Map.of( "color", "#118844" ) );
        String dav = url() + "/caldav/" + cal + "/";
        // A .ics URL is detected as a read-only ICS feed, with the display name of the calendar
        // behind it.
        JsonNode ics = service( "admin", "calendar.detectCalendar", Map.of( "url", url() + "/caldav/" + cal + ".ics", "username", "admin", "password", "admin" ) );
        assertEquals( "ICS", ics.path( "type" ).asText() );
        assertEquals( "Detect me", ics.path( "displayName" ).asText() );
        assertTrue( ics.path( "readOnly" ).asBoolean() );
        // The collection URL is detected as CALDAV with name and colour, and it is writable.
        // readOnly is compared as the text false.
        JsonNode caldav = service( "admin", "calendar.detectCalendar", Map.of( "url", dav, "username", "admin", "password", "admin" ) );
        assertEquals( List.of( "CALDAV", "Detect me", "#118844", "false" ),
                      List.of( caldav.path( "type" ).asText(), caldav.path( "displayName" ).asText(), caldav.path( "color" ).asText(), caldav.path( "readOnly" ).asText() ) );

        // Without credentials, detectAuth reports that Basic authentication is required.
        JsonNode auth = service( "admin", "calendar.detectAuth", Map.of( "url", dav ) );
        assertTrue( auth.path( "required" ).asBoolean() );
        assertEquals( "Basic", auth.path( "mechanism" ).asText() );
        // A wrong password yields the localized authfailed text in errorMessage, not an exception.
        assertEquals( CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.authfailed" ),
                      service( "admin", "calendar.detectCalendar", Map.of( "url", dav, "username", "admin", "password", "wrong" ) ).path( "errorMessage" ).asText() );
        String invalid = CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.urlinvalid" );
        // Text that is not a URL gets the urlinvalid message. detectAuth with a URL lacking a host
        // answers HTTP 400 with that same message as body.
        assertEquals( invalid, service( "admin", "calendar.detectCalendar", Map.of( "url", "no url" ) ).path( "errorMessage" ).asText() );
        HttpResponse<String> badAuth = serviceResponse( "admin", "calendar.detectAuth", Map.of( "url", "http:///x" ) );
        assertEquals( 400, badAuth.statusCode() );
        assertEquals( invalid, badAuth.body() );
    }

    @Test
    public void icsSubscription() throws Exception {
        String source = createCalendar( "admin", "Ics source", Map.of() );
        put( source, "ics1", ics( event( "ics1", "First", "20300107", "" ) ) );
        put( source, "ics2", ics( event( "ics2", "Second", "20300108", "" ) ) );
        // The subscription polls the source's whole-calendar download every 10 minutes.
        String sub = subscribe( "Ics sub", "ICS", url() + "/caldav/" + source + ".ics", 10 );
        assertEquals( JobState.OK, awaitSync( sub, null ).getStatus() );
        assertTrue( download( sub ).contains( "SUMMARY:First" ) && download( sub ).contains( "SUMMARY:Second" ) );
        // An ICS subscription is read-only: CalDAV PUT and DELETE get 403, and saving a one-hour
        // event through the service is refused as well.
        assertEquals( 403, put( sub, "ics3", ics( event( "ics3", "Third", "20300107", "" ) ) ), "read-only" );
        assertEquals( 403, send( "admin", "DELETE", "/caldav/" + sub + "/ics1.ics", null ).statusCode() );
        assertNotEquals( 200, serviceResponse( "admin", "calendar.event.save", Map.of( "targetCalendarId", sub, "summary", "Local", "startTime", 1_900_000_000_000L,
                                                                                       "endTime", 1_900_003_600_000L ) ).statusCode() );

        // The socket is opened before the source changes, so the status frame of the following
        // sync can be received.
        try( TestHost.Socket socket = new TestHost.Socket( "admin" ) ) {
            socket.init( "2030-01-07", "month" );
            put( source, "ics1", ics( event( "ics1", "First changed", "20300107", "" ) ) );
            send( "admin", "DELETE", "/caldav/" + source + "/ics2.ics", null );
            // The sync must pick up both the changed summary and the deletion of ics2.
            SyncState state = awaitSync( sub, false );
            assertTrue( download( sub ).contains( "SUMMARY:First changed" ) && !download( sub ).contains( "Second" ) );
            JsonNode settings = calendarSettings( "admin", sub );
            assertEquals( "OK", settings.path( "syncStatus" ).asText() );
            // The settings must report the same last-run instant as the sync state.
            assertEquals( state.getLastRun().toString(), settings.path( "syncLastSync" ).asText() );
            // the subscription's OK status is pushed; next fails when no frame comes within 10 s
            JsonNode status = socket.next( "calendar.sync.status" );
            // Frames for other sources, or other statuses, may arrive first, so they are skipped
            // until one names this subscription with OK.
            while( !( status.path( "sourceId" ).asText() + " " + status.path( "status" ).asText() ).equals( sub + " OK" ) ) {
                status = socket.next( "calendar.sync.status" );
            }
        }
    }

    @Test
    public void icsUpsertAndRemoval() throws Exception {
        String source = createCalendar( "admin", "Ics rules source", Map.of() );
        String master = event( "up1", "Series", "20300107", "RRULE:FREQ=DAILY;COUNT=3\r\n" );
        String override = event( "up1", "Override", "20300108", "RECURRENCE-ID:20300108T100000Z\r\n" );
        // The master and its override share the UID up1, and up2 is separate, so three events are
        // stored.
        put( source, "up1", ics( master, override ) );
        put( source, "up2", ics( event( "up2", "Other", "20300110", "" ) ) );
        String sub = subscribe( "Ics rules", "ICS", url() + "/caldav/" + source + ".ics", 10 );
        awaitSync( sub, null );
        Set<GUID> first = storedIds( sub );
        assertEquals( 3, first.size() );

        // Syncing an unchanged feed again must not recreate events, so the ids stay the same.
        awaitSync( sub, false );
        assertEquals( first, storedIds( sub ), "an unchanged feed keeps every stored event" );

        // up1 is replaced by its master alone, so the stored override has to go while the master
        // keeps its id.
        put( source, "up1", ics( master.replace( "Series", "Series changed" ) ) );
        awaitSync( sub, false );
        Set<GUID> second = storedIds( sub );
        assertEquals( 2, second.size(), "the vanished override is removed" );
        assertTrue( first.containsAll( second ), "changed events keep their stored ids" );
        assertTrue( download( sub ).contains( "Series changed" ) && !download( sub ).contains( "Override" ) );
    }

    @Test
    public void caldavSubscription() throws Exception {
        String remote = createCalendar( "admin", "Dav remote", Map.of( "color", "#aa5500" ) );
        put( remote, "dav1", ics( event( "dav1", "Remote one", "20300110", "" ) ) );
        // A CALDAV subscription points at the collection URL. The remote name, colour and
        // writability are then shown in the settings.
        String sub = subscribe( "Dav sub", "CALDAV", url() + "/caldav/" + remote + "/", 10 );
        assertEquals( JobState.OK, awaitSync( sub, null ).getStatus() );
        assertTrue( download( sub ).contains( "SUMMARY:Remote one" ) );
        JsonNode settings = calendarSettings( "admin", sub );
        assertEquals( "Dav remote/#aa5500/false", settings.path( "remoteName" ).asText() + "/" + settings.path( "remoteColor" ).asText() + "/"
                                                  + settings.path( "readOnly" ).asText() );

        // A HashMap, because Map.of is immutable and the update below adds the id and source
        // calendar. The times are one hour apart in epoch milliseconds.
        Map<String, Object> changes = new HashMap<>( Map.of( "targetCalendarId", sub, "summary", "Local new", "startTime", 1_900_000_000_000L, "endTime", 1_900_003_600_000L ) );
        String eventId = service( "admin", "calendar.event.save", changes ).path( "eventId" ).asText();
        // Saving into a CalDAV subscription writes the event through to the remote calendar. The
        // update replaces it there, and the delete removes it.
        assertTrue( download( remote ).contains( "SUMMARY:Local new" ), "a new event is written to the remote calendar" );
        changes.putAll( Map.of( "id", eventId, "sourceCalendarId", sub, "summary", "Local changed" ) );
        service( "admin", "calendar.event.save", changes );
        assertTrue( download( remote ).contains( "SUMMARY:Local changed" ) && !download( remote ).contains( "Local new" ) );
        service( "admin", "calendar.event.delete", Map.of( "calendarId", sub, "eventId", eventId ) );
        assertFalse( download( remote ).contains( "Local changed" ) );

        // After the write-through round the remote holds only dav1 again. A reset sync must store
        // it under a new id, sharing none with before.
        Set<GUID> before = storedIds( sub );
        assertEquals( JobState.OK, awaitSync( sub, true ).getStatus() );
        Set<GUID> after = storedIds( sub );
        assertEquals( 1, after.size() );
        assertTrue( Collections.disjoint( before, after ), "a reset drops the events and loads them again" );
    }

    @Test
    public void caldavIncrementalSync() throws Exception {
        String remote = createCalendar( "admin", "Dav inc remote", Map.of() );
        String master = event( "inc1", "Series", "20300107", "RRULE:FREQ=DAILY;COUNT=3\r\n" );
        // Master plus override are stored as two events.
        put( remote, "inc1", ics( master, event( "inc1", "Override", "20300108", "RECURRENCE-ID:20300108T100000Z\r\n" ) ) );
        String sub = subscribe( "Dav inc", "CALDAV", url() + "/caldav/" + remote + "/", 10 );
        awaitSync( sub, null );
        GUID subId = GUID.valueOf( sub );
        assertEquals( 2, storedIds( sub ).size() );
        // After a sync the saved CalDAV state holds a positive lastModfied, which the next run
        // uses to ask only for changes.
        assertTrue( CalendarStorage.INSTANCE.loadCalendarState( subId, CalDavState.class ).lastModfied > 0 );

        // The changed master without its override, plus a new event, must leave two stored events:
        // the changed master and the new one.
        put( remote, "inc1", ics( master.replace( "Series", "Series changed" ) ) );
        put( remote, "inc2", ics( event( "inc2", "Added", "20300110", "" ) ) );
        awaitSync( sub, false );
        assertEquals( 2, storedIds( sub ).size(), "the override missing from the changed series is removed" );
        assertTrue( download( sub ).contains( "Series changed" ) && download( sub ).contains( "Added" ) );
        assertTrue( CalendarStorage.INSTANCE.loadCalendarState( subId, CalDavState.class ).lastModfied > 0, "events just received are known" );

        // inc2 is deleted at the source, and old is written with a LAST-MODIFIED before the last
        // run. An incremental sync removes inc2 but skips old. Seeing a remote event it does not
        // know, it resets lastModfied to 0, so the next sync is full and loads old.
        send( "admin", "DELETE", "/caldav/" + remote + "/inc2.ics", null );
        put( remote, "old", ics( event( "old", "Old", "20300111", "LAST-MODIFIED:20200101T000000Z\r\n" ) ) );
        awaitSync( sub, false );
        assertFalse( download( sub ).contains( "Added" ), "deleted at the source" );
        assertFalse( download( sub ).contains( "SUMMARY:Old" ), "not modified since the last run" );
        assertEquals( 0, CalendarStorage.INSTANCE.loadCalendarState( subId, CalDavState.class ).lastModfied, "an unknown remote event asks for a full sync" );
        awaitSync( sub, false );
        assertTrue( download( sub ).contains( "SUMMARY:Old" ) );

        // a server may list the collection after its members, or not at all
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        // A server on a free port (port 0) that answers every request with a multistatus listing a
        // member before the collection itself. listCalendarPaths must return just the member's
        // name without .ics and skip the collection.
        server.createContext( "/", exchange -> {
            byte[] body = ( "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/cal/m1.ics</D:href></D:response>"
                            + "<D:response><D:href>/cal/</D:href></D:response></D:multistatus>" ).getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 207, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
        try {
            assertEquals( List.of( "m1" ), new CalDavClient( "http://localhost:" + server.getAddress().getPort() + "/cal", null ).listCalendarPaths() );
        } finally {
            // Stopped in finally, so the server goes away even when the assertion fails.
            server.stop( 0 );
        }
    }

    @Test
    public void periodicSync() throws Exception {
        String source = createCalendar( "admin", "Periodic source", Map.of() );
        String url = url() + "/caldav/" + source + ".ics";
        // An interval of half a minute is refused with 400 and the localized syncinterval message.
        Map<String, Object> tooShort = Map.of( "name", "Too short", "externalSourceType", "ICS", "url", url, "username", "admin", "password", "admin", "syncInterval", 0.5 );
        HttpResponse<String> refused = serviceResponse( "admin", "calendar.save", Map.of( "values", tooShort ) );
        assertEquals( 400, refused.statusCode() );
        assertEquals( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.provider.syncinterval" ), refused.body() );

        String gone = createCalendar( "admin", "Periodic gone", Map.of() );
        // failing reads a calendar that is deleted later, every minute, and good reads a live one
        // every two minutes.
        String failing = subscribe( "Periodic failing", "ICS", url() + "/caldav/" + gone + ".ics", 1 );
        String good = subscribe( "Periodic good", "ICS", url, 2 );
        awaitSync( failing, null );
        SyncState first = awaitSync( good, null );
        Instant next = first.getNextRun();
        assertNotNull( next );
        // The next run lies one 2-minute interval after the first run. Some of that time has
        // already passed by this check, so 100 to 120 seconds are accepted.
        long wait = Duration.between( Instant.now(), next ).getSeconds();
        assertTrue( wait > 100 && wait <= 120, "the first periodic run comes one interval after saving: " + wait );

        // Once its source is deleted, the failing subscription's next sync ends in ERROR, with the
        // source id in the message. The last run stays set, the settings show ERROR, and a next
        // run stays planned.
        service( "admin", "calendar.delete", Map.of( "calendarId", gone ) );
        SyncState failed = awaitSync( failing, false );
        assertEquals( JobState.ERROR, failed.getStatus() );
        assertTrue( failed.getLastError() != null && failed.getLastError().contains( gone ), failed.getLastError() );
        assertNotNull( failed.getLastRun(), "the last good run is kept" );
        assertEquals( "ERROR", calendarSettings( "admin", failing ).path( "syncStatus" ).asText() );
        assertNotNull( CalendarManager.getInstance().getSyncService().getState( GUID.valueOf( failing ) ).getNextRun(), "the failing source stays scheduled" );

        // A further sync of good must not shift the schedule: the next run stays 120 s after the
        // first run's last run, within 1 s.
        SyncState again = awaitSync( good, false );
        assertEquals( JobState.OK, again.getStatus() );
        assertTrue( Math.abs( Duration.between( first.getLastRun().plusSeconds( 120 ), again.getNextRun() ).toMillis() ) < 1000,
                    "calendar.sync keeps the next run one interval after the last run" );
    }
}
