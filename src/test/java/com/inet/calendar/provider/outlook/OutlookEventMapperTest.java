/*
 * Checks OutlookEventMapper's conversion between Graph event maps and CalendarEvent in both
 * directions. graph() turns single-quoted JSON text into the map the mapper reads, using the same
 * Json class as the client. parseEvent converts such a map for a calendar id, toJson writes an
 * event back as Graph JSON text, and the occurrence methods resolve single occurrences against a
 * master event. Expected times are epoch milliseconds built by millis().
 */
package com.inet.calendar.provider.outlook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.model.AttendeeStatus;
import com.inet.calendar.model.EventRecurrence;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

/**
 * The rules by which Graph events become calendar events and back.
 */
public class OutlookEventMapperTest {

    /** @return the Graph JSON of a text written with single quotes, read as the client reads it */
    @SuppressWarnings( "unchecked" )
    private static Map<String, Object> graph( String json ) {
        // Single quotes become double quotes first, so a text cannot hold an apostrophe of its
        // own.
        return new Json().fromJson( json.replace( '\'', '"' ), Map.class );
    }

    private static long millis( String instant ) {
        return Instant.parse( instant ).toEpochMilli();
    }

    @Test
    public void datesWithOffsetZoneOrNothing() {
        // An offset in dateTime decides the instant even though timeZone says UTC: 10:00+02:00 is
        // 08:00Z and 11:30-01:00 is 12:30Z. createdDateTime follows the same rule.
        CalendarEvent offset = OutlookEventMapper.parseEvent( graph( "{'id':'a','start':{'dateTime':'2026-07-12T10:00:00+02:00','timeZone':'UTC'},"
            + "'end':{'dateTime':'2026-07-12T11:30:00-01:00','timeZone':'UTC'},'createdDateTime':'2026-07-01T12:00:00+02:00','lastModifiedDateTime':'2026-07-02T08:00:00Z'}" ), "cal" );
        assertEquals( millis( "2026-07-12T08:00:00Z" ), offset.getStartTime() );
        assertEquals( millis( "2026-07-12T12:30:00Z" ), offset.getEndTime() );
        assertEquals( millis( "2026-07-01T10:00:00Z" ), offset.getCreated() );
        assertEquals( millis( "2026-07-02T08:00:00Z" ), offset.getLastModified() );

        // Without an offset, the dateTime is read in its timeZone: 10:00 in W. Europe Standard
        // Time in July, at UTC+2, is 08:00Z. The event's own time zone comes from
        // originalStartTimeZone instead, as the IANA id America/Los_Angeles.
        CalendarEvent local = OutlookEventMapper.parseEvent( graph( "{'id':'b','start':{'dateTime':'2026-07-12T10:00:00.0000000','timeZone':'W. Europe Standard Time'},"
            + "'end':{'dateTime':'2026-07-12T09:00:00.0000000','timeZone':'UTC'},'originalStartTimeZone':'Pacific Standard Time'}" ), "cal" );
        assertEquals( millis( "2026-07-12T08:00:00Z" ), local.getStartTime() );
        assertEquals( millis( "2026-07-12T09:00:00Z" ), local.getEndTime() );
        assertEquals( "America/Los_Angeles", local.getTimezone() );

        // An all-day event's dates are taken as midnight in originalStartTimeZone rather than in
        // UTC, so its start is 12 July 00:00 in Europe/Berlin. toJson writes the same local
        // midnight back with the zone name it was given.
        CalendarEvent allDay = OutlookEventMapper.parseEvent( graph( "{'id':'c','isAllDay':true,'start':{'dateTime':'2026-07-12T00:00:00.0000000','timeZone':'UTC'},"
            + "'end':{'dateTime':'2026-07-13T00:00:00.0000000','timeZone':'UTC'},'originalStartTimeZone':'W. Europe Standard Time'}" ), "cal" );
        assertEquals( ZonedDateTime.of( 2026, 7, 12, 0, 0, 0, 0, ZoneId.of( "Europe/Berlin" ) ).toInstant().toEpochMilli(), allDay.getStartTime() );
        assertTrue( OutlookEventMapper.toJson( allDay ).contains( "\"start\":{\"dateTime\":\"2026-07-12T00:00:00\",\"timeZone\":\"W. Europe Standard Time\"}" ) );
    }

