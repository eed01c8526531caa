/*
 * Drives the host's task planner through the /standin/taskplanner endpoints as admin, covering the
 * calendar series and the calendar trigger. `call` sends each request and `json` additionally
 * requires status 200 and parses the answer. Each test first creates a task, then validates,
 * summarises, runs or activates a definition against it. The trigger tests lower the static
 * `CalendarTrigger.refreshIntervalMillis` so polling is quick, and restore it in a finally block.
 * That block also deletes the task, so no trigger keeps firing into later tests.
 */
package com.inet.calendar.taskplanner.server.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.taskplanner.server.series.CalendarSeries;
import com.inet.standin.TestHost;

/**
 * The calendar series and the calendar trigger as the host's task planner uses them, through /standin/taskplanner.
 */
public class TaskPlannerJobsTest {

    /**
     * The leading slash lets the name be appended directly to verbs such as "activate",
     * "validate", "summary" and "next".
     */
    private static final String TRIGGER = "/taskplanner.calendar.trigger";

    /**
     * The path is relative to /standin/taskplanner/, and the properties become a JSON object body.
     * Null properties send no body at all.
     */
    private static HttpResponse<String> call( String method, String path, Map<String, String> properties ) throws Exception {
        return TestHost.send( "admin", method, "/standin/taskplanner/" + path, properties == null ? null : TestHost.JSON.writeValueAsString( properties ) );
    }

    /**
     * Always POSTs. The response body is used as the assertion message, so a failing status shows
     * the server's explanation.
     */
    private static JsonNode json( String path, Map<String, String> properties ) throws Exception {
        HttpResponse<String> response = call( "POST", path, properties );
        assertEquals( 200, response.statusCode(), response.body() );
        return TestHost.JSON.readTree( response.body() );
    }

    /**
     * Removes the dashes and colons from the ISO-8601 form, so a time part like T12:30:00Z becomes
     * T123000Z. Callers truncate to seconds first, otherwise a fractional part would remain.
     */
    private static String ics( Instant time ) {
        return time.toString().replace( "-", "" ).replace( ":", "" );
    }

    @Test
    public void seriesFromIcalendarFile( @TempDir Path folder ) throws Exception {
        // Truncating to seconds keeps the iCalendar text free of fractions and lets the startDate
        // check below compare exact strings.
        Instant tomorrow = Instant.now().plus( 1, ChronoUnit.DAYS ).truncatedTo( ChronoUnit.SECONDS );
        Path file = folder.resolve( "plan.ics" );
        // Two events are written. The first starts a day ahead and lasts 5400 seconds. The second
        // starts eleven days ahead with no DTEND, beyond the seven-day range used below.
        Files.writeString( file, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\n"
                        + "BEGIN:VEVENT\r\nUID:a\r\nDTSTART:" + ics( tomorrow ) + "\r\nDTEND:" + ics( tomorrow.plusSeconds( 5400 ) )
                        + "\r\nSUMMARY:Review\r\nORGANIZER;CN=Bob:mailto:bob@example.com\r\nATTENDEE;CN=Alice:mailto:alice@example.com\r\n"
                        + "ATTENDEE;CN=Carol:mailto:carol@example.com\r\nEND:VEVENT\r\n"
                        + "BEGIN:VEVENT\r\nUID:b\r\nDTSTART:" + ics( tomorrow.plus( 10, ChronoUnit.DAYS ) ) + "\r\nSUMMARY:Later\r\nEND:VEVENT\r\n"
                        + "END:VCALENDAR\r\n" );
        String url = file.toUri().toString();
        // Each required property (file, from, until) has its own message when it is left out.
        assertEquals( "No calendar file given.", call( "POST", "validate/series.calendar", Map.of( "from", "0", "until", "7" ) ).body() );
        assertEquals( "No start of the time range given.", call( "POST", "validate/series.calendar", Map.of( "file", url, "until", "7" ) ).body() );
        assertEquals( "No end of the time range given.", call( "POST", "validate/series.calendar", Map.of( "file", url, "from", "0" ) ).body() );
        // A file URL that cannot be read is rejected with 400 rather than a message body.
        assertEquals( 400, call( "POST", "validate/series.calendar", Map.of( "file", url + ".gone", "from", "0", "until", "7" ) ).statusCode() );
        Map<String, String> definition = Map.of( "file", url, "from", "0", "until", "7" );
        json( "validate/series.calendar", definition );
        assertEquals( "[{\"label\":null,\"value\":\"" + url + "\"},{\"label\":null,\"value\":\"From today\"},{\"label\":null,\"value\":\"Until 7 days ahead\"}]",
                      json( "summary/series.calendar", definition ).path( "entries" ).toString() );

        String task = json( "task", null ).path( "taskId" ).asText();
        // Only the first event falls between today and seven days ahead, so exactly one item is
        // expected.
        JsonNode items = json( "run/series.calendar/" + task, definition );
        assertEquals( 1, items.size(), items.toString() );
        JsonNode item = items.get( 0 );
        assertEquals( "Review", item.path( "calendar.event.summary" ).asText() );
        assertEquals( tomorrow.toString(), item.path( "calendar.event.startDate" ).asText() );
        // The duration is in minutes: 5400 s / 60 = 90.
        assertEquals( "90", item.path( "calendar.event.duration" ).asText() );
        assertEquals( "Bob", item.path( "calendar.event.organizerName" ).asText() );
        assertEquals( "Alice; Carol", item.path( "calendar.event.attendee" ).asText() );
        Set<String> keys = new TreeSet<>();
        json( "keys/series.calendar", definition ).forEach( key -> keys.add( key.asText() ) );
        Set<String> filled = new TreeSet<>();
        item.fieldNames().forEachRemaining( filled::add );
        assertEquals( filled, keys, "getKeys names every placeholder a run fills" );
        // The range is one hour from the start, while the event lasts 90 minutes. With the last
        // argument true, it still counts as inside the range.
        assertEquals( 1, CalendarSeries.readEventsWithDuration( file.toUri().toURL(), tomorrow, tomorrow.plusSeconds( 3600 ), true ).size(),
                      "with its full length, an event running past the range's end is in the range" );

        // The run remembers per task which events it already handed on, so repeating it
        // immediately yields nothing.
        assertEquals( 0, json( "run/series.calendar/" + task, definition ).size(), "a second run leaves out what was handed on" );
        // Updating the task with PUT clears that memory.
        assertEquals( 200, call( "PUT", "task/" + task, null ).statusCode() );
        assertEquals( 1, json( "run/series.calendar/" + task, definition ).size(), "a changed task starts afresh" );
    }

