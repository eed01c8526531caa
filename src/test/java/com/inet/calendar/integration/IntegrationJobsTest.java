/*
 * Tests the extensions the plug-in registers with host plug-ins: backup and restore, the reindex
 * status, event logs, cleanup after a user is deleted, the ticket page, importing events from
 * attachments and help providers. Each test calls TestHost's /standin HTTP routes or services as
 * admin or alice, then checks the results in the JSON answers or directly in
 * CalendarStorage.INSTANCE and CalendarSearch.INSTANCE. The helpers at the end create shared
 * calendars and one-hour events, insist on status 200 before parsing JSON, filter event log
 * entries by calendar id, query the search index for one calendar and attach ICS text to a ticket.
 * Several tests poll, waiting at most 50 × 100 ms, for work the host finishes in the background.
 */
package com.inet.calendar.integration;

import static com.inet.standin.TestHost.share;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.standin.TestHost;
import com.inet.standin.Users;

/**
 * The extensions the plug-in registers with the optional host plug-ins, called through the start's /standin routes as the host would.
 */
public class IntegrationJobsTest {

    /**
     * User ids of admin and alice, taken once from authenticating them, used as share user ids and
     * as the expected share owner.
     */
    static final String ADMIN = Users.authenticate( "admin", "admin" ).toString(), ALICE = Users.authenticate( "alice", "alice" ).toString();

    @Test
    public void backupAndRestore() throws Exception {
        // share with "ADMIN" gives admin full rights on the new calendar.
        String cal = calendar( "Backed up", share( ADMIN, "user", "ADMIN" ) );
        String event = event( cal, "Kept in the backup", System.currentTimeMillis() + 86_400_000L );
        JsonNode backup = json( TestHost.send( "admin", "POST", "/standin/backup", null ) );
        String dir = backup.path( "dir" ).asText();
        assertTrue( Files.size( Path.of( dir, "calendar.zip" ) ) > 0 );
        JsonNode task = backup.path( "tasks" ).get( 0 );
        assertEquals( "calendar", task.path( "key" ).asText() );
        // The progress values are reported in order; the last one must be 100.
        assertEquals( 100, task.path( "progress" ).get( task.path( "progress" ).size() - 1 ).asInt() );
        // The task details must read as a count, possibly with grouping commas, followed by "
        // files".
        assertTrue( task.path( "content" ).path( "taskDetails" ).path( "calendar" ).get( 0 ).asText().matches( "[\\d,]+ files" ), task.toString() );

        TestHost.service( "admin", "calendar.delete", Map.of( "calendarId", cal ) );
        assertNull( CalendarStorage.INSTANCE.getCalendarMeta( GUID.valueOf( cal ) ) );
        // After the delete, neither the calendar's meta data nor any index entry for it may
        // remain.
        assertTrue( indexed( cal ).isEmpty() );
        // Each listed version passed to restore is refused with 400, and the answer names that
        // version.
        for( String unsupported : List.of( "27.1", "26.4" ) ) {
            HttpResponse<String> refused = TestHost.send( "admin", "POST", "/standin/restore?version=" + unsupported + "&dir=" + dir, null );
            assertEquals( 400, refused.statusCode(), unsupported );
            assertTrue( refused.body().contains( unsupported ), refused.body() );
        }
        // Without a version parameter the restore is accepted.
        assertEquals( 200, TestHost.send( "admin", "POST", "/standin/restore?dir=" + dir, null ).statusCode() );
        assertEquals( "Backed up", CalendarStorage.INSTANCE.getCalendarMeta( GUID.valueOf( cal ) ).getName() );
        assertEquals( "Kept in the backup", CalendarStorage.INSTANCE.loadEvent( GUID.valueOf( cal ), GUID.valueOf( event ) ).getSummary() );
        // Waits up to 5 seconds for the restore's reindex to bring the event back into the index.
        for( int i = 0; i < 50 && indexed( cal ).isEmpty(); i++ ) {
            Thread.sleep( 100 );
        }
        assertEquals( 1, indexed( cal ).size(), "the restore reindexes" );
    }