    @Test
    public void seriesKeepsItsEndDateEastOfUtc() {
        // Every other week on Monday and Wednesday until 28 September, in a zone east of UTC.
        CalendarEvent series = OutlookEventMapper.parseEvent( graph( "{'id':'s','iCalUId':'uid-s','start':{'dateTime':'2026-07-06T08:00:00.0000000','timeZone':'UTC'},"
            + "'end':{'dateTime':'2026-07-06T09:00:00.0000000','timeZone':'UTC'},'originalStartTimeZone':'W. Europe Standard Time',"
            + "'recurrence':{'pattern':{'type':'weekly','interval':2,'daysOfWeek':['monday','wednesday']},'range':{'type':'endDate','startDate':'2026-07-06','endDate':'2026-09-28'}}}" ), "cal" );
        // The endDate becomes UNTIL at the last second of that day in UTC, and getUntil is its
        // last millisecond, so the series still ends on 28 September.
        assertEquals( "FREQ=WEEKLY;BYDAY=MO,WE;INTERVAL=2;UNTIL=20260928T235959Z", series.getRecurrence().getRrule() );
        assertEquals( millis( "2026-09-28T23:59:59.999Z" ), series.getRecurrence().getUntil() );
        String json = OutlookEventMapper.toJson( series );
        // Written back, the pattern keeps its days and interval, and the range keeps the endDate
        // 2026-09-28 and gains recurrenceTimeZone from originalStartTimeZone.
        assertTrue( json.contains( "\"pattern\":{\"type\":\"weekly\",\"daysOfWeek\":[\"monday\",\"wednesday\"],\"interval\":2}" ), json );
        assertTrue( json.contains( "\"range\":{\"type\":\"endDate\",\"startDate\":\"2026-07-06\",\"endDate\":\"2026-09-28\",\"recurrenceTimeZone\":\"W. Europe Standard Time\"}" ), json );

        // absoluteMonthly on the 15th with a range of three occurrences.
        CalendarEvent numbered = OutlookEventMapper.parseEvent( graph( "{'id':'n','start':{'dateTime':'2026-07-15T08:00:00','timeZone':'UTC'},'end':{'dateTime':'2026-07-15T09:00:00','timeZone':'UTC'},"
            + "'recurrence':{'pattern':{'type':'absoluteMonthly','interval':1,'dayOfMonth':15},'range':{'type':'numbered','numberOfOccurrences':3}}}" ), "cal" );
        assertEquals( "FREQ=MONTHLY;BYMONTHDAY=15;COUNT=3", numbered.getRecurrence().getRrule() );
        // A numbered range has a count and no until.
        assertNull( numbered.getRecurrence().getUntil() );
        // The numbered range takes its startDate from the event's start date.
        assertTrue( OutlookEventMapper.toJson( numbered ).contains( "\"range\":{\"type\":\"numbered\",\"startDate\":\"2026-07-15\",\"numberOfOccurrences\":3," ) );

        // BYMONTHDAY=-1 counts from the month's end; checkRecurrenceSupported refuses it with a
        // CalendarException.
        CalendarEvent negative = numbered.toBuilder().recurrence( new EventRecurrence( "FREQ=MONTHLY;BYMONTHDAY=-1", List.of(), List.of(), null ) ).build();
        assertThrows( CalendarException.class, () -> OutlookEventMapper.checkRecurrenceSupported( negative ) );
    }