    @Test
    public void triggerOnCalendarEvents() throws Exception {
        String calendar = TestHost.createCalendar( "admin", "Trigger " + System.nanoTime(), Map.of() );
        String task = json( "task", null ).path( "taskId" ).asText();
        // The interval is static and shared, so the old value is kept for the finally block.
        long refresh = CalendarTrigger.refreshIntervalMillis;
        CalendarTrigger.refreshIntervalMillis = 100;
        try {
            // Two seconds ahead leaves time to save the events and activate the trigger before
            // they start.
            Instant start = Instant.now().plusSeconds( 2 ).truncatedTo( ChronoUnit.SECONDS );
            for( String summary : List.of( "Release 2.0", "Coffee" ) ) {
                // Both events last 1800 seconds. Only "Release 2.0" contains the filter value
                // "release", which implies the text match ignores case.
                TestHost.service( "admin", "calendar.event.save", Map.of( "targetCalendarId", calendar, "summary", summary, "startTime", start.toEpochMilli(),
                                                                          "endTime", start.plusSeconds( 1800 ).toEpochMilli() ) );
            }
            Map<String, String> filter = Map.of( "source", "internal", "calendarId", calendar, "beforeOrAfter", "at", "FilterType",
                                                 "calendar.event.summary", "FilterTextOperator", "contains", "FilterTextValue", "release" );
            // The trigger is activated before the validation calls, which only check definitions
            // and change nothing.
            json( "activate" + TRIGGER + "/" + task, filter );

            assertEquals( "Unknown filter field: calendar.event.location",
                          call( "POST", "validate" + TRIGGER, with( filter, "FilterType", "calendar.event.location" ) ).body() );
            assertEquals( "The filter value is empty.", call( "POST", "validate" + TRIGGER, with( filter, "FilterTextValue", " " ) ).body() );
            assertEquals( "The filter value is not a valid date.", call( "POST", "validate" + TRIGGER, with( filter,
                          "FilterType", "calendar.event.startDate", "FilterDateOperator", "after", "FilterDateValue", "tomorrow" ) ).body() );
            // A negative offset is refused.
            assertEquals( "The time must be zero or more.", call( "POST", "validate" + TRIGGER, with( filter, "beforeOrAfter", "before", "howFarBefore", "-5" ) ).body() );
            json( "validate" + TRIGGER, filter );
            assertTrue( json( "summary" + TRIGGER, with( filter, "beforeOrAfter", "after", "howFarAfter", "60" ) ).toString().contains( "Next event:" ) );

            // With "after" and 60, the trigger time is 60 minutes past the start (3600 s). Only
            // the filtered event appears.
            assertEquals( List.of( start.plusSeconds( 3600 ) ), next( with( filter, "beforeOrAfter", "after", "howFarAfter", "60" ) ) );
            // The CalDAV download carries no filter, so both events appear. "beforeEnd" with 10
            // gives end minus 10 minutes: 1800 - 600 = 1200 s after start.
            assertEquals( List.of( start.plusSeconds( 1200 ), start.plusSeconds( 1200 ) ),
                          next( Map.of( "file", TestHost.url().replace( "//", "//admin:admin@" ) + "/caldav/" + calendar + ".ics", "beforeOrAfter", "beforeEnd", "howFarBefore", "10" ) ),
                          "both events from the .ics download, 10 minutes before their end" );

            JsonNode received = TestHost.JSON.createArrayNode();
            // Polls every 50 ms for up to five seconds until the task has received at least one
            // item.
            for( long until = System.currentTimeMillis() + 5000; received.isEmpty() && System.currentTimeMillis() < until; Thread.sleep( 50 ) ) {
                received = TestHost.JSON.readTree( call( "GET", "task/" + task, null ).body() );
            }
            assertTrue( !Instant.now().isBefore( start ), "runs at the event's time" );
            // Three further refresh intervals of 100 ms pass, so a repeated delivery of the same
            // event would show up.
            Thread.sleep( 300 );
            received = TestHost.JSON.readTree( call( "GET", "task/" + task, null ).body() );
            assertEquals( 1, received.size(), "only the event that passes the filter, once: " + received );
            assertEquals( "Release 2.0", received.get( 0 ).path( "calendar.event.summary" ).asText() );
            // 1800 seconds expressed as minutes.
            assertEquals( "30", received.get( 0 ).path( "calendar.event.duration" ).asText() );
        } finally {
            // Deleting the task stops its trigger, so it cannot fire during later tests.
            call( "DELETE", "task/" + task, null );
            CalendarTrigger.refreshIntervalMillis = refresh;
        }
    }

