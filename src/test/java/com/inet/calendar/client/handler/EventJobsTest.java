/*
 * Tests the event jobs of internal calendars through TestHost: the /service/calendar.event.*
 * calls, the calendar.categories select options, geteventicon and calendar.init over a WebSocket.
 * All times are built from T0 with the H and D steps, so listing can print each event as whole
 * hours after T0 plus its summary, which keeps expectations such as "170:Moved" readable. The
 * helpers build key/value maps, create calendars with unique names and optional shares, and save,
 * get and delete events as admin unless another user is given. Some tests write directly into
 * CalendarStorage to set up states the jobs do not produce, an immutable series and a calendar
 * with an unknown provider type.
 */
package com.inet.calendar.client.handler;

import static com.inet.standin.TestHost.share;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.ShareEntry;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.id.GUID;
import com.inet.standin.TestHost;

/**
 * The event jobs of the internal calendars through the start: /service/calendar.event.*, calendar.categories,
 * geteventicon and calendar.init over /ws.
 */
public class EventJobsTest {

    /**
     * Milliseconds per hour and per day; D is 86_400_000.
     */
    private static final long   H     = 3_600_000L, D = 24 * H;

    /** Monday, 3 June 2030, noon UTC. */
    private static final long   T0    = Instant.parse( "2030-06-03T12:00:00Z" ).toEpochMilli();

    /**
     * User id of admin and group id of the team, used in share entries.
     */
    private static final String ADMIN = "092e8c42aebe4bf691b87805da63afe0", TEAM = "0dec22803c094419bfc41d9827250741";

    @Test
    public void saveGetMoveAndDelete() {
        // A second calendar is needed to move the event between calendars.
        String calendar = calendar(), other = calendar();
        // The reminder fires 600_000 ms, ten minutes, before the start; the summary is sent with
        // spaces that get trimmed.
        String id = save( "admin", "targetCalendarId", calendar, "summary", " Lunch ", "startTime", T0, "endTime", T0 + H, "description", "soup",
                          "location", "Canteen", "url", "https://example.com/menu", "color", "#00ff00", "categories", List.of( "Food" ),
                          "reminders", List.of( Map.of( "type", "DISPLAY", "before", 600_000 ) ) );
        JsonNode event = get( calendar, id, null );
        assertEquals( "Lunch", event.path( "summary" ).asText() );
        assertEquals( "Canteen", event.path( "location" ).asText() );
        assertEquals( "https://example.com/menu", event.path( "url" ).asText() );
        assertEquals( "Food", event.path( "categories" ).path( 0 ).asText() );
        assertEquals( 600_000, event.path( "reminders" ).path( 0 ).path( "before" ).asLong() );
        // The organizer is taken from the saving user.
        assertEquals( "Administrator", event.path( "organizerName" ).asText() );

        // Passing the id turns the save into an update of the same event.
        save( "admin", "id", id, "targetCalendarId", calendar, "summary", "Dinner", "startTime", T0 + 6 * H, "endTime", T0 + 7 * H );
        JsonNode updated = get( calendar, id, null );
        assertEquals( "Dinner", updated.path( "summary" ).asText() );
        assertEquals( T0 + 6 * H, updated.path( "startTime" ).asLong() );
        assertEquals( event.path( "uid" ), updated.path( "uid" ), "an update keeps the uid" );

        // Differing source and target calendars move the event; afterwards only the target holds
        // it.
        save( "admin", "id", id, "sourceCalendarId", calendar, "targetCalendarId", other, "summary", "Dinner", "startTime", T0, "endTime", T0 + H );
        assertEquals( "Dinner", get( other, id, null ).path( "summary" ).asText() );
        assertEquals( msg( "calendar.event.error.noevent" ), call( "admin", "calendar.event.get", "calendarId", calendar, "eventId", id ).body() );

        // Deleting succeeds with 200, and a later get of the same event answers 400.
        assertEquals( 200, call( "admin", "calendar.event.delete", "calendarId", other, "eventId", id ).statusCode() );
        assertEquals( 400, call( "admin", "calendar.event.get", "calendarId", other, "eventId", id ).statusCode() );
    }

