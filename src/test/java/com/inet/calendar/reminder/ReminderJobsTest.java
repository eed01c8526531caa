/*
 * Checks CalendarReminderService end to end. Calendars are made through calendar.save with shares,
 * and events with one DISPLAY reminder through calendar.event.save. The test then polls each
 * user's notifications until the reminders fire. Reminder times lie a few seconds ahead, so tests
 * wait in real time, and await() polls every 100 ms for up to 10 s. The service stores a watermark
 * in the reminder state, and stopping and starting it checks that reminders neither repeat nor get
 * lost. Notifications are filtered by the calendar id in their targetUrl, since the users'
 * notifications are shared by all tests.
 */
package com.inet.calendar.reminder;

import static com.inet.standin.TestHost.share;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.standin.TestHost;
import com.inet.standin.Users;

/**
 * Reminders of events saved through calendar.event.save reach the calendar's users as notifications of the start.
 */
public class ReminderJobsTest {

    /**
     * The user ids as strings, as the share entries take them.
     */
    static final String ADMIN = Users.authenticate( "admin", "admin" ).toString(), ALICE = Users.authenticate( "alice", "alice" ).toString(),
                    BOB = Users.authenticate( "bob", "bob" ).toString();

    /**
     * The first group the directory returns. In the first test alice gets her reminder only
     * through this group share.
     */
    static final String TEAM = Users.groups().iterator().next().getID().toString();

    @BeforeAll
    static void started() throws InterruptedException {
        TestHost.url();
        // Waits up to 100 * 100 ms = 10 s for the service to run, and goes on silently if it never
        // does.
        for( int i = 0; i < 100 && !CalendarReminderService.getInstance().isRunning(); i++ ) {
            Thread.sleep( 100 );
        }
    }

    @Test
    public void reminderReachesSharesAndGroupMembersOnce() throws Exception {
        String cal = calendar( "Reminder shares", true, share( ADMIN, "user", "ADMIN" ), share( BOB, "user", "READ" ), share( TEAM, "group", "READ" ) );
        // With start about 3 s ahead and before 1000, the reminder is due about 2 s from now.
        long start = second( 3000 );
        String event = event( null, cal, "Standup", start, 1000, null );
        // Each user, including alice through the group, must get exactly one notification, so
        // overlapping shares do not double it.
        for( String user : List.of( "admin", "bob", "alice" ) ) {
            List<JsonNode> got = await( user, cal, 1 );
            assertEquals( 1, got.size(), user );
            assertEquals( "Reminder: Standup", got.get( 0 ).path( "title" ).asText() );
            assertTrue( got.get( 0 ).path( "message" ).asText().startsWith( "Standup starts " ), got.get( 0 ).toString() );
            assertEquals( "calendar.reminder", got.get( 0 ).path( "groupingKey" ).asText() );
            assertEquals( "calendar/popover/" + cal + "/" + event + "/" + start, got.get( 0 ).path( "targetUrl" ).asText() );
        }
        // Gives the service time to store its watermark after firing.
        Thread.sleep( 300 );
        // The watermark must reach at least the due time, start - 1000.
        assertTrue( CalendarStorage.INSTANCE.loadReminderState().getLastProcessedTime() >= start - 1000, "the watermark is stored" );

        // After a restart the stored watermark must keep the reminder from firing again, so bob
        // still has one 500 ms later.
        CalendarReminderService.getInstance().stop();
        CalendarReminderService.getInstance().start();
        Thread.sleep( 500 );
        assertEquals( 1, notifications( "bob", cal ).size(), "nothing fires twice after a restart" );
    }

