/*
 * Checks the date: token of DateTokenMatcher. Each check binds a client locale and the
 * America/New_York zone to the thread and builds a SearchExpression. It then tests the expression
 * against one-hour events given as start and end epoch ms. The same text is read per locale, so a
 * US date puts the month first and an nl-NL date puts the day first. The bindings are cleared
 * after every test so they do not leak into others on the same thread.
 */
package com.inet.calendar.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

/**
 * The rules of the date: token: one day, comparisons, ranges and the period words, in the client's locale and zone.
 */
public class DateTokenMatcherTest {

    /**
     * Event times are given as local times in this zone and converted through it, as the matcher
     * reads them.
     */
    private static final ZoneId ZONE = ZoneId.of( "America/New_York" );

    private static final LocalDateTime JAN10 = LocalDateTime.of( 2024, 1, 10, 0, 0 );

    /**
     * Clears the thread-bound locale and zone, which parse sets for every expression.
     */
    @AfterEach
    public void unbind() {
        ClientLocale.setThreadLocale( null );
        ClientTimezone.setTimeZone( null );
    }

    private static SearchExpression parse( Locale locale, String value, SearchTermOperator operator, boolean generic ) {
        ClientLocale.setThreadLocale( locale );
        ClientTimezone.setTimeZone( TimeZone.getTimeZone( ZONE ) );
        return new DateTokenMatcher().createSearchExpression( value, operator, false, generic );
    }

    /** @return whether an event of one hour starting at the given local time matches */
    private static boolean hits( SearchExpression expression, LocalDateTime start ) {
        // A local time in ZONE becomes epoch ms, so a day's bounds are midnight in New York.
        long ms = start.atZone( ZONE ).toInstant().toEpochMilli();
        // calendar is set to any value so that only the dates decide.
        return expression.matches( Map.of( "start", ms, "end", ms + 3_600_000L, "calendar", "any" ) );
    }

    @Test
    public void oneDayAndComparisons() {
        SearchExpression day = parse( Locale.US, "1/10/24", SearchTermOperator.Contains, false );
        assertTrue( hits( day, JAN10.plusHours( 10 ) ) );
        // The event from 23:00 the day before ends exactly at midnight, and a bound that only
        // touches the day does not count.
        assertFalse( hits( day, JAN10.minusHours( 1 ) ), "ending at the day's start" );
        assertFalse( hits( day, JAN10.plusDays( 1 ) ) );

        SearchExpression after = parse( Locale.US, "1/10/24", SearchTermOperator.GT, false );
        // GT includes the day itself: an event at 01:00 on JAN10 matches, while one from 22:00 to
        // 23:00 the day before does not.
        assertTrue( hits( after, JAN10.plusHours( 1 ) ), "> takes in the day itself" );
        assertTrue( hits( after, JAN10.plusYears( 1 ) ) );
        assertFalse( hits( after, JAN10.minusHours( 2 ) ) );

        SearchExpression before = parse( Locale.US, "1/10/24", SearchTermOperator.LT, false );
        // LT also includes the day itself, up to its last hour.
        assertTrue( hits( before, JAN10.plusHours( 23 ) ), "< takes in the day itself" );
        assertTrue( hits( before, JAN10.minusYears( 1 ) ) );
        assertFalse( hits( before, JAN10.plusDays( 1 ) ) );

        assertFalse( hits( parse( Locale.US, "soon", SearchTermOperator.Contains, false ), JAN10 ), "text that is no date finds nothing" );
        // A blank date is no filter, so every event matches.
        assertTrue( hits( parse( Locale.US, " ", SearchTermOperator.Contains, false ), JAN10 ), "an empty date finds everything" );
    }

    @Test
    public void rangesIncludeBothDaysAlsoInFormatsHoldingDashes() {
        // A US date with slashes, Dutch dates with dashes, and ISO dates read as generic. The
        // matcher must find the split between the two dates even when the dates contain dashes.
        for( SearchExpression range : List.of( parse( Locale.US, "1/10/24-1/12/24", SearchTermOperator.Contains, false ),
                                               parse( Locale.forLanguageTag( "nl-NL" ), "10-01-2024-12-01-2024", SearchTermOperator.Contains, false ),
                                               parse( Locale.US, "2024-01-10-2024-01-12", SearchTermOperator.Contains, true ) ) ) {
            assertTrue( hits( range, JAN10 ) );
            // An event from 22:00 to 23:00 on the last day lies inside. An event starting at
            // midnight after it lies outside, and so does the one ending at JAN10's midnight.
            assertTrue( hits( range, JAN10.plusDays( 2 ).plusHours( 22 ) ) );
            assertFalse( hits( range, JAN10.plusDays( 3 ) ) );
            assertFalse( hits( range, JAN10.minusHours( 1 ) ) );
        }
    }

    @Test
    public void periodWordsFollowTheLocalesWeekStart() {
        LocalDate today = LocalDate.now( ZONE );
        for( Locale locale : List.of( Locale.US, Locale.GERMANY ) ) {
            // The week starts on the locale's first day, Sunday for the US and Monday for Germany.
            // previousOrSame returns today when today is that day.
            LocalDateTime first = today.with( TemporalAdjusters.previousOrSame( WeekFields.of( locale ).getFirstDayOfWeek() ) ).atStartOfDay();
            // The period words ignore case: ThisWeek and nextweek both work.
            SearchExpression thisWeek = parse( locale, "ThisWeek", SearchTermOperator.Contains, false );
            assertTrue( hits( thisWeek, first ), locale + " " + first );
            // The last hour-long event inside runs from 22:00 to 23:00 on the seventh day.
            assertTrue( hits( thisWeek, first.plusDays( 6 ).plusHours( 22 ) ) );
            assertFalse( hits( thisWeek, first.minusHours( 1 ) ) );
            assertFalse( hits( thisWeek, first.plusDays( 7 ) ) );
            SearchExpression nextWeek = parse( locale, "nextweek", SearchTermOperator.Contains, false );
            assertTrue( hits( nextWeek, first.plusDays( 7 ) ) );
            assertFalse( hits( nextWeek, first.plusDays( 6 ).plusHours( 22 ) ) );
        }
        assertEquals( DayOfWeek.SUNDAY, WeekFields.of( Locale.US ).getFirstDayOfWeek() );

        LocalDateTime month = today.withDayOfMonth( 1 ).atStartOfDay();
        SearchExpression thisMonth = parse( Locale.US, "thismonth", SearchTermOperator.Contains, false );
        assertTrue( hits( thisMonth, month ) );
        assertFalse( hits( thisMonth, month.plusMonths( 1 ) ) );
        // Next year runs from its first midnight to the next one. An event from 23:00 on its last
        // day is inside, and one from 23:00 the evening before it starts is outside.
        LocalDateTime nextYear = today.plusYears( 1 ).withDayOfYear( 1 ).atStartOfDay();
        SearchExpression inNextYear = parse( Locale.US, "nextyear", SearchTermOperator.Contains, false );
        assertTrue( hits( inNextYear, nextYear.plusYears( 1 ).minusHours( 1 ) ) );
        assertFalse( hits( inNextYear, nextYear.minusHours( 1 ) ) );
    }
}
