/*
 * Tests the calendar.search service end to end: each test creates calendars and events through
 * TestHost service calls, runs phrases through the search and checks the JSON entries it returns.
 * The word helper gives every test its own random tokens, so events from other tests in the same
 * host and index never match. The at, save, search and found helpers fix event times at 10:00
 * local time, build event.save requests, pull out the answer's entries array and keep only the
 * summaries of the "event" entries. The only shared state is the host's calendars and search
 * index.
 */
package com.inet.calendar.client.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.inet.calendar.storage.CalendarTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.standin.TestHost;
import com.inet.standin.Users;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * calendar.search through the start, with events saved by calendar.event.save.
 */
public class SearchJobsTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); adding it to an instant moves by exactly 24
     * hours, not by one local calendar day.
     */
    private static final long DAY = 86_400_000L;

    /** A word no other test uses. */
    private static String word() {
        // Gives "w" followed by the 32 hex digits of a random UUID with the dashes removed, a
        // 33-character token of letters and digits; a later test uses its first six characters as
        // a prefix shared by several categories.
        return "w" + UUID.randomUUID().toString().replace( "-", "" );
    }

    private static long at( LocalDate date ) {
        // 10:00 in the system default zone keeps the instant inside that local date, so a date:
        // search for the same LocalDate finds the event.
        return date.atTime( 10, 0 ).atZone( ZoneId.systemDefault() ).toInstant().toEpochMilli();
    }

    private static String save( String user, String calendarId, String summary, long start, Map<String, Object> values ) {
        // Copies the values into a HashMap because Map.of maps throw on put; the fixed keys below
        // replace any same keys in the values.
        Map<String, Object> request = new HashMap<>( values );
        request.put( "targetCalendarId", calendarId );
        request.put( "summary", summary );
        request.put( "startTime", start );
        // Every event saved here lasts one hour.
        request.put( "endTime", start + 3_600_000L );
        return TestHost.service( user, "calendar.event.save", request ).path( "eventId" ).asText();
    }

    private static JsonNode search( String user, String phrase ) {
        return TestHost.service( user, "calendar.search", Map.of( "phrase", phrase ) ).path( "entries" );
    }

    /** @return the summaries of the events found, in answer order */
    private static List<String> found( String user, String phrase ) {
        List<String> summaries = new ArrayList<>();
        search( user, phrase ).forEach( entry -> {
            // Drops suggestion entries such as "suggestedfield" and "suggestedvalue", so only
            // found events are counted.
            if( entry.path( "type" ).asText().equals( "event" ) ) {
                summaries.add( entry.path( "summary" ).asText() );
            }
        } );
        return summaries;
    }

    @Test
    public void freeWordFindsSummaryDescriptionLocationSortedWithCalendarAndOccurrences() {
        // The word w goes into a summary, a description and a location; "Other" does not contain
        // it and must not be found.
        String w = word();
        String red = TestHost.createCalendar( "admin", "Red " + word(), Map.of( "color", "#ff0000" ) );
        String blue = TestHost.createCalendar( "admin", "Blue " + word(), Map.of() );
        long tomorrow = at( LocalDate.now().plusDays( 1 ) );
        save( "admin", red, "Later " + w, tomorrow + DAY, Map.of() );
        save( "admin", blue, "Earlier", tomorrow, Map.of( "description", "about " + w ) );
        save( "admin", blue, "Daily", tomorrow + 2 * DAY, Map.of( "location", w + " room", "recurrence", Map.of( "frequency", "DAILY", "interval", 1, "count", 30 ) ) );
        save( "admin", red, "Other", tomorrow, Map.of() );

        // The upper-case phrase checks that matching ignores case.
        JsonNode entries = search( "admin", w.toUpperCase() );
        assertEquals( 20, entries.size(), "at most 20: 2 events and the first 18 occurrences" );
        // Starts are tomorrow for Earlier, tomorrow plus one day for Later and tomorrow plus two
        // days for Daily, so sorting by start gives this order whatever the calendar or field
        // matched.
        assertEquals( List.of( "Earlier", "Later " + w, "Daily" ), found( "admin", w ).subList( 0, 3 ) );
        // Entry 1 is Later, stored in the red calendar, so the entry carries its calendar's color
        // and name.
        assertEquals( "#ff0000", entries.get( 1 ).path( "calendarColor" ).asText() );
        assertTrue( entries.get( 1 ).path( "calendarName" ).asText().startsWith( "Red " ) );
        // With the cap of 20 reached, the last entry is an occurrence of the daily series, and its
        // syncKey begins with "occurrence:" and the blue calendar's id.
        assertTrue( entries.get( 19 ).path( "syncKey" ).asText().startsWith( "occurrence:" + blue ) );
        for( int i = 1; i < 20; i++ ) {
            assertTrue( entries.get( i - 1 ).path( "startTime" ).asLong() <= entries.get( i ).path( "startTime" ).asLong() );
        }
    }

    @Test
    public void calendarCategoryAndDateLimitTheSearch() {
        String w = word();
        String homeWord = word();
        String home = TestHost.createCalendar( "admin", "Home " + homeWord, Map.of() );
        String work = TestHost.createCalendar( "admin", "Work " + word(), Map.of() );
        // The second event lies two days after d1, so the date: filter below must exclude it.
        LocalDate d1 = LocalDate.now().plusDays( 10 );
        save( "admin", home, w + " one", at( d1 ), Map.of( "categories", List.of( "Finance" ) ) );
        save( "admin", work, w + " two", at( d1.plusDays( 2 ) ), Map.of() );

        // Lower-case "home" still selects the calendar named "Home …", and only its event matches.
        assertEquals( List.of( w + " one" ), found( "admin", w + " cal:home" ) );
        assertEquals( List.of(), found( "admin", w + " cal:ome" ), "cal: is a prefix of a word of the name" );
        // Calls the matcher directly while admin's account scope is open; try-with-resources
        // closes the scope again.
        try( UserAccountScope scope = UserAccountScope.create( Users.authenticate( "admin", "admin" ) ) ) {
            SearchCondition condition = (SearchCondition)new CalendarTokenMatcher().createSearchExpression( "Home", SearchTermOperator.Equals, false, false );
            // The Equals condition is expected to hold a collection of calendar ids as its right
            // operand.
            assertTrue( ( (Collection<?>)condition.getRightOperand() ).contains( home ), "cal: with a capital letter" );
        }
        assertEquals( List.of( w + " one" ), found( "admin", homeWord ), "a free word also finds the calendar by name" );
        // The upper-case prefix FIN matches the category Finance.
        assertEquals( List.of( w + " one" ), found( "admin", w + " category:FIN" ) );
        // The date is written in the default locale's SHORT style, the same form the search is
        // expected to parse.
        DateTimeFormatter f = DateTimeFormatter.ofLocalizedDate( FormatStyle.SHORT ).withLocale( Locale.getDefault() );
        assertEquals( List.of( w + " one" ), found( "admin", w + " date:" + f.format( d1 ) ) );
    }

    @Test
    public void emptyPhraseSuggestsFieldsAndCategoryPrefixSuggestsNames() {
        String w = word();
        String calendar = TestHost.createCalendar( "admin", "Tags " + word(), Map.of() );
        long start = at( LocalDate.now().plusDays( 3 ) );
        // Event a has categories Beta and alpha after the shared word; event b adds beta, which
        // differs from Beta only in case.
        save( "admin", calendar, "a", start, Map.of( "categories", List.of( w + "Beta", w + "alpha" ) ) );
        save( "admin", calendar, "b", start, Map.of( "categories", List.of( w + "beta" ) ) );

        List<String> fields = new ArrayList<>();
        // Collects each entry as "type:key" so the suggested field keys can be checked together.
        search( "admin", "" ).forEach( entry -> fields.add( entry.path( "type" ).asText() + ":" + entry.path( "field" ).path( "key" ).asText() ) );
        assertTrue( fields.containsAll( List.of( "suggestedfield:cal", "suggestedfield:date", "suggestedfield:category", "suggestedfield:summary" ) ), fields.toString() );

        // The six characters are "w" plus five hex digits, a prefix of all three category names.
        JsonNode values = search( "admin", "category:" + w.substring( 0, 6 ) );
        assertEquals( "suggestedvalue", values.get( 0 ).path( "type" ).asText() );
        // Suggestions come first, ordered without regard to case: alpha before Beta.
        assertEquals( "category:" + w + "alpha", values.get( 0 ).path( "value" ).path( "key" ).asText() );
        assertEquals( w + "Beta", values.get( 1 ).path( "value" ).path( "label" ).asText(), "one spelling per name, sorted" );
        // After the two name suggestions, index 2 is already a found event.
        assertEquals( "event", values.get( 2 ).path( "type" ).asText() );
    }

    @Test
    public void eventsOfCalendarsTheUserMayNotSeeAreNeverFound() {
        String w = word();
        String calendar = TestHost.createCalendar( "alice", "Mine " + word(), Map.of() );
        // Alice's calendar has no shares given, so only she may see it.
        save( "alice", calendar, w, at( LocalDate.now().plusDays( 2 ) ), Map.of( "categories", List.of( w + "secret" ) ) );

        assertEquals( List.of( w ), found( "alice", w ) );
        assertEquals( List.of(), found( "bob", w ) );
        // Admin finds nothing either; being admin grants no sight of another user's calendar here.
        assertEquals( List.of(), found( "admin", w ) );
        assertEquals( 0, search( "bob", "category:" + w ).size(), "no suggestion either" );
    }

    @Test
    public void changedOrDeletedEventIsFoundOrGoneAtOnceAndAfterReindex() throws Exception {
        String w = word();
        String calendar = TestHost.createCalendar( "admin", "Moving " + word(), Map.of() );
        long start = at( LocalDate.now().plusDays( 4 ) );
        // The two events lie one day apart, so the first search lists old before gone.
        String kept = save( "admin", calendar, w + " old", start, Map.of() );
        String gone = save( "admin", calendar, w + " gone", start + DAY, Map.of() );
        assertEquals( List.of( w + " old", w + " gone" ), found( "admin", w ) );

        // Saving with the existing id and sourceCalendarId changes event kept rather than adding a
        // new one, so the old summary must vanish.
        save( "admin", calendar, w + " new", start, Map.of( "id", kept, "sourceCalendarId", calendar ) );
        TestHost.service( "admin", "calendar.event.delete", Map.of( "calendarId", calendar, "eventId", gone ) );
        // Both the change and the delete must show in the next search, without a reindex.
        assertEquals( List.of( w + " new" ), found( "admin", w ) );
        assertEquals( List.of(), found( "admin", w + " old" ) );

        // Starts a full rebuild of the index, then polls the cache status every 50 ms until it no
        // longer reports polling.
        assertEquals( 200, TestHost.send( "admin", "POST", "/standin/cache/calendarReindex", null ).statusCode() );
        while( TestHost.send( "admin", "GET", "/standin/cache", null ).body().contains( "\"polling\":true" ) ) {
            Thread.sleep( 50 );
        }
        // The rebuilt index must give the same answer as the live updates did.
        assertEquals( List.of( w + " new" ), found( "admin", w ) );
    }
}