    @Test
    public void initOverWebSocketWithPushes() throws Exception {
        // mine has no shares; shared is readable by the team group, and so by alice.
        String mine = calendar(), shared = calendar( share( TEAM, "group", "READ" ) );
        // Events at T0, two days, ten days and sixty days later, a Monday, Wednesday, the 13th of
        // June and the 2nd of August.
        for( long start : new long[] { T0, T0 + 2 * D, T0 + 10 * D, T0 + 60 * D } ) {
            save( "admin", "targetCalendarId", shared, "summary", "Event", "startTime", start, "endTime", start + H );
        }
        // The day view of 3 June holds one event, the week view two, the month view three and the
        // year view all four.
        assertEquals( 1, listing( "day", shared ).size() );
        assertEquals( 2, listing( "week", shared ).size() );
        assertEquals( 3, listing( "month", shared ).size() );
        assertEquals( 4, listing( "year", shared ).size() );

        try( TestHost.Socket admin = new TestHost.Socket( "admin" ); TestHost.Socket alice = new TestHost.Socket( "alice" ) ) {
            // An init without a source is refused with the missing-source message before the real
            // init.
            admin.send( "calendar.init", Map.of( "date", "2030-06-03" ) );
            assertEquals( CalendarServerPlugin.SERVER_MSG.getMsg( "calendar.error.init.missing.source" ), admin.next( "error" ).path( "message" ).asText() );
            admin.init( "2030-06-03", "month" );
            alice.init( "2030-06-03", "month" );

            save( "admin", "targetCalendarId", mine, "summary", "Private", "startTime", T0, "endTime", T0 + H );
            // The admin socket gets the created push for the private calendar, whose data is an
            // array of events.
            assertEquals( "Private", admin.next( "calendar.event.created" ).path( 0 ).path( "summary" ).asText() );
            String id = save( "admin", "targetCalendarId", shared, "summary", "Team", "startTime", T0, "endTime", T0 + H );
            // push returns alice's next push; it being the shared event shows she got no push for
            // the private calendar saved just before.
            JsonNode created = alice.push();
            assertEquals( "calendar.event.created", created.path( "event" ).asText(), "no push from a calendar alice cannot see" );
            assertEquals( "Team", created.path( "data" ).path( 0 ).path( "summary" ).asText() );

            save( "admin", "id", id, "targetCalendarId", shared, "summary", "Team 2", "startTime", T0, "endTime", T0 + H );
            JsonNode updated = alice.push();
            assertEquals( "calendar.event.updated", updated.path( "event" ).asText() );
            // Update pushes nest the events under data.events, unlike created pushes.
            assertEquals( "Team 2", updated.path( "data" ).path( "events" ).path( 0 ).path( "summary" ).asText() );

            call( "admin", "calendar.event.delete", "calendarId", shared, "eventId", id );
            JsonNode deleted = alice.push();
            assertEquals( "calendar.event.deleted", deleted.path( "event" ).asText() );
            // Delete pushes carry only the deleted event's id.
            assertEquals( id, deleted.path( "data" ).path( "eventId" ).asText() );
        }
    }

    @Test
    public void categories() {
        // Keeps only the letters a to f of a random UUID, so each run has its own search text that
        // no other test's category contains.
        String prefix = "cat" + UUID.randomUUID().toString().replaceAll( "[^a-f]", "" );
        // Saved out of order as c, a, b; the options come back sorted.
        save( "admin", "targetCalendarId", calendar(), "summary", "Tagged", "startTime", T0, "endTime", T0 + H,
              "categories", List.of( prefix + "c", prefix + "a", prefix + "b" ) );
        JsonNode first = categories( "admin", prefix, 0 );
        // The total counts the typed text as an option as well as the three categories.
        assertEquals( 4, first.path( "total" ).asInt(), "the typed text and the three categories" );
        assertEquals( List.of( prefix, prefix + "a" ), values( first ) );
        // With chunks of two, currentSize 2 starts at the third option, so b and c follow a
        // without a gap.
        assertEquals( List.of( prefix + "b", prefix + "c" ), values( categories( "admin", prefix, 2 ) ), "no category lost at the chunk boundary" );
        // bob sees no calendar holding these categories, so only his typed text is offered.
        assertEquals( List.of( prefix ), values( categories( "bob", prefix, 0 ) ), "only the categories of calendars the user sees" );
    }

    @Test
    public void eventIcon() {
        String calendar = calendar();
        String id = save( "admin", "targetCalendarId", calendar, "summary", "No icon", "startTime", T0, "endTime", T0 + H );
        HttpResponse<String> response = TestHost.send( "admin", "GET", "/service/geteventicon?calendarid=" + calendar + "&eventid=" + id + "&icon=logo", null );
        assertEquals( 400, response.statusCode() );
        // The internal provider has no icon for the event, so the request fails with 400 and the
        // noicon message.
        assertEquals( msg( "calendar.event.error.noicon" ), response.body(), "the internal provider gives no icon" );
    }

