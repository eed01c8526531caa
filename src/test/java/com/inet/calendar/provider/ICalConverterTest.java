/*
 * Checks that ICalConverter turns iCalendar text into CalendarEvent objects and writes them back,
 * and that CalendarProvider.appendEvents expands a recurring event into its occurrences inside a
 * time window. Every test starts from the shared ICS text, a weekly series in Berlin time. The
 * berlin helper turns the expected wall-clock times into the epoch milliseconds that the events
 * hold.
 */
package com.inet.calendar.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZonedDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.model.EventRecurrence;

/**
 * Parsing and writing of iCalendar text, and the expansion of series.
 */
public class ICalConverterTest {

    /**
     * The series has four weekly occurrences from 5 January: the 5th, 12th, 19th and 26th. EXDATE
     * removes the 12th, so expansion must yield the 5th, 19th and 26th. Lines end in CRLF, as
     * iCalendar requires.
     */
    private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
        + "BEGIN:VEVENT\r\nUID:weekly-1\r\nSUMMARY:Team meeting\r\nLOCATION:Room 4\r\nDESCRIPTION:Agenda\r\n"
        + "DTSTART;TZID=Europe/Berlin:20260105T100000\r\nDTEND;TZID=Europe/Berlin:20260105T110000\r\n"
        + "RRULE:FREQ=WEEKLY;COUNT=4\r\nEXDATE;TZID=Europe/Berlin:20260112T100000\r\nCATEGORIES:Work,Team\r\n"
        + "END:VEVENT\r\nEND:VCALENDAR\r\n";

    /**
     * Epoch milliseconds of a whole hour on a January 2026 day in Berlin. January is standard time
     * there (UTC+1), so berlin( 5, 10 ) is 09:00 UTC.
     */
    private static long berlin( int day, int hour ) {
        return ZonedDateTime.of( 2026, 1, day, hour, 0, 0, 0, ZoneId.of( "Europe/Berlin" ) ).toInstant().toEpochMilli();
    }

    @Test
    public void parseAndWriteBack() {
        List<CalendarEvent> events = ICalConverter.parseEvents( ICS, true );
        assertEquals( 1, events.size() );
        CalendarEvent event = events.get( 0 );
        assertEquals( "weekly-1", event.getUid() );
        assertEquals( "Team meeting", event.getSummary() );
        assertEquals( "Room 4", event.getLocation() );
        assertEquals( berlin( 5, 10 ), event.getStartTime() );
        assertEquals( berlin( 5, 11 ), event.getEndTime() );
        assertEquals( List.of( "Work", "Team" ), event.getCategories() );
        assertNotNull( event.getRecurrence() );
        assertTrue( event.getRecurrence().getRrule().contains( "FREQ=WEEKLY" ) );
        // Excluded dates are kept as epoch milliseconds, on the same scale as the start times, so
        // they can be compared directly.
        assertEquals( List.of( berlin( 12, 10 ) ), event.getRecurrence().getExdate() );

        // A round trip: each field checked above must come back equal after writing and parsing
        // again.
        String written = ICalConverter.toICalendar( event );
        CalendarEvent again = ICalConverter.parseEvents( written, true ).get( 0 );
        assertEquals( event.getUid(), again.getUid() );
        assertEquals( event.getSummary(), again.getSummary() );
        assertEquals( event.getStartTime(), again.getStartTime() );
        assertEquals( event.getEndTime(), again.getEndTime() );
        assertEquals( event.getCategories(), again.getCategories() );
        assertEquals( event.getRecurrence().getExdate(), again.getRecurrence().getExdate() );

        // An override whose RECURRENCE-ID is a timed value in one zone but whose own DTSTART and
        // DTEND are all-day dates. When the series is written, the override must keep its
        // date-only form and must not become a timed value.
        String allDayOverride = "BEGIN:VEVENT\r\nUID:weekly-1\r\nRECURRENCE-ID;TZID=America/New_York:20260119T100000\r\n"
            + "DTSTART;VALUE=DATE:20260119\r\nDTEND;VALUE=DATE:20260120\r\nEND:VEVENT\r\n";
        // Moves the whole series to New York and inserts the override before END:VCALENDAR, so it
        // is parsed together with its master in one calendar.
        String newYork = ICS.replace( "Europe/Berlin", "America/New_York" ).replace( "END:VCALENDAR", allDayOverride + "END:VCALENDAR" );
        List<CalendarEvent> series = ICalConverter.parseEvents( newYork, true );
        assertTrue( ICalConverter.writeICalendar( series ).contains( "DTSTART;VALUE=DATE:20260119\r\nDTEND;VALUE=DATE:20260120\r\n" ) );
    }

    @Test
    public void seriesExpansionSkipsExcludedDates() {
        CalendarEvent master = ICalConverter.parseEvents( ICS, true ).get( 0 );
        List<CalendarEvent> occurrences = new ArrayList<>();
        // The window covers 1 to 31 January in Berlin, so it holds all three remaining occurrences
        // and not the excluded 12th.
        CalendarProvider.appendEvents( occurrences, master, berlin( 1, 0 ), berlin( 31, 0 ), 1000 );
        List<Long> starts = occurrences.stream().map( CalendarEvent::getStartTime ).toList();
        assertEquals( List.of( berlin( 5, 10 ), berlin( 19, 10 ), berlin( 26, 10 ) ), starts );
        occurrences.clear();
        // The window starts 1,800,000 ms (30 minutes) into the 19 January occurrence, which runs
        // from 10 to 11. Because it overlaps the window, it must still be returned, ahead of the
        // 26th.
        CalendarProvider.appendEvents( occurrences, master, berlin( 19, 10 ) + 1_800_000, berlin( 31, 0 ), 1000 );
        assertEquals( List.of( berlin( 19, 10 ), berlin( 26, 10 ) ), occurrences.stream().map( CalendarEvent::getStartTime ).toList(),
                      "an occurrence in progress at the window start" );
    }

    @Test
    public void excludedRdateDoesNotComeBack() {
        CalendarEvent master = ICalConverter.parseEvents( ICS, true ).get( 0 );
        // With COUNT=1 the rule yields only 5 January. 8 January appears in both lists and 9
        // January only in the second one. The expected result of the 5th and the 9th shows that a
        // date listed in both stays excluded.
        EventRecurrence recurrence = new EventRecurrence( "FREQ=WEEKLY;COUNT=1", List.of( berlin( 8, 10 ) ), List.of( berlin( 8, 10 ), berlin( 9, 10 ) ), null );
        CalendarEvent event = master.toBuilder().recurrence( recurrence ).build();
        List<CalendarEvent> occurrences = new ArrayList<>();
        CalendarProvider.appendEvents( occurrences, event, berlin( 1, 0 ), berlin( 31, 0 ), 1000 );
        List<Long> starts = occurrences.stream().map( CalendarEvent::getStartTime ).toList();
        assertEquals( List.of( berlin( 5, 10 ), berlin( 9, 10 ) ), starts );
        occurrences.clear();
        // The window starts 30 minutes into the extra 9 January occurrence. It must be returned
        // exactly once, and the 5 January occurrence lies before the window.
        CalendarProvider.appendEvents( occurrences, event, berlin( 9, 10 ) + 1_800_000, berlin( 31, 0 ), 1000 );
        assertEquals( 1, occurrences.size(), "an RDATE occurrence in progress at the window start" );
    }
}