    @Test
    public void fieldsBothWays() {
        // An html body is reduced to text, with the nbsp entity as a space. High importance gives
        // priority 1, and showAs free makes the event transparent.
        CalendarEvent event = OutlookEventMapper.parseEvent( graph( "{'id':'f','iCalUId':'uid-f','subject':'Review','body':{'contentType':'html','content':'<p>Line&nbsp;one</p>'},"
            + "'location':{'displayName':'Room 4'},'start':{'dateTime':'2026-07-12T08:00:00','timeZone':'UTC'},'end':{'dateTime':'2026-07-12T09:00:00','timeZone':'UTC'},"
            + "'importance':'high','showAs':'free','categories':['Work'],'isReminderOn':true,'reminderMinutesBeforeStart':15,'changeKey':'ck1',"
            + "'organizer':{'emailAddress':{'name':'Dana','address':'dana@example.com'}},'onlineMeeting':{'joinUrl':'https://meet.example.com/1'},"
            + "'attendees':[{'emailAddress':{'address':'bo@example.com'},'status':{'response':'tentativelyAccepted'}},{'emailAddress':{'name':'Cy','address':'cy@example.com'},'status':{'response':'declined'}}]}" ), "cal" );
        assertEquals( "uid-f", event.getUid() );
        assertEquals( "f", event.getApiEventId() );
        assertEquals( "Line one", event.getDescription() );
        assertEquals( "Room 4", event.getLocation() );
        assertEquals( 1, event.getPriority() );
        assertTrue( event.isTransparent() );
        // An event that is neither cancelled nor tentative is CONFIRMED.
        assertEquals( CalendarEvent.Status.CONFIRMED, event.getStatus() );
        // Fifteen minutes are 15 × 60,000 = 900,000 ms.
        assertEquals( 15 * 60_000L, event.getReminders().get( 0 ).getBefore() );
        assertEquals( "dana@example.com", event.getOrganizerEmail() );
        // The onlineMeeting join URL becomes the event's url.
        assertEquals( "https://meet.example.com/1", event.getUrl() );
        // An attendee without a name is named by its address, and tentativelyAccepted maps to
        // TENTATIVE.
        assertEquals( "bo@example.com", event.getAttendees().get( 0 ).getName() );
        assertEquals( AttendeeStatus.TENTATIVE, event.getAttendees().get( 0 ).getStatus() );
        assertEquals( AttendeeStatus.DECLINED, event.getAttendees().get( 1 ).getStatus() );

        String json = OutlookEventMapper.toJson( event );
        // The body goes back out as plain text, not html; these substring checks rely on the fixed
        // order of the written fields.
        assertTrue( json.startsWith( "{\"subject\":\"Review\",\"body\":{\"contentType\":\"text\",\"content\":\"Line one\"},\"location\":{\"displayName\":\"Room 4\"}," ), json );
        assertTrue( json.contains( "\"isAllDay\":false,\"showAs\":\"free\",\"importance\":\"high\",\"categories\":[\"Work\"]," ), json );
        // Each attendee is written with the type required, address before name.
        assertTrue( json.contains( "{\"emailAddress\":{\"address\":\"cy@example.com\",\"name\":\"Cy\"},\"type\":\"required\"}" ), json );
        assertTrue( json.endsWith( "\"isReminderOn\":true,\"reminderMinutesBeforeStart\":15}" ), json );

        // isCancelled wins over showAs tentative for the status; low importance gives priority 9,
        // and an event without isReminderOn has no reminders.
        CalendarEvent cancelled = OutlookEventMapper.parseEvent( graph( "{'id':'x','isCancelled':true,'showAs':'tentative','importance':'low'}" ), "cal" );
        assertEquals( CalendarEvent.Status.CANCELLED, cancelled.getStatus() );
        assertEquals( 9, cancelled.getPriority() );
        assertNull( cancelled.getReminders() );
        // Null reminders are written as isReminderOn false.
        assertTrue( OutlookEventMapper.toJson( cancelled.toBuilder().reminders( null ).build() ).contains( "\"isReminderOn\":false" ) );
        assertEquals( CalendarEvent.Status.TENTATIVE, OutlookEventMapper.parseEvent( graph( "{'id':'t','showAs':'tentative'}" ), "cal" ).getStatus() );
    }