    @Test
    public void editModesOfSeries() {
        String calendar = calendar(), other = calendar();
        // A weekly series of four from T0.
        String master = save( "admin", "targetCalendarId", calendar, "summary", "Weekly", "startTime", T0, "endTime", T0 + H, "recurrence", weekly( 4 ) );
        // Asking with startDate one week on builds that occurrence from the master: its own id,
        // masterId set, and end one hour after its start.
        JsonNode built = get( calendar, master, T0 + 7 * D );
        assertEquals( master, built.path( "masterId" ).asText(), "an occurrence built from the master" );
        assertNotEquals( master, built.path( "id" ).asText() );
        assertEquals( T0 + 7 * D + H, built.path( "endTime" ).asLong() );

        // The onlythis override moves the second occurrence two hours later, 7 × 24 + 2 = 170
        // hours after T0.
        String override = save( "admin", "targetCalendarId", calendar, "editMode", "onlythis", "masterEventId", master, "occurrenceDate", T0 + 7 * D,
                                "summary", "Moved", "startTime", T0 + 7 * D + 2 * H, "endTime", T0 + 7 * D + 3 * H );
        // Once the override exists, a get for that date returns the override's id instead of
        // building an occurrence.
        assertEquals( override, get( calendar, master, T0 + 7 * D ).path( "id" ).asText(), "the existing override" );

        // Saving with mode "all" renames the series but keeps its start at T0, not the T0 + H
        // sent.
        save( "admin", "targetCalendarId", calendar, "editMode", "all", "masterEventId", master, "summary", "Renamed", "startTime", T0 + H,
              "endTime", T0 + 2 * H, "recurrence", weekly( 4 ) );
        assertEquals( T0, get( calendar, master, null ).path( "startTime" ).asLong(), "\"all\" keeps the series' times" );

        // Splitting at the third occurrence makes a new series of two with its own id.
        String future = save( "admin", "targetCalendarId", calendar, "editMode", "thisandfuture", "masterEventId", master, "occurrenceDate", T0 + 14 * D,
                              "summary", "Later", "startTime", T0 + 14 * D, "endTime", T0 + 14 * D + H, "recurrence", weekly( 2 ) );
        assertNotEquals( master, future );
        // The old master now ends one day before the split date, at T0 + 13 days.
        assertEquals( T0 + 13 * D, get( calendar, master, null ).path( "recurrence" ).path( "until" ).asLong() );
        // 0 is the renamed first occurrence, 170 the override, 336 and 504 the new series at 14
        // and 21 days.
        assertEquals( List.of( "0:Renamed", "170:Moved", "336:Later", "504:Later" ), listing( "month", calendar ) );

        // a series moved to another calendar keeps its uid and its override
        JsonNode before = get( calendar, master, null );
        // The recurrence read back from the master is sent again so the move keeps the shortened
        // rule.
        save( "admin", "id", master, "sourceCalendarId", calendar, "targetCalendarId", other, "summary", "Renamed", "startTime", T0,
              "endTime", T0 + H, "recurrence", before.path( "recurrence" ) );
        JsonNode moved = get( other, master, null );
        assertEquals( before.path( "uid" ), moved.path( "uid" ) );
        assertTrue( moved.path( "masterId" ).isNull() );
        // The moved master takes its override along; the split-off series stays in the first
        // calendar.
        assertEquals( List.of( "0:Renamed", "170:Moved" ), listing( "month", other ) );
        assertEquals( List.of( "336:Later", "504:Later" ), listing( "month", calendar ) );
    }

    @Test
    public void deleteModesOfSeries() {
        String calendar = calendar();
        String master = save( "admin", "targetCalendarId", calendar, "summary", "Weekly", "startTime", T0, "endTime", T0 + H, "recurrence", weekly( 4 ) );
        // The override moves the fourth occurrence one hour later, to 21 × 24 + 1 = 505 hours
        // after T0.
        save( "admin", "targetCalendarId", calendar, "editMode", "onlythis", "masterEventId", master, "occurrenceDate", T0 + 21 * D,
              "summary", "Moved", "startTime", T0 + 21 * D + H, "endTime", T0 + 21 * D + 2 * H );
        // Removing the second occurrence leaves 0, the third at 336 and the override at 505.
        delete( calendar, master, "onlythis", T0 + 7 * D );
        assertEquals( List.of( "0:Weekly", "336:Weekly", "505:Moved" ), listing( "month", calendar ) );
        // From the third occurrence on everything goes, the override at day 21 included, leaving
        // only the first.
        delete( calendar, master, "thisandfuture", T0 + 14 * D );
        assertEquals( List.of( "0:Weekly" ), listing( "month", calendar ), "the override after the date goes too" );
        delete( calendar, master, "all", null );
        assertEquals( List.of(), listing( "month", calendar ) );
    }

