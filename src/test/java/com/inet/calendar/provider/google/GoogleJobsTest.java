/*
 * Runs the Google calendar jobs end to end against a local server that answers as the Google
 * Calendar API. google() changes the server's calendars directly as the signed-in account, while
 * service() and calendarEvents() go through the calendar application as its users. subscribe()
 * saves a Google calendar as the wizard does and waits for its first sync, sync() waits for a
 * further run, and events() and event() read back what the application shows for a month. The
 * tests cover listing, subscribing, synchronization by token and by full read, write-through of
 * saves and deletes, and a read-only calendar.
 */
package com.inet.calendar.provider.google;

import static com.inet.standin.TestHost.JSON;
import static com.inet.standin.TestHost.awaitSync;
import static com.inet.standin.TestHost.calendarEvents;
import static com.inet.standin.TestHost.calendarSettings;
import static com.inet.standin.TestHost.service;
import static com.inet.standin.TestHost.serviceResponse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.model.JobState;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.id.GUID;
import com.inet.standin.GoogleCalendarServer;
import com.inet.standin.SignIn;
import com.inet.standin.TestHost;

/**
 * The Google jobs through the start, against its replacement of the Google Calendar API: listing the calendars,
 * subscribing, synchronization and write-through.
 */
public class GoogleJobsTest {

    /**
     * The events path of the account's own calendar, whose id is the account's address; it is
     * appended to calendar.google.url.
     */
    private static final String EVENTS = "/calendars/" + GoogleCalendarServer.ACCOUNT + "/events";