    @Test
    public void attachmentsAndOccurrences() {
        // Three attachments, of which the reference without a sourceUrl is dropped.
        CalendarEvent event = OutlookEventMapper.parseEvent( graph( "{'id':'ev 1','attachments':["
            + "{'@odata.type':'#microsoft.graph.fileAttachment','id':'a/1','name':'Plan & notes.txt','contentType':'text/plain','size':12},"
            + "{'@odata.type':'#microsoft.graph.referenceAttachment','id':'r1','name':'Doc','sourceUrl':'https://files.example.com/doc'},"
            + "{'@odata.type':'#microsoft.graph.referenceAttachment','id':'r2','name':'No link'}]}" ), "cal-1" );
        assertEquals( 2, event.getAttachments().size() );
        // A file attachment becomes a download query whose values are URL-encoded: the space in
        // the event id as +, the slash as %2F and the ampersand as %26.
        assertEquals( "?method=attachmentdownload&calendarid=cal-1&eventid=ev+1&attachmentid=a%2F1&name=Plan+%26+notes.txt", event.getAttachments().get( 0 ).getUri() );
        assertEquals( 12L, event.getAttachments().get( 0 ).getSize() );
        // A reference attachment keeps its sourceUrl as its URI.
        assertEquals( "https://files.example.com/doc", event.getAttachments().get( 1 ).getUri() );

        CalendarEvent master = new CalendarEvent.Builder().id( GUID.generateNew() ).uid( "uid-m" ).timezone( "Europe/Berlin" )
            .start( millis( "2026-07-06T07:00:00Z" ) ).end( millis( "2026-07-06T08:00:00Z" ) ).build();
        // The date at the end of each occurrence id is combined with the master's local start time
        // in its zone: 09:00 Berlin is 07:00Z in July but 08:00Z on 1 December. The id without a
        // date is skipped.
        assertEquals( List.of( millis( "2026-07-14T07:00:00Z" ), millis( "2026-12-01T08:00:00Z" ) ),
                      OutlookEventMapper.occurrenceStartTimes( List.of( "OID.m.x.2026-07-14", "no-date", "OID.m.2026-12-01" ), master ) );
        // The occurrence keeps the master's uid, not its own iCalUId, takes originalStart as its
        // recurrence id and keeps its own start as the start.
        CalendarEvent moved = OutlookEventMapper.parseOccurrence( graph( "{'id':'o','iCalUId':'other','subject':'Moved','originalStart':'2026-07-13T07:00:00Z',"
            + "'start':{'dateTime':'2026-07-13T10:00:00','timeZone':'UTC'},'end':{'dateTime':'2026-07-13T11:00:00','timeZone':'UTC'}}" ), "cal", master );
        assertEquals( "uid-m", moved.getUid() );
        assertEquals( millis( "2026-07-13T07:00:00Z" ), moved.getRecurrenceId() );
        assertEquals( millis( "2026-07-13T10:00:00Z" ), moved.getStartTime() );
        // Without originalStart, the date in occurrenceId gives the recurrence id at the master's
        // local time, which is 07:00Z on 20 July.
        assertEquals( millis( "2026-07-20T07:00:00Z" ), OutlookEventMapper.parseOccurrence( graph( "{'id':'p','occurrenceId':'OID.m.2026-07-20'}" ), "cal", master ).getRecurrenceId() );
        // An item with neither originalStart nor occurrenceId gives null.
        assertNull( OutlookEventMapper.parseOccurrence( graph( "{'id':'q'}" ), "cal", master ) );
    }
}