    @Test
    public void changesRescheduleAndRemovalsFireNothing() throws Exception {
        String cal = calendar( "Reminder changes", true, share( ADMIN, "user", "ADMIN" ) );
        String gone = calendar( "Reminder gone", true, share( ADMIN, "user", "ADMIN" ) );
        long start = second( 3000 );
        // Due at first at start + 3,600,000, an hour away. The update below changes before to
        // 3,601,000, so the reminder is due at start - 1000 while the targetUrl keeps start +
        // 3,600,000.
        String changed = event( null, cal, "Changed reminder", start + 3_600_000, 0, null );
        event( changed, cal, "Changed reminder", start + 3_600_000, 3_601_000, null );
        // Moving the start by an hour moves the due time to start + 3,599,000, outside the wait.
        event( event( null, cal, "Moved", start, 1000, null ), cal, "Moved", start + 3_600_000, 1000, null );
        TestHost.service( "admin", "calendar.event.delete", Map.of( "calendarId", cal, "eventId", event( null, cal, "Deleted", start, 1000, null ) ) );
        // Two daily occurrences. The one at start is excluded below, and the other lies a day
        // later.
        String series = event( null, cal, "Excluded", start, 1000, Map.of( "frequency", "DAILY", "interval", 1, "count", 2 ) );
        TestHost.service( "admin", "calendar.event.delete", Map.of( "calendarId", cal, "eventId", series, "deleteMode", "onlythis", "occurrenceDate", start ) );
        // The calendar's deletion must also drop this pending reminder.
        event( null, gone, "In deleted calendar", start, 1000, null );
        TestHost.service( "admin", "calendar.delete", Map.of( "calendarId", gone ) );

        // Waits for the first notification, then 500 ms more for any stray one. Only the changed
        // event may fire.
        List<JsonNode> got = await( "admin", cal, 1 );
        Thread.sleep( 500 );
        assertEquals( 1, notifications( "admin", cal ).size(), got.toString() );
        assertEquals( "calendar/popover/" + cal + "/" + changed + "/" + ( start + 3_600_000 ), got.get( 0 ).path( "targetUrl" ).asText() );
        assertEquals( 0, notifications( "admin", gone ).size() );
    }

    @Test
    public void eachOccurrenceOfASeriesFires() throws Exception {
        String cal = calendar( "Reminder series", true, share( ADMIN, "user", "ADMIN" ) );
        long start = second( 2000 );
        // Three occurrences one second apart with before 0 fire at start, start + 1000 and start +
        // 2000, in that order.
        String series = event( null, cal, "Tick", start, 0, Map.of( "frequency", "SECONDLY", "interval", 1, "count", 3 ) );
        List<String> targets = new ArrayList<>();
        await( "admin", cal, 3 ).forEach( n -> targets.add( n.path( "targetUrl" ).asText() ) );
        String prefix = "calendar/popover/" + cal + "/" + series + "/";
        assertEquals( List.of( prefix + start, prefix + ( start + 1000 ), prefix + ( start + 2000 ) ), targets );
    }

    @Test
    public void userSettingOrCalendarDefaultDecides() throws Exception {
        // reminderDefault decides for users without their own setting: on is true, off is false.
        String on = calendar( "Reminder on", true, share( ADMIN, "user", "ADMIN" ), share( ALICE, "user", "READ" ), share( BOB, "user", "READ" ) );
        String off = calendar( "Reminder off", false, share( ADMIN, "user", "ADMIN" ), share( BOB, "user", "READ" ), share( ALICE, "user", "READ" ) );
        // alice's per-calendar setting overrides both defaults, off for on and on for off.
        assertEquals( 200, TestHost.send( "alice", "PUT", "/standin/usersettings",
                                          TestHost.JSON.writeValueAsString( Map.of( "calendarNotificationsEnabled", Map.of( on, false, off, true ) ) ) ).statusCode() );
        long start = second( 3000 );
        event( null, on, "On", start, 1000, null );
        event( null, off, "Off", start, 1000, null );
        // Waiting for these two fires makes sure both events were handled before the zero counts
        // below are checked.
        await( "bob", on, 1 );
        await( "alice", off, 1 );
        assertEquals( 1, notifications( "admin", on ).size() );
        assertEquals( 0, notifications( "alice", on ).size(), "turned off by the user" );
        assertEquals( 0, notifications( "admin", off ).size() + notifications( "bob", off ).size(), "off by the calendar's default" );
    }