    /** Calls the replacement of the Google Calendar API as the account. */
    static JsonNode google( String method, String path, Object body ) throws Exception {
        TestHost.url();
        // The request carries a bearer token from SignIn for the refresh token the server accepts,
        // and sends the body as JSON; a null body sends none, as for GET and DELETE.
        HttpRequest request = HttpRequest.newBuilder( URI.create( System.getProperty( "calendar.google.url" ) + path ) )
            .header( "Authorization", "Bearer " + SignIn.accessToken( "google", GoogleCalendarServer.REFRESH_TOKEN ) )
            .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( JSON.writeValueAsString( body ) ) )
            .build();
        String answer = HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).body();
        // An empty answer gives null instead of a tree, so callers only follow paths on answers
        // that have a body.
        return answer.isEmpty() ? null : JSON.readTree( answer );
    }

    /** The Google event with this summary from the list of the primary calendar (with the given query). */
    static JsonNode googleEvent( String query, String summary ) throws Exception {
        // Only the items of the one list answer are searched; the first event whose summary
        // matches wins, and null means none matched.
        for( JsonNode event : google( "GET", EVENTS + "?" + query, null ).path( "items" ) ) {
            if( event.path( "summary" ).asText().equals( summary ) ) {
                return event;
            }
        }
        return null;
    }

    static Map<String, Object> timed( String summary, String start, String end ) {
        // An immutable map with only a summary and start and end dateTime; callers copy it into a
        // HashMap to add fields.
        return Map.of( "summary", summary, "start", Map.of( "dateTime", start ), "end", Map.of( "dateTime", end ) );
    }

    /** Subscribes admin to a Google calendar as the wizard does, and waits for the first sync. */
    static String subscribe( String googleCalendarId ) throws Exception {
        // The sign-in values the wizard would collect: the refresh token, the account and the
        // chosen calendar id.
        Map<String, Object> oauth = Map.of( "refreshToken", GoogleCalendarServer.REFRESH_TOKEN, "googleEmail", GoogleCalendarServer.ACCOUNT, "calendarId", googleCalendarId );
        // The calendar is saved with an empty name and the remote name Google; the new calendar's
        // id comes back as calendarId.
        String id = service( "admin", "calendar.save", Map.of( "values", Map.of( "name", "", "remoteName", "Google", "externalSourceType", "GOOGLE",
                                                                                 "syncInterval", 10, "wizard.oauth.or", oauth ) ) ).path( "calendarId" ).asText();
        CalendarSyncService.SyncState state = awaitSync( id, null );
        // The last error is the assertion message, so a failed sync shows its cause.
        assertEquals( JobState.OK, state.getStatus(), state.getLastError() );
        return id;
    }

    /** Runs calendar.sync, waits for it and asserts that it went well. */
    static void sync( String calendarId ) throws Exception {
        CalendarSyncService.SyncState state = awaitSync( calendarId, false );
        assertEquals( JobState.OK, state.getStatus(), state.getLastError() );
    }

    /** The summaries of the calendar's events in the month of the date, each with its start. */
    static List<String> events( String calendarId, String date ) {
        // Each event becomes "summary instant" with the instant in Instant.toString form, such as
        // 2026-01-05T09:00:00Z, so tests compare plain strings.
        return calendarEvents( calendarId, date, "month" ).stream()
                             .map( event -> event.path( "summary" ).asText() + " " + Instant.ofEpochMilli( event.path( "startTime" ).asLong() ) ).toList();
    }

    /** The calendar's event with this summary in the month of the date. */
    static JsonNode event( String calendarId, String date, String summary ) {
        // get() throws when no event has the summary, which fails the calling test at that point.
        return calendarEvents( calendarId, date, "month" ).stream().filter( event -> event.path( "summary" ).asText().equals( summary ) ).findFirst().get();
    }

    @Test
    public void listCalendarsWithARefreshToken() {
        // A refresh token alone is enough to list the calendars, without a saved calendar.
        JsonNode list = service( "admin", "calendar.google.listCalendars", Map.of( "refreshToken", GoogleCalendarServer.REFRESH_TOKEN ) );
        assertTrue( list.path( "error" ).isNull(), list.toString() );
        assertEquals( GoogleCalendarServer.ACCOUNT, list.path( "googleEmail" ).asText() );
        // Both calendars come with id, name, color, read-only flag and primary flag; the second
        // one's id holds non-ASCII letters and it is read-only.
        assertEquals( "[{\"id\":\"jane.doe@example.com\",\"name\":\"Jane Doe\",\"color\":\"#039be5\",\"readOnly\":false,\"primary\":true},"
            + "{\"id\":\"jürgen.weiß@example.com\",\"name\":\"Jürgen Weiß\",\"color\":\"#33b679\",\"readOnly\":true,\"primary\":false}]",
                      list.path( "calendars" ).toString() );

        // A refresh token the server refuses gives the error text and an empty calendars list
        // instead of a failed call.
        JsonNode refused = service( "admin", "calendar.google.listCalendars", Map.of( "refreshToken", "not-a-refresh-token" ) );
        assertEquals( "Cannot list the Google calendars.", refused.path( "error" ).asText() );
        assertEquals( 0, refused.path( "calendars" ).size() );
    }

    @Test
    public void subscribeShowsTheEventsAndTheSeries() throws Exception {
        String id = subscribe( GoogleCalendarServer.ACCOUNT );
        JsonNode calendar = calendarSettings( "admin", id );
        assertEquals( "Jane Doe", calendar.path( "remoteName" ).asText() );
        assertEquals( "#039be5", calendar.path( "remoteColor" ).asText() );
        assertFalse( calendar.path( "readOnly" ).asBoolean() );

        // The month around 15 January must hold the weekly series' occurrences, the moved one at
        // its new time, a single timed event and an all-day event.
        List<String> events = events( id, "2026-01-15" );
        for( String expected : List.of( "Weekly team meeting 2026-01-05T09:00:00Z", "Weekly team meeting 2026-01-12T09:00:00Z",
                                         "Weekly team meeting (moved) 2026-01-19T10:00:00Z", "Weekly team meeting 2026-01-26T09:00:00Z",
                                         "Dentist 2026-01-14T08:30:00Z", "Company party 2026-01-23T00:00:00Z" ) ) {
            assertTrue( events.contains( expected ), expected + " in " + events );
        }
        // The moved occurrence replaces the 09:00 slot on 19 January instead of being shown next
        // to it.
        assertFalse( events.contains( "Weekly team meeting 2026-01-19T09:00:00Z" ), "moved" );
        // The event's colorId arrives in the application as the color #d50000.
        assertEquals( "#d50000", event( id, "2026-01-15", "Dentist" ).path( "color" ).asText() );
        assertTrue( event( id, "2026-01-15", "Company party" ).path( "allDay" ).asBoolean() );
    }

    @Test
    public void syncTakesOverChangesByTokenAndAfterTheTokenExpired() throws Exception {
        // A HashMap copy, since the map from timed() cannot take the extra transparency.
        Map<String, Object> free = new HashMap<>( timed( "Sync A", "2026-05-04T10:00:00Z", "2026-05-04T11:00:00Z" ) );
        free.put( "transparency", "transparent" );
        // Both events exist before subscribing, so the first sync reads them in full.
        String a = google( "POST", EVENTS, free ).path( "id" ).asText();
        String b = google( "POST", EVENTS, timed( "Sync B", "2026-05-05T10:00:00Z", "2026-05-05T11:00:00Z" ) ).path( "id" ).asText();
        String id = subscribe( GoogleCalendarServer.ACCOUNT );
        assertTrue( events( id, "2026-05-15" ).containsAll( List.of( "Sync A 2026-05-04T10:00:00Z", "Sync B 2026-05-05T10:00:00Z" ) ) );
        // The first sync stores a sync token in the calendar's GoogleState, which the next run
        // starts from.
        assertNotNull( CalendarStorage.INSTANCE.loadCalendarState( GUID.valueOf( id ), GoogleState.class ).syncToken );
        assertTrue( event( id, "2026-05-15", "Sync A" ).path( "transparent" ).asBoolean() );

        // A PUT replaces the whole event, so Sync A loses both its transparency and its old time;
        // then B is deleted and C is added.
        google( "PUT", EVENTS + "/" + a, timed( "Sync A changed", "2026-05-06T10:00:00Z", "2026-05-06T11:00:00Z" ) );
        google( "DELETE", EVENTS + "/" + b, null );
        google( "POST", EVENTS, timed( "Sync C", "2026-05-07T10:00:00Z", "2026-05-07T11:00:00Z" ) );
        // beyond the three years a full sync reads, so only the run by sync token takes it over
        Instant far = Instant.now().plus( Duration.ofDays( 3650 ) ).truncatedTo( ChronoUnit.HOURS );
        // The far start lies 3650 days ahead, truncated to whole hours so that Instant.toString
        // prints it in the same form as the events list does.
        google( "POST", EVENTS, timed( "Sync far", far.toString(), far.plus( Duration.ofHours( 1 ) ).toString() ) );
        sync( id );
        List<String> events = events( id, "2026-05-15" );
        assertTrue( events.containsAll( List.of( "Sync A changed 2026-05-06T10:00:00Z", "Sync C 2026-05-07T10:00:00Z" ) ), events.toString() );
        // Neither the deleted event nor Sync A at its old time may remain.
        assertFalse( events.contains( "Sync B 2026-05-05T10:00:00Z" ) || events.contains( "Sync A 2026-05-04T10:00:00Z" ), events.toString() );
        // The first ten characters of the instant are its date, which picks the month to read.
        assertTrue( events( id, far.toString().substring( 0, 10 ) ).contains( "Sync far " + far ), "by sync token" );
        assertFalse( event( id, "2026-05-15", "Sync A changed" ).path( "transparent" ).asBoolean(), "busy, without a transparency" );

        // a stored event whose key changed is updated in place by the full sync below, not deleted
        String uid = event( id, "2026-05-15", "Sync C" ).path( "uid" ).asText();
        // The stored copy of Sync C is saved again under the uid old-uid through CalendarStorage,
        // so its uid no longer matches the one in Google.
        CalendarStorage.INSTANCE.saveExternalEvent( GUID.valueOf( id ), EventIndex.findByUid( GUID.valueOf( id ), uid ).get( 0 ).toBuilder().uid( "old-uid" ).build() );

        // the replacement answers 410 to every earlier token: a full sync takes over
        google( "POST", "/standin/expireSyncTokens", null );
        google( "POST", EVENTS, timed( "Sync D", "2026-05-08T10:00:00Z", "2026-05-08T11:00:00Z" ) );
        sync( id );
        // After the full sync, Sync C is listed again at its time and the new Sync D is read.
        assertTrue( events( id, "2026-05-15" ).containsAll( List.of( "Sync C 2026-05-07T10:00:00Z", "Sync D 2026-05-08T10:00:00Z" ) ) );
    }

    @Test
    public void writeThroughOfEventsAndOneOccurrence() throws Exception {
        String id = subscribe( GoogleCalendarServer.ACCOUNT );
        // The list window covers all of 1 March UTC, where the saved events fall.
        String window = "timeMin=2026-03-01T00:00:00Z&timeMax=2026-03-02T00:00:00Z";
        // The end is 3,600,000 ms after the start, one hour, and Google receives the start as
        // 2026-03-01T10:00:00Z. The map is a HashMap so the second save can add the id.
        Map<String, Object> review = new HashMap<>( Map.of( "targetCalendarId", id, "summary", "Review", "startTime", 1772359200000L,
                                                            "endTime", 1772362800000L, "color", "#d50000" ) );
        String eventId = service( "admin", "calendar.event.save", review ).path( "eventId" ).asText();
        JsonNode created = googleEvent( window, "Review" );
        assertEquals( "2026-03-01T10:00:00Z", created.path( "start" ).path( "dateTime" ).asText() );
        // The color #d50000 goes out as colorId 11.
        assertEquals( "11", created.path( "colorId" ).asText() );

        review.putAll( Map.of( "id", eventId, "summary", "Review changed" ) );
        service( "admin", "calendar.event.save", review );
        JsonNode changed = googleEvent( window, "Review changed" );
        // Saving with the event id updates the same Google event instead of creating another one.
        assertEquals( created.path( "id" ), changed.path( "id" ) );
        assertEquals( "11", changed.path( "colorId" ).asText(), "the color stays" );

        service( "admin", "calendar.event.delete", Map.of( "calendarId", id, "eventId", eventId ) );
        assertNull( googleEvent( window, "Review changed" ) );
        // A delete leaves the event in Google with status cancelled, listed only with
        // showDeleted=true.
        assertEquals( "cancelled", googleEvent( window + "&showDeleted=true", "Review changed" ).path( "status" ).asText() );

        // a weekly series of four on Tuesdays from 2026-03-03 12:00 UTC; the second one moves, the third one goes
        String master = service( "admin", "calendar.event.save", Map.of( "targetCalendarId", id, "summary", "Standup", "startTime", 1772539200000L, "endTime", 1772541000000L,
                                                                         "recurrence", Map.of( "frequency", "WEEKLY", "interval", 1, "byDay", List.of( "TU" ), "count", 4 ) ) )
                            .path( "eventId" ).asText();
        // The occurrence date is 604,800,000 ms, one week, after the series start, so it names the
        // second Tuesday, 10 March at 12:00 UTC; the new start lies 3,600,000 ms later, at 13:00
        // UTC.
        service( "admin", "calendar.event.save", Map.of( "targetCalendarId", id, "summary", "Standup later", "startTime", 1773147600000L, "endTime", 1773149400000L,
                                                         "editMode", "onlythis", "masterEventId", master, "occurrenceDate", 1773144000000L ) );
        // This occurrence date is one more week on, 17 March, the third occurrence, which is
        // removed.
        service( "admin", "calendar.event.delete", Map.of( "calendarId", id, "eventId", master, "deleteMode", "onlythis", "occurrenceDate", 1773748800000L ) );
        List<String> instances = new ArrayList<>();
        // singleEvents=true makes the server list each occurrence on its own within the window.
        for( JsonNode instance : google( "GET", EVENTS + "?singleEvents=true&timeMin=2026-03-02T00:00:00Z&timeMax=2026-03-30T00:00:00Z", null ).path( "items" ) ) {
            if( instance.path( "summary" ).asText().startsWith( "Standup" ) ) {
                instances.add( instance.path( "summary" ).asText() + " " + instance.path( "start" ).path( "dateTime" ).asText() );
            }
        }
        // Four Tuesdays less the removed one leave three, with the second at its new time and
        // summary.
        assertEquals( List.of( "Standup 2026-03-03T12:00:00Z", "Standup later 2026-03-10T13:00:00Z", "Standup 2026-03-24T12:00:00Z" ), instances );
    }

    @Test
    public void readOnlyCalendarWithAnIdBeyondAsciiAndTheStoredSignIn() throws Exception {
        String id = subscribe( "jürgen.weiß@example.com" );
        JsonNode calendar = calendarSettings( "admin", id );
        assertEquals( "Jürgen Weiß", calendar.path( "remoteName" ).asText() );
        assertTrue( calendar.path( "readOnly" ).asBoolean() );
        assertTrue( events( id, "2026-01-15" ).contains( "Vacation 2026-01-26T00:00:00Z" ) );
        // Saving into the read-only calendar is refused with an HTTP status of 400 or above.
        assertTrue( serviceResponse( "admin", "calendar.event.save", Map.of( "targetCalendarId", id, "summary", "Not here", "startTime", 1772359200000L,
                                                                             "endTime", 1772362800000L ) ).statusCode() >= 400 );
        // The calendar id is URL-encoded as UTF-8 for the path; the calendar still lists a single
        // event after the refused save.
        assertEquals( 1, google( "GET", "/calendars/" + URLEncoder.encode( "jürgen.weiß@example.com", StandardCharsets.UTF_8 ) + "/events", null ).path( "items" ).size() );

        // the calendar's stored sign-in lists the calendars for its administrator only
        assertEquals( 2, service( "admin", "calendar.google.listCalendars", Map.of( "calendarId", id ) ).path( "calendars" ).size() );
        // Another user asking with the same calendarId gets an error instead of the list.
        assertFalse( service( "bob", "calendar.google.listCalendars", Map.of( "calendarId", id ) ).path( "error" ).isNull() );
    }
}