    @Test
    public void refusedInputs() throws Exception {
        // The team group, and with it alice, may only read this calendar.
        String calendar = calendar( share( TEAM, "group", "READ" ) );
        assertEquals( msg( "calendar.event.error.notitle" ),
                      call( "admin", "calendar.event.save", "targetCalendarId", calendar, "summary", "  ", "startTime", T0, "endTime", T0 + H ).body() );
        assertEquals( msg( "calendar.event.error.endbeforestart" ),
                      call( "admin", "calendar.event.save", "targetCalendarId", calendar, "summary", "x", "startTime", T0, "endTime", T0 - H ).body() );
        String id = save( "admin", "targetCalendarId", calendar, "summary", "Fixed", "startTime", T0, "endTime", T0 + H );
        // alice's update is refused with the readonly message, and so is her delete.
        assertEquals( msg( "calendar.event.error.readonly" ),
                      call( "alice", "calendar.event.save", "id", id, "targetCalendarId", calendar, "summary", "x", "startTime", T0, "endTime", T0 + H ).body() );
        assertEquals( msg( "calendar.event.error.readonly" ), call( "alice", "calendar.event.delete", "calendarId", calendar, "eventId", id ).body() );
        assertEquals( "Fixed", get( calendar, id, null ).path( "summary" ).asText() );

        // no edit mode changes an immutable series
        String series = save( "admin", "targetCalendarId", calendar, "summary", "Fixed series", "startTime", T0 + 2 * H, "endTime", T0 + 3 * H, "recurrence", weekly( 3 ) );
        GUID calendarId = GUID.valueOf( calendar ), seriesId = GUID.valueOf( series );
        // Marks the stored series immutable directly in storage, bypassing the save job's
        // validation.
        CalendarStorage.INSTANCE.saveValidatedEvent( calendarId, CalendarStorage.INSTANCE.loadEvent( calendarId, seriesId ).toBuilder().immutable( true ).build() );
        for( String mode : List.of( "all", "thisandfuture", "onlythis" ) ) {
            // The occurrence date matches the series' second occurrence at T0 + 7 days + 2 hours.
            assertEquals( msg( "calendar.event.error.immutable" ), call( "admin", "calendar.event.save", "targetCalendarId", calendar, "editMode", mode, "masterEventId", series,
                                                                          "occurrenceDate", T0 + 7 * D + 2 * H, "summary", "x", "startTime", T0 + 7 * D, "endTime", T0 + 7 * D + H ).body() );
        }
        // The single event and all three occurrences, at 2, 170 and 338 hours, are unchanged.
        assertEquals( List.of( "0:Fixed", "2:Fixed series", "170:Fixed series", "338:Fixed series" ), listing( "month", calendar ) );
    }

    @Test
    public void recurrenceRules() {
        String calendar = calendar();
        // second Monday of the month: 10 June and 8 July 2030
        String monthly = save( "admin", "targetCalendarId", calendar, "summary", "Monthly", "startTime", T0 + 7 * D, "endTime", T0 + 7 * D + H,
                               "recurrence", Map.of( "frequency", "MONTHLY", "interval", 1, "byDay", List.of( "+2MO" ), "count", 2 ) );
        assertEquals( "+2MO", get( calendar, monthly, null ).path( "recurrence" ).path( "byDay" ).path( 0 ).asText() );
        // 168 hours is 7 days after T0, 10 June; 840 hours is 35 days, 8 July.
        assertEquals( List.of( "168:Monthly", "840:Monthly" ), listing( "year", calendar ) );
    }

    @Test
    public void settingsOfCalendarWithoutItsProvider() throws Exception {
        GUID id = GUID.generateNew();
        // Stores an external calendar with the provider type "UNINSTALLED", which settings must
        // still list without failing.
        CalendarStorage.INSTANCE.saveCalendarData( id, new CalendarStorage.CalendarStoreData( id, "Orphan", null, null, null, false, CalendarType.EXTERNAL,
                                                   List.of( new ShareEntry( GUID.valueOf( ADMIN ), null, CalendarPermission.ADMIN ) ),
                                                   new ExternalSourceConfig( id, "UNINSTALLED", "https://example.com", null, 600 ), true ) );
        try {
            calendar(); // a calendar change drops the cached views
            assertEquals( 200, call( "admin", "calendar.getsettings" ).statusCode() );
        } finally {
            // Deleted in finally so the stored calendar does not reach other tests' settings.
            call( "admin", "calendar.delete", "calendarId", id.toString() );
        }
    }