    @Test
    public void watermarkSkipsThePastAndCatchesUpAfterARestart() throws Exception {
        String cal = calendar( "Reminder watermark", true, share( ADMIN, "user", "ADMIN" ) );
        long start = second( 2000 );
        event( null, cal, "First", start, 0, null );
        await( "admin", cal, 1 );
        // Starts 2 s ahead but is due 60 s before its start, so the due time lies behind the
        // watermark and never fires.
        event( null, cal, "Past", second( 2000 ), 60_000, null );

        CalendarReminderService.getInstance().stop();
        // The due time falls while the service is stopped.
        long due = System.currentTimeMillis() + 700;
        // before = start - due, so the reminder is due exactly at due. For example, with now at
        // 1,000,000, due is 1,000,700, start is 1,060,000 and before is 59,300.
        event( null, cal, "While stopped", second( 60_000 ), second( 60_000 ) - due, null );
        // Lets the due time pass while stopped, so after the start the service has to catch up on
        // it.
        Thread.sleep( 1000 );
        CalendarReminderService.getInstance().start();
        List<JsonNode> got = await( "admin", cal, 2 );
        Thread.sleep( 500 );
        assertEquals( List.of( "Reminder: First", "Reminder: While stopped" ), notifications( "admin", cal ).stream().map( n -> n.path( "title" ).asText() ).toList(),
                      got.toString() );
        assertTrue( CalendarStorage.INSTANCE.loadReminderState().getLastProcessedTime() >= due );
    }

    /** @return a time this far ahead, on a whole second as the client sends it */
    static long second( long ahead ) {
        // Integer division floors to a whole second. For example, 12,345,678 becomes 12,345,000.
        return ( System.currentTimeMillis() + ahead ) / 1000 * 1000;
    }

    @SafeVarargs
    static String calendar( String name, boolean reminderDefault, Map<String, String>... shares ) {
        return TestHost.service( "admin", "calendar.save", Map.of( "values", Map.of( "name", name, "reminderDefault", reminderDefault ), "shares", List.of( shares ),
                                                                  "confirmed", List.of( "loseaccess" ) ) ).path( "calendarId" ).asText();
    }

    /** Saves an event of one hour with one display reminder; id null creates it. */
    static String event( String id, String cal, String summary, long start, long before, Map<String, Object> recurrence ) {
        // Map.of rejects null values, so id and recurrence are put afterwards into the HashMap,
        // which accepts null.
        Map<String, Object> request = new HashMap<>( Map.of( "targetCalendarId", cal, "sourceCalendarId", cal, "summary", summary, "startTime", start,
                                                             "endTime", start + 3_600_000, "reminders", List.of( Map.of( "type", "DISPLAY", "before", before ) ) ) );
        request.put( "id", id );
        request.put( "recurrence", recurrence );
        return TestHost.service( "admin", "calendar.event.save", request ).path( "eventId" ).asText();
    }

    /** @return the user's notifications that point into the calendar, oldest first */
    static List<JsonNode> notifications( String user, String cal ) throws Exception {
        List<JsonNode> found = new ArrayList<>();
        // Reads all of the user's notifications and keeps those whose targetUrl contains the
        // calendar id.
        TestHost.JSON.readTree( TestHost.send( user, "GET", "/standin/notifications", null ).body() ).forEach( n -> {
            if( n.path( "targetUrl" ).asText().contains( cal ) ) {
                found.add( n );
            }
        } );
        return found;
    }

    /** Waits up to 10 s until the user has at least count notifications for the calendar. */
    static List<JsonNode> await( String user, String cal, int count ) throws Exception {
        // Returns whatever is there after 100 * 100 ms, even fewer than count, so callers assert
        // the size themselves.
        for( int i = 0; i < 100 && notifications( user, cal ).size() < count; i++ ) {
            Thread.sleep( 100 );
        }
        return notifications( user, cal );
    }
}