    @Test
    public void reindexShowsProgressAndDetails() throws Exception {
        event( calendar( "Reindexed", share( ADMIN, "user", "ADMIN" ) ), "Indexed", System.currentTimeMillis() );
        assertEquals( "The action has been started.", json( TestHost.send( "admin", "POST", "/standin/cache/calendarReindex", null ) ).path( "message" ).asText() );
        // The calendar index is the first entry of the cache list.
        JsonNode cache = json( TestHost.send( "admin", "GET", "/standin/cache", null ) ).get( 0 );
        // Polls up to 5 seconds; on every poll while it runs, the Reindex action must be disabled.
        for( int i = 0; i < 50 && cache.path( "polling" ).asBoolean(); i++ ) {
            assertFalse( cache.path( "action" ).path( "enabled" ).asBoolean(), "disabled while it runs" );
            Thread.sleep( 100 );
            cache = json( TestHost.send( "admin", "GET", "/standin/cache", null ) ).get( 0 );
        }
        assertEquals( "Calendar search index", cache.path( "title" ).asText() );
        // The details are "Indexed: " followed by a count that may contain grouping commas.
        assertTrue( cache.path( "details" ).asText().matches( "Indexed: [\\d,]+" ), cache.toString() );
        assertEquals( 100, cache.path( "progress" ).asInt() );
        assertTrue( cache.path( "action" ).path( "enabled" ).asBoolean() );
        assertEquals( "Reindex", cache.path( "action" ).path( "title" ).asText() );
    }

    @Test
    public void eventLogsShowCalendarChangesAndSyncs() throws Exception {
        String cal = calendar( "Logged", share( ADMIN, "user", "ADMIN" ) );
        // Renames the calendar and adds a READ share for alice in one save.
        TestHost.service( "admin", "calendar.save", Map.of( "calendarId", cal, "values", Map.of( "name", "Logged again" ),
                                                            "shares", List.of( share( ADMIN, "user", "ADMIN" ), share( ALICE, "user", "READ" ) ) ) );
        TestHost.service( "admin", "calendar.delete", Map.of( "calendarId", cal ) );
        List<String> types = new ArrayList<>();
        for( JsonNode entry : entries( "calendar", cal ) ) {
            types.add( entry.path( "eventlog.type" ).asText() + " " + entry.path( "Calendar name" ).asText() + " " + entry.path( "Calendar type" ).asText() );
        }
        // Creation logs CalendarCreated then ShareAdded for admin; the save logs CalendarChanged
        // then ShareAdded for alice. Each entry shows the name in force at that step, so the
        // rename takes effect from CalendarChanged on.
        assertEquals( List.of( "CalendarCreated Logged SHARED", "ShareAdded Logged SHARED", "CalendarChanged Logged again SHARED",
                               "ShareAdded Logged again SHARED", "CalendarDeleted Logged again SHARED" ), types );

        String source = calendar( "Sync source", share( ADMIN, "user", "ADMIN" ) );
        // Creates an ICS subscription whose URL points to the host's caldav feed of the source
        // calendar, with a token in the query and credentials.
        String subscribed = TestHost.service( "admin", "calendar.save", Map.of( "values", Map.of( "name", "Subscribed", "externalSourceType", "ICS", "url",
                                                                              TestHost.url() + "/caldav/" + source + ".ics?token=s3cret", "username", "admin", "password", "admin" ) ) )
                                    .path( "calendarId" ).asText();
        // Waits up to 5 seconds until the sync log holds its three entries for the subscription.
        for( int i = 0; i < 50 && entries( "calendar-sync", subscribed ).size() < 3; i++ ) {
            Thread.sleep( 100 );
        }
        List<String> syncs = new ArrayList<>();
        entries( "calendar-sync", subscribed ).forEach( entry -> syncs.add( entry.path( "eventlog.type" ).asText() + " " + entry.path( "Provider" ).asText() ) );
        assertEquals( List.of( "SyncRequested ICS", "SyncStarted ICS", "SyncFinished ICS" ), syncs );
        // The subscription's first calendar log entry mentions the source feed's file name.
        assertTrue( entries( "calendar", subscribed ).get( 0 ).toString().contains( source + ".ics" ) );
        // The token value from the subscription URL must appear nowhere in the calendar log.
        assertFalse( TestHost.send( "admin", "GET", "/standin/eventlog/calendar", null ).body().contains( "s3cret" ), "secrets are redacted" );
    }