    // ---- helpers ----

    private static String calendar( Map<?, ?>... shares ) {
        // A random name keeps calendars of different tests and runs apart.
        String name = "Events " + UUID.randomUUID();
        if( shares.length == 0 ) {
            return TestHost.createCalendar( "admin", name, Map.of() );
        }
        // The admin share comes first, followed by the given ones; this list is the calendar's
        // whole share list.
        List<Map<?, ?>> all = new ArrayList<>( List.of( share( ADMIN, "user", "ADMIN" ) ) );
        all.addAll( List.of( shares ) );
        return TestHost.service( "admin", "calendar.save", Map.of( "values", Map.of( "name", name ), "shares", all ) ).path( "calendarId" ).asText();
    }

    private static Map<String, Object> weekly( int count ) {
        // A weekly rule with an interval of one that ends after count occurrences.
        return Map.of( "frequency", "WEEKLY", "interval", 1, "count", count );
    }

    private static Map<String, Object> map( Object... keysAndValues ) {
        // A HashMap because get and delete pass null values, which Map.of would reject; keys must
        // be Strings and the arguments must come in pairs.
        Map<String, Object> map = new HashMap<>();
        for( int i = 0; i < keysAndValues.length; i += 2 ) {
            map.put( (String)keysAndValues[i], keysAndValues[i + 1] );
        }
        return map;
    }

    private static HttpResponse<String> call( String user, String method, Object... keysAndValues ) {
        // Returns the raw response so tests can check status and message body of refused calls.
        return TestHost.serviceResponse( user, method, map( keysAndValues ) );
    }

    private static String save( String user, Object... keysAndValues ) {
        // Returns the eventId of the answer, for new events as well as updates.
        return TestHost.service( user, "calendar.event.save", map( keysAndValues ) ).path( "eventId" ).asText();
    }

    private static JsonNode get( String calendar, String id, Long startDate ) {
        // A null startDate reads the stored event; a date reads the occurrence of a series at that
        // time.
        return TestHost.service( "admin", "calendar.event.get", map( "calendarId", calendar, "eventId", id, "startDate", startDate ) );
    }

    private static void delete( String calendar, String id, String mode, Long occurrenceDate ) {
        // deleteMode and occurrenceDate may be null to delete a plain event or a whole series.
        TestHost.service( "admin", "calendar.event.delete", map( "calendarId", calendar, "eventId", id, "deleteMode", mode, "occurrenceDate", occurrenceDate ) );
    }

    private static JsonNode categories( String user, String term, int currentSize ) {
        // The term goes into the JSON unescaped; chunkSize 2 makes currentSize pick which pair of
        // options comes back.
        HttpResponse<String> response = TestHost.send( user, "POST", "/standin/selectoptions/calendar.categories",
                                                       "{\"searchTerm\":\"" + term + "\",\"chunkSize\":2,\"currentSize\":" + currentSize + "}" );
        try {
            return TestHost.JSON.readTree( response.body() );
        } catch( Exception e ) {
            // A body that is not JSON fails the test with that body as the message.
            throw new AssertionError( response.body(), e );
        }
    }

    private static List<String> values( JsonNode result ) {
        List<String> values = new ArrayList<>();
        result.path( "options" ).forEach( option -> values.add( option.path( "value" ).asText() ) );
        return values;
    }

    private static String msg( String key ) {
        // Job error bodies are compared with the client messages; the init error uses the server
        // messages instead.
        return CalendarServerPlugin.CLIENT_MSG.getMsg( key );
    }

    /** The events of one calendar that calendar.init sends for the view of 3 June 2030, as "hours after T0:summary". */
    private static List<String> listing( String view, String calendar ) {
        // Integer division gives whole hours after T0; for example a start of T0 + 7 days + 2
        // hours prints as 170.
        return TestHost.calendarEvents( calendar, "2030-06-03", view ).stream()
                       .map( event -> ( event.path( "startTime" ).asLong() - T0 ) / H + ":" + event.path( "summary" ).asText() ).toList();
    }
}
