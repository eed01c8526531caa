/*
 * Drives the calendar jobs through TestHost as admin, alice and bob: the calendar page with its
 * script and stylesheet, calendar.getsettings, calendar.save, the share picker, calendar.delete
 * and group shares. Most checks read the calendar back through calendarSettings, where a calendar
 * the user cannot see comes back as a missing node. One test also calls
 * CalendarManager.listCalendars directly from four threads at once for a new user, to check that
 * concurrent first loads create exactly one personal calendar.
 */
package com.inet.calendar.client.handler;

import static com.inet.standin.TestHost.calendarSettings;
import static com.inet.standin.TestHost.createCalendar;
import static com.inet.standin.TestHost.send;
import static com.inet.standin.TestHost.service;
import static com.inet.standin.TestHost.serviceResponse;
import static com.inet.standin.TestHost.share;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.model.CalendarMeta;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The calendar jobs through the start: the page, settings, save, share picker, delete and shares.
 */
public class CalendarJobsTest {

    /**
     * User id used for the admin user's share entries.
     */
    static final String ADMIN_ID = "092e8c42aebe4bf691b87805da63afe0";

    /**
     * Group id used for group shares; alice is a member and bob is not, as
     * groupShareShowsForTheMemberOnly shows.
     */
    static final String TEAM_ID  = "0dec22803c094419bfc41d9827250741";

    @Test
    public void pageLoadsItsScriptsAndStyles() {
        HttpResponse<String> page = send( "alice", "GET", "/calendar", null );
        assertEquals( 200, page.statusCode() );
        assertTrue( page.body().contains( "<title>Calendar</title>" ), page.body() );
        // The page must reference the script that is then loaded and searched for the calendar's
        // entry points and message keys.
        assertTrue( page.body().contains( "/remotegui/calendar-angular.js" ) );
        String script = send( "alice", "GET", "/remotegui/calendar-angular.js", null ).body();
        assertTrue( script.contains( "calendar.init" ) && script.contains( "calendarLocationActions" ) && script.contains( "calendar.personal.name" ) );
        assertTrue( send( "alice", "GET", "/remotegui/defaulttheme.css", null ).body().contains( "body.calendar" ) );
    }

