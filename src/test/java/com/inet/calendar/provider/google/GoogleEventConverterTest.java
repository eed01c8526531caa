/*
 * Checks GoogleEventConverter in both directions against fixed Google event JSON. read() turns a
 * JSON text written with single quotes into a map and converts it with a one-entry event color
 * palette. write() completes a builder with a fresh id, uid and summary, converts it with toJson
 * and parses the text back into a tree, so each field can be checked on its own. Expected times
 * are epoch milliseconds built by millis() from ISO-8601 instants, so each value reads as the UTC
 * moment it is.
 */
package com.inet.calendar.provider.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.model.AttendeeStatus;
import com.inet.calendar.model.EventRecurrence;
import com.inet.id.GUID;

/**
 * The rules between Google's event JSON and CalendarEvent.
 */
public class GoogleEventConverterTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static long millis( String instant ) {
        return Instant.parse( instant ).toEpochMilli();
    }

    @SuppressWarnings( "unchecked" )
    private static CalendarEvent read( String json ) throws Exception {
        // The palette gives colorId 11 the background #dc2127, yet readsATimedEvent expects
        // #d50000 for that id, so the converter's result for it does not simply copy the palette's
        // value.
        Map<String, Object> colors = Map.of( "event", Map.of( "11", Map.of( "background", "#dc2127" ) ) );
        // Single quotes become double quotes before parsing, so the test texts need no escaping; a
        // text therefore cannot hold an apostrophe of its own.
        return GoogleEventConverter.toCalendarEvent( JSON.readValue( json.replace( '\'', '"' ), Map.class ), colors );
    }

    private static JsonNode write( CalendarEvent.Builder event ) throws Exception {
        // A fresh GUID and the fixed uid and summary are set on every builder, so each test only
        // sets the fields it checks.
        return JSON.readTree( GoogleEventConverter.toJson( event.id( GUID.generateNew() ).uid( "u" ).summary( "S" ).build() ) );
    }

    @Test
    public void readsATimedEvent() throws Exception {
        // The start 11:00 at +01:00 is 10:00 UTC, the start the assertions expect. The end has no
        // timeZone, so the event's time zone comes from the start. The third override has no
        // minutes and yields no reminder, so two reminders remain.
        CalendarEvent event = read( "{'id':'e1','iCalUID':'uid-1','summary':'Review','status':'tentative','transparency':'transparent','colorId':'11','sequence':3,"
            + "'start':{'dateTime':'2026-03-01T11:00:00+01:00','timeZone':'Europe/Berlin'},'end':{'dateTime':'2026-03-01T11:30:00+01:00'},"
            + "'attendees':[{'email':'a@example.com','responseStatus':'accepted'},{'email':'b@example.com','displayName':'Bea','responseStatus':'declined'}],"
            + "'reminders':{'useDefault':false,'overrides':[{'method':'email','minutes':10},{'method':'popup','minutes':5},{'method':'popup'}]},"
            + "'extendedProperties':{'shared':{'categories':'Work,Team','priority':'x'}}}" );
        assertEquals( "uid-1", event.getUid() );
        assertEquals( "e1", event.getApiEventId() );
        assertEquals( millis( "2026-03-01T10:00:00Z" ), event.getStartTime() );
        assertEquals( millis( "2026-03-01T10:30:00Z" ), event.getEndTime() );
        assertEquals( "Europe/Berlin", event.getTimezone() );
        assertEquals( CalendarEvent.Status.TENTATIVE, event.getStatus() );
        assertTrue( event.isTransparent() );
        assertEquals( 3, event.getSequence() );
        assertEquals( "#d50000", event.getColor(), "the palette color, mapped to the current one" );
        // The first attendee has no displayName and is named by its email; the second keeps its
        // displayName.
        assertEquals( List.of( "a@example.com", "Bea" ), event.getAttendees().stream().map( CalendarEvent.Attendee::getName ).toList() );
        assertEquals( List.of( AttendeeStatus.ACCEPTED, AttendeeStatus.DECLINED ), event.getAttendees().stream().map( CalendarEvent.Attendee::getStatus ).toList() );
        assertEquals( List.of( CalendarEvent.ReminderType.EMAIL, CalendarEvent.ReminderType.DISPLAY ), event.getReminders().stream().map( CalendarEvent.Reminder::getType ).toList() );
        // Ten minutes before the start are 10 × 60,000 = 600,000 milliseconds.
        assertEquals( 600000, event.getReminders().get( 0 ).getBefore() );
        // The shared extended property categories is a comma-separated text that is split into a
        // list.
        assertEquals( List.of( "Work", "Team" ), event.getCategories() );
        // The priority x cannot be parsed as a number and gives 0.
        assertEquals( 0, event.getPriority(), "not a number" );

        // without the palette the colorId's own table gives the same color; no iCalUID falls back to the id
        CalendarEvent plain = GoogleEventConverter.toCalendarEvent( Map.of( "id", "e2", "colorId", "11" ), null );
        assertEquals( "#d50000", plain.getColor() );
        assertEquals( "e2", plain.getUid() );
    }

    @Test
    public void readsSeriesOccurrencesAndAllDayEvents() throws Exception {
        // The EXDATEs are local Berlin times: 10:00 in January at UTC+1 is 09:00 UTC, which is
        // what both exclusions are expected to be.
        CalendarEvent series = read( "{'id':'m','summary':'Weekly','start':{'dateTime':'2026-01-05T09:00:00Z','timeZone':'Europe/Berlin'},"
            + "'end':{'dateTime':'2026-01-05T09:30:00Z'},'recurrence':['RRULE:FREQ=WEEKLY;BYDAY=MO','EXDATE;TZID=Europe/Berlin:20260112T100000,20260119T100000']}" );
        EventRecurrence recurrence = series.getRecurrence();
        assertEquals( "FREQ=WEEKLY;BYDAY=MO", recurrence.getRrule() );
        assertEquals( List.of( millis( "2026-01-12T09:00:00Z" ), millis( "2026-01-19T09:00:00Z" ) ), recurrence.getExdate() );
        assertNull( series.getRecurrenceId() );
        // Google writes each EXDATE on a line of its own
        assertEquals( List.of( millis( "2026-01-12T09:00:00Z" ), millis( "2026-01-19T09:00:00Z" ) ),
                      read( "{'id':'m','start':{'dateTime':'2026-01-05T09:00:00Z','timeZone':'Europe/Berlin'},'end':{'dateTime':'2026-01-05T09:30:00Z'},"
                          + "'recurrence':['RRULE:FREQ=WEEKLY','EXDATE;TZID=Europe/Berlin:20260112T100000','EXDATE;TZID=Europe/Berlin:20260119T100000']}" )
                          .getRecurrence().getExdate() );

        // originalStartTime, not start, gives the recurrence id: the occurrence now starts at
        // 10:00 UTC but is keyed to 09:00 UTC, its place in the series.
        CalendarEvent occurrence = read( "{'id':'m_20260126T090000Z','recurringEventId':'m','originalStartTime':{'dateTime':'2026-01-26T09:00:00Z'},"
            + "'start':{'dateTime':'2026-01-26T10:00:00Z'},'end':{'dateTime':'2026-01-26T10:30:00Z'}}" );
        assertEquals( millis( "2026-01-26T09:00:00Z" ), occurrence.getRecurrenceId() );

        // An all-day event uses date instead of dateTime; both its start and the VALUE=DATE
        // exclusion become midnight UTC, and it carries no time zone.
        CalendarEvent allDay = read( "{'id':'d','start':{'date':'2026-01-23'},'end':{'date':'2026-01-24'},"
            + "'recurrence':['RRULE:FREQ=YEARLY','EXDATE;VALUE=DATE:20270123']}" );
        assertTrue( allDay.isAllDay() );
        assertEquals( millis( "2026-01-23T00:00:00Z" ), allDay.getStartTime() );
        assertEquals( List.of( millis( "2027-01-23T00:00:00Z" ) ), allDay.getRecurrence().getExdate() );
        assertNull( allDay.getTimezone() );
    }

    @Test
    public void writesGoogleJson() throws Exception {
        // 10:00 in Berlin on 2 March is 09:00 UTC, the dateTime that start is expected to hold
        // next to the event's time zone.
        long start = ZonedDateTime.of( 2026, 3, 2, 10, 0, 0, 0, ZoneId.of( "Europe/Berlin" ) ).toInstant().toEpochMilli();
        // The exclusion is start plus 7 × 86,400,000 ms, one week later, and is written back as
        // the local Berlin time 20260309T100000 with a TZID. The reminder of 90,000 ms is 1.5
        // minutes and is written as 1 minute.
        JsonNode timed = write( new CalendarEvent.Builder().start( start ).end( start + 1800000 ).timezone( "Europe/Berlin" ).color( "#d50000" )
                                    .attendees( List.of( new CalendarEvent.Attendee( "Room 4", null, AttendeeStatus.NONE ),
                                                         new CalendarEvent.Attendee( "Bea \"B\"", "b@example.com", AttendeeStatus.ACCEPTED ) ) )
                                    .recurrence( new EventRecurrence( "FREQ=WEEKLY", List.of( start + 7 * 86400000L ), List.of(), null ) )
                                    .reminders( List.of( new CalendarEvent.Reminder( CalendarEvent.ReminderType.EMAIL, 90000, null ) ) ).priority( 2 ) );
        assertEquals( "{\"dateTime\":\"2026-03-02T09:00:00Z\",\"timeZone\":\"Europe/Berlin\"}", timed.path( "start" ).toString() );
        // The displayName keeps its quotes, escaped in the JSON text.
        assertEquals( "[{\"email\":\"b@example.com\",\"displayName\":\"Bea \\\"B\\\"\"}]", timed.path( "attendees" ).toString(), "no email, no attendee" );
        assertEquals( "11", timed.path( "colorId" ).asText(), "the color read back from colorId 11" );
        assertEquals( "[\"RRULE:FREQ=WEEKLY\",\"EXDATE;TZID=Europe/Berlin:20260309T100000\"]", timed.path( "recurrence" ).toString() );
        assertEquals( "[{\"method\":\"email\",\"minutes\":1}]", timed.path( "reminders" ).path( "overrides" ).toString() );
        assertEquals( "2", timed.path( "extendedProperties" ).path( "shared" ).path( "priority" ).asText() );
        // transparency is written as opaque when the builder sets no transparency.
        assertEquals( "opaque", timed.path( "transparency" ).asText() );

        // A color that no colorId maps to leaves colorId out.
        assertFalse( write( new CalendarEvent.Builder().color( "#123456" ) ).has( "colorId" ) );

        // An all-day event writes plain dates, and the end stays the following day as given.
        JsonNode allDay = write( new CalendarEvent.Builder().start( millis( "2026-01-23T00:00:00Z" ) ).end( millis( "2026-01-24T00:00:00Z" ) ).allDay( true ) );
        assertEquals( "2026-01-23", allDay.path( "start" ).path( "date" ).asText() );
        assertEquals( "2026-01-24", allDay.path( "end" ).path( "date" ).asText() );
    }
}