    @Test
    public void deletedUserLosesSharesAndOrphanedCalendarsGo() throws Exception {
        String carol = Users.authenticate( "carol", "carol" ).toString();
        // Carol is the only ADMIN of this calendar; alice only reads it.
        String orphaned = calendar( "Carol's", share( carol, "user", "ADMIN" ), share( ALICE, "user", "READ" ) );
        String kept = calendar( "Shared with Carol", share( ADMIN, "user", "ADMIN" ), share( carol, "user", "WRITE" ) );
        assertTrue( json( TestHost.send( "admin", "POST", "/standin/deleteuser/" + carol, null ) ).path( "deleted" ).asBoolean() );
        // With its only ADMIN gone, the calendar is deleted even though alice still shares it.
        assertNull( CalendarStorage.INSTANCE.getCalendarMeta( GUID.valueOf( orphaned ) ) );
        // The other calendar just loses carol's WRITE share, leaving admin as its only share.
        assertEquals( List.of( GUID.valueOf( ADMIN ) ), CalendarStorage.INSTANCE.getCalendarMeta( GUID.valueOf( kept ) ).getShares().stream().map( s -> s.getUserId() ).toList() );
    }

    @Test
    public void ticketPageShowsTheCalendarTemplate() throws Exception {
        JsonNode extensions = json( TestHost.send( "alice", "GET", "/standin/ticketpage/7", null ) );
        assertEquals( 1, extensions.size() );
        assertEquals( "calendar", extensions.get( 0 ).path( "name" ).asText() );
        assertTrue( extensions.get( 0 ).path( "defaultVisible" ).asBoolean() );
        assertTrue( extensions.get( 0 ).path( "template" ).asText().contains( "calendar-ticketpage" ) );
    }