    @Test
    public void settingsListThePersonalCalendar() throws Exception {
        JsonNode settings = service( "bob", "calendar.getsettings", Map.of() ), calendars = settings.path( "calendars" );
        // The external calendar wizard's default values must report OAuth sign-in as available.
        assertTrue( settings.path( "externalWizard" ).path( "defaultValues" ).path( "outlookOAuthAvailable" ).asBoolean(), "a sign-in account of office365" );
        long personal = 0;
        for( JsonNode calendar : calendars ) {
            if( calendar.path( "personal" ).asBoolean() ) {
                personal++;
                assertEquals( "ADMIN", calendar.path( "permission" ).asText() );
                // The personal calendar gives its owner ADMIN and belongs to at least one UI
                // group.
                assertTrue( calendar.path( "uiGroups" ).size() > 0 );
            }
        }
        assertEquals( 1, personal );
        // A second settings call returns the same number of calendars, so the personal calendar
        // was not created twice.
        assertEquals( calendars.size(), service( "bob", "calendar.getsettings", Map.of() ).path( "calendars" ).size(), "created once" );

        // the parallel first page loads of a new user
        GUID newUser = GUID.generateNew();
        // The barrier releases all four threads at the same moment, so their first listCalendars
        // calls overlap as closely as possible.
        CyclicBarrier together = new CyclicBarrier( 4 );
        Callable<List<CalendarMeta>> firstLoad = () -> {
            together.await();
            // The scope makes the new user the current user of this thread for the call and is
            // closed by try-with-resources.
            try( UserAccountScope scope = UserAccountScope.create( newUser ) ) {
                return CalendarManager.getInstance().listCalendars();
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool( 4 );
        Set<GUID> personalIds = new HashSet<>();
        // invokeAll waits for every task; get rethrows any failure of a thread.
        for( Future<List<CalendarMeta>> view : pool.invokeAll( Collections.nCopies( 4, firstLoad ) ) ) {
            // A new user only owns the personal calendar, so collecting every listed id into a set
            // shows whether parallel loads created more than one.
            view.get().forEach( calendar -> personalIds.add( calendar.getId() ) );
        }
        // The pool is shut down so its threads do not outlive the test.
        pool.shutdown();
        assertEquals( 1, personalIds.size(), "one personal calendar for parallel first loads" );
    }

    @Test
    public void saveCreatesUpdatesAndRefuses() {
        // The admin user is the administrator and the team group gets READ; both shares are
        // expected back after saving.
        List<Map<String, String>> shares = List.of( share( ADMIN_ID, "user", "ADMIN" ), share( TEAM_ID, "group", "READ" ) );
        // Saving without calendarId creates a calendar; the answer carries the new id.
        String id = service( "admin", "calendar.save", Map.of( "values", Map.of( "name", "Projects", "color", "#aa0000" ), "shares", shares ) )
                        .path( "calendarId" ).asText();
        JsonNode saved = calendarSettings( "admin", id );
        assertEquals( "Projects", saved.path( "name" ).asText() );
        assertEquals( "#aa0000", saved.path( "color" ).asText() );
        assertEquals( 2, saved.path( "shares" ).size() );

        // Saving with calendarId updates the same calendar instead of creating another.
        service( "admin", "calendar.save", Map.of( "calendarId", id, "values", Map.of( "name", "Projects 2", "color", "#00aa00" ), "shares", shares ) );
        assertEquals( "Projects 2", calendarSettings( "admin", id ).path( "name" ).asText() );

        // A blank name is refused with status 400 and a plain-text message as the body.
        HttpResponse<String> empty = serviceResponse( "admin", "calendar.save", Map.of( "values", Map.of( "name", " " ) ) );
        assertEquals( 400, empty.statusCode() );
        assertEquals( "A name is required.", empty.body() );

        // without the users-and-groups permission the shares are ignored and the creator is the only administrator
        String own = service( "bob", "calendar.save", Map.of( "values", Map.of( "name", "Bob's" ), "shares", shares ) ).path( "calendarId" ).asText();
        JsonNode ownShares = calendarSettings( "bob", own ).path( "shares" );
        assertEquals( 1, ownShares.size() );
        assertEquals( "ADMIN", ownShares.get( 0 ).path( "permission" ).asText() );
        // With the shares dropped, alice cannot see bob's calendar.
        assertTrue( calendarSettings( "alice", own ).isMissingNode() );
    }

    @Test
    public void sharePickerFindsUsersAndGroups() {
        // Searches for "e" with room for ten results; the ordered list is matched as text for the
        // expected ids.
        JsonNode found = service( "admin", "calendar_getusersandgroups", Map.of( "searchTerm", "e", "targetSize", 10 ) );
        String list = found.path( "orderedList" ).toString();
        assertTrue( list.contains( TEAM_ID ), list );
        assertTrue( list.contains( "1b9f5a0b4de0494d9c9ad9e4f6f3fc11" ), "Alice" );
        // The failure messages name the users these ids belong to.
        assertFalse( list.contains( "d3acaf31630e44e4a9c67591d9004739" ), "Bob has no e" );
    }

    @Test
    public void deleteNeedsAnAdministratorAndKeepsThePersonalCalendar() {
        String id = service( "admin", "calendar.save", Map.of( "values", Map.of( "name", "Short lived" ),
                                                               "shares", List.of( share( ADMIN_ID, "user", "ADMIN" ), share( TEAM_ID, "group", "READ" ) ) ) )
                        .path( "calendarId" ).asText();
        // alice only reads through the team group, so the delete job refuses her with 400.
        assertEquals( 400, serviceResponse( "alice", "calendar.delete", Map.of( "calendarId", id ) ).statusCode(), "read only" );
        service( "admin", "calendar.delete", Map.of( "calendarId", id ) );
        assertTrue( calendarSettings( "admin", id ).isMissingNode() );

        String personal = null;
        // Keeps the id of the last calendar flagged as personal.
        for( JsonNode calendar : service( "admin", "calendar.getsettings", Map.of() ).path( "calendars" ) ) {
            if( calendar.path( "personal" ).asBoolean() ) {
                personal = calendar.path( "id" ).asText();
            }
        }
        // Deleting the personal calendar fails with some error status, and the calendar is still
        // there afterwards.
        assertTrue( serviceResponse( "admin", "calendar.delete", Map.of( "calendarId", personal ) ).statusCode() >= 400 );
        assertFalse( calendarSettings( "admin", personal ).isMissingNode() );
    }

    @Test
    public void groupShareShowsForTheMemberOnly() {
        String id = createCalendar( "admin", "Team board", Map.of() );
        // The save replaces the shares made by createCalendar with an admin share and a WRITE
        // share for the team group.
        service( "admin", "calendar.save", Map.of( "calendarId", id, "values", Map.of( "name", "Team board" ),
                                                   "shares", List.of( share( ADMIN_ID, "user", "ADMIN" ), share( TEAM_ID, "group", "WRITE" ) ) ) );
        // alice gets WRITE through her group membership; bob, not a member, cannot see the
        // calendar.
        assertEquals( "WRITE", calendarSettings( "alice", id ).path( "permission" ).asText() );
        assertTrue( calendarSettings( "bob", id ).isMissingNode() );
    }
}