    @Test
    public void triggerReadsAFileThatComesLater( @TempDir Path folder ) throws Exception {
        Path file = folder.resolve( "later.ics" );
        String task = json( "task", null ).path( "taskId" ).asText();
        long refresh = CalendarTrigger.refreshIntervalMillis;
        CalendarTrigger.refreshIntervalMillis = 100;
        try {
            // The file does not exist yet at activation time.
            json( "activate" + TRIGGER + "/" + task, Map.of( "file", file.toUri().toString(), "beforeOrAfter", "at" ) );
            // Several refreshes run and fail on the missing file before it is written.
            Thread.sleep( 300 );
            Instant start = Instant.now().plusSeconds( 2 ).truncatedTo( ChronoUnit.SECONDS );
            Files.writeString( file, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nBEGIN:VEVENT\r\nUID:c\r\nDTSTART:" + ics( start )
                            + "\r\nSUMMARY:Later\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n" );
            JsonNode received = TestHost.JSON.createArrayNode();
            for( long until = System.currentTimeMillis() + 5000; received.isEmpty() && System.currentTimeMillis() < until; Thread.sleep( 50 ) ) {
                received = TestHost.JSON.readTree( call( "GET", "task/" + task, null ).body() );
            }
            // One item proves that reading failures did not end the refresh loop.
            assertEquals( 1, received.size(), "the refresh goes on after the file could not be read" );
        } finally {
            call( "DELETE", "task/" + task, null );
            CalendarTrigger.refreshIntervalMillis = refresh;
        }
    }

    /**
     * The server answers zoned date-time strings, which are turned into Instants so they compare
     * with the computed start times.
     */
    private static List<Instant> next( Map<String, String> definition ) throws Exception {
        List<Instant> times = new ArrayList<>();
        json( "next" + TRIGGER, definition ).forEach( time -> times.add( ZonedDateTime.parse( time.asText() ).toInstant() ) );
        return times;
    }

    /**
     * Copies the definition, since Map.of maps are immutable. Arguments are taken as key and value
     * pairs, and each pair overrides or adds one entry.
     */
    private static Map<String, String> with( Map<String, String> definition, String... keysAndValues ) {
        Map<String, String> result = new HashMap<>( definition );
        for( int i = 0; i < keysAndValues.length; i += 2 ) {
            result.put( keysAndValues[i], keysAndValues[i + 1] );
        }
        return result;
    }
}