    @Test
    public void attachmentEventIsImportedOnce() throws Exception {
        // Sets the serverurl system property, which stays set for the rest of the JVM, to the host
        // URL with a trailing slash; the event URLs checked below begin with the same URL.
        System.setProperty( "serverurl", TestHost.url() + "/" );
        String target = calendar( "Ticket imports", share( ADMIN, "user", "ADMIN" ) );
        // Admin has only READ on this calendar, so it must not count as writable for admin.
        String readOnly = calendar( "Read only for admin", share( ALICE, "user", "ADMIN" ), share( ADMIN, "user", "READ" ) );
        String uid = GUID.generateNew().toString();
        // The iCalendar text uses CRLF line ends and holds a weekly series of three with one moved
        // instance that carries a RECURRENCE-ID and the same UID.
        String path = attach( 4711, "invite.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
            + "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTART:20300107T090000Z\r\nDTEND:20300107T100000Z\r\nSUMMARY:Weekly " + uid + "\r\nRRULE:FREQ=WEEKLY;COUNT=3\r\nEND:VEVENT\r\n"
            + "BEGIN:VEVENT\r\nUID:" + uid + "\r\nRECURRENCE-ID:20300114T090000Z\r\nDTSTART:20300114T110000Z\r\nDTEND:20300114T120000Z\r\nSUMMARY:Moved " + uid + "\r\nEND:VEVENT\r\n"
            + "END:VCALENDAR\r\n" );
        JsonNode status = TestHost.service( "admin", "calendar.attachmentevent.status", Map.of( "attachmentPath", path ) );
        assertFalse( status.path( "imported" ).asBoolean() );
        assertTrue( status.path( "writableCalendars" ).toString().contains( target ) );
        assertFalse( status.path( "writableCalendars" ).toString().contains( readOnly ) );

        // The save imports the attachment's events into the target calendar.
        JsonNode saved = TestHost.service( "admin", "calendar.attachmentevent.save", Map.of( "attachmentPath", path, "targetCalendarId", target ) );
        assertTrue( saved.path( "imported" ).asBoolean() );
        // Saving the same attachment again returns the same eventId instead of importing a second
        // copy.
        assertEquals( saved.path( "eventId" ), TestHost.service( "admin", "calendar.attachmentevent.save", Map.of( "attachmentPath", path, "targetCalendarId", target ) ).path( "eventId" ) );
        assertEquals( target, TestHost.service( "admin", "calendar.attachmentevent.status", Map.of( "attachmentPath", path ) ).path( "calendarId" ).asText() );
        List<String> stored = new ArrayList<>();
        // forEachRemaining takes a Consumer, which cannot throw checked exceptions, so any failure
        // while loading is rethrown unchecked.
        CalendarStorage.INSTANCE.eventIds( GUID.valueOf( target ) ).forEachRemaining( id -> {
            try {
                var event = CalendarStorage.INSTANCE.loadEvent( GUID.valueOf( target ), id );
                stored.add( event.getSummary() + " " + event.getUid() + " " + event.getUrl() );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
        } );
        // Sorting by natural order makes the check independent of storage order; "Moved" sorts
        // before "Weekly".
        stored.sort( null );
        String link = TestHost.url() + "/ticketlist/ticket/4711";
        // Both the series and its moved instance are stored with the attachment's UID and a link
        // to the ticket.
        assertEquals( List.of( "Moved " + uid + " " + uid + " " + link, "Weekly " + uid + " " + uid + " " + link ), stored );

        HttpResponse<String> hidden = TestHost.serviceResponse( "alice", "calendar.attachmentevent.status", Map.of( "attachmentPath", path ) );
        // Alice asking for the same attachment's status gets status 500 with this message.
        assertEquals( 500, hidden.statusCode() );
        assertEquals( "The attachment cannot be added to the calendar.", hidden.body() );
        // A new attachment with a fresh UID, so the refusal below cannot come from an earlier
        // import.
        String other = attach( 4712, "other.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:" + GUID.generateNew()
            + "\r\nDTSTART:20300201T090000Z\r\nDTEND:20300201T100000Z\r\nSUMMARY:Other " + GUID.generateNew() + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n" );
        HttpResponse<String> refused = TestHost.serviceResponse( "admin", "calendar.attachmentevent.save", Map.of( "attachmentPath", other, "targetCalendarId", readOnly ) );
        assertEquals( 400, refused.statusCode() );
        assertEquals( "The calendar is read-only.", refused.body() );
    }

    @Test
    public void helpProvidersAreRegistered() throws Exception {
        List<String> help = new ArrayList<>();
        json( TestHost.send( "admin", "GET", "/standin/help", null ) ).forEach( h -> help.add( h.path( "name" ).asText() + " " + h.path( "helpId" ).asInt() ) );
        // The four providers must be registered in this order with these help ids.
        assertEquals( List.of( "calendar 9471", "taskplanner 9472", "maintenance 9473", "ticketlist 9474" ), help );
    }

    @SafeVarargs
    static String calendar( String name, Map<String, String>... shares ) {
        // Every calendar is saved as admin with the "loseaccess" confirmation; some tests give
        // admin no ADMIN share. List.of keeps the shares in argument order.
        return TestHost.service( "admin", "calendar.save", Map.of( "values", Map.of( "name", name ), "shares", List.of( shares ), "confirmed", List.of( "loseaccess" ) ) )
                       .path( "calendarId" ).asText();
    }

    static String event( String cal, String summary, long start ) {
        // A HashMap copy so the service gets a mutable request; the event lasts one hour, the int
        // 3_600_000 being widened to long because start is long.
        Map<String, Object> request = new HashMap<>( Map.of( "targetCalendarId", cal, "summary", summary, "startTime", start, "endTime", start + 3_600_000 ) );
        return TestHost.service( "admin", "calendar.event.save", request ).path( "eventId" ).asText();
    }

    static JsonNode json( HttpResponse<String> response ) throws Exception {
        // Asserting 200 with the body as message shows the server's text when a route fails,
        // before any parsing.
        assertEquals( 200, response.statusCode(), response.body() );
        return TestHost.JSON.readTree( response.body() );
    }

    /** @return the entries of the event log for the calendar, oldest first */
    static List<JsonNode> entries( String log, String cal ) throws Exception {
        List<JsonNode> found = new ArrayList<>();
        // Fetches the whole log and keeps only the entries whose "Calendar ID" equals the given
        // id, in the order the route returns them.
        json( TestHost.send( "admin", "GET", "/standin/eventlog/" + log, null ) ).path( "entries" ).forEach( entry -> {
            if( cal.equals( entry.path( "Calendar ID" ).asText() ) ) {
                found.add( entry );
            }
        } );
        return found;
    }

    /** @return the keys of the calendar's events in the search index */
    static List<Object> indexed( String cal ) {
        // Starts from an empty expression list and adds one condition: calendar equals the given
        // id as a GUID.
        SearchCommand command = new SearchCommand( new SearchExpression[0] );
        command.getSearchExpression().add( new SearchCondition( "calendar", SearchCondition.SearchTermOperator.Equals, GUID.valueOf( cal ) ) );
        return new ArrayList<>( CalendarSearch.INSTANCE.getSearch().simpleSearch( command ) );
    }

    /** Attaches the text to the ticket as admin. */
    static String attach( int ticket, String name, String ics ) throws Exception {
        // Posts the ICS text as the body of a TicketAttachment upload and returns the
        // attachmentPath the route reports.
        return json( TestHost.send( "admin", "POST", "/standin/attachment/TicketAttachment/" + ticket + "/" + name, ics ) ).path( "attachmentPath" ).asText();
    }
}
