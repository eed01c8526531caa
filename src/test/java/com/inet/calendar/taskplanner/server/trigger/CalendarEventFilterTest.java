/*
 * Tests the filter that CalendarTriggerFactory.createFilter builds from TriggerDefinition
 * properties, applied to one fixed event map of string values. passes() turns key and value pairs
 * into the properties. The text, date and duration helpers fill the FilterType, operator and value
 * keys of one rule. combined() adds a second rule under keys prefixed with Second. and joins the
 * two through SecondFilterAndOrNone.
 */
package com.inet.calendar.taskplanner.server.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

/**
 * The filter rules of the calendar trigger, built from a trigger definition as the trigger builds them.
 */
public class CalendarEventFilterTest {

    /**
     * Every value is a string: the duration is 90, the description is blank, and organizerName and
     * endDate are absent.
     */
    private static final Map<String, String> EVENT = Map.of( "calendar.event.summary", "Release 1.0", "calendar.event.description", " ",
                                                             "calendar.event.startDate", "2026-03-01T10:00:00Z", "calendar.event.duration", "90" );

    /** Whether EVENT passes the filter of the given definition properties. */
    private static boolean passes( String... keysAndValues ) {
        Map<String, String> properties = new HashMap<>();
        // Expects pairs: with an odd count the last key has no value and the index throws
        // ArrayIndexOutOfBoundsException.
        for( int i = 0; i < keysAndValues.length; i += 2 ) {
            properties.put( keysAndValues[i], keysAndValues[i + 1] );
        }
        // With no properties at all the filter lets the event pass.
        return CalendarTriggerFactory.createFilter( new TriggerDefinition( properties ) ).matches( EVENT );
    }

    private static boolean text( String key, String operator, String value ) {
        return passes( "FilterType", key, "FilterTextOperator", operator, "FilterTextValue", value );
    }

    private static boolean date( String operator, String value ) {
        return passes( "FilterType", "calendar.event.startDate", "FilterDateOperator", operator, "FilterDateValue", value );
    }

    private static boolean duration( String operator, String value ) {
        return passes( "FilterType", "calendar.event.duration", "FilterDurationOperator", operator, "FilterDurationValue", value );
    }

    @Test
    public void textRules() {
        assertEquals( true, passes(), "no filter" );
        assertEquals( true, text( "calendar.event.summary", "contains", "RELEASE" ), "contains ignores case" );
        assertEquals( false, text( "calendar.event.summary", "contains", "lunch" ) );
        // equals ignores case but needs the whole value, so release 1.0 matches while Release
        // alone does not.
        assertEquals( true, text( "calendar.event.summary", "equals", "release 1.0" ) );
        assertEquals( false, text( "calendar.event.summary", "equals", "Release" ) );
        // A blank value and a missing key both count as empty.
        assertEquals( true, text( "calendar.event.description", "empty", "" ), "blank counts as empty" );
        assertEquals( false, text( "calendar.event.summary", "empty", "" ) );
        assertEquals( true, text( "calendar.event.organizerName", "empty", "" ), "a missing value counts as empty" );
        assertEquals( true, text( "calendar.event.summary", "notEmpty", "" ) );
    }

    @Test
    public void dateAndDurationRules() {
        assertEquals( true, date( "equals", "2026-03-01T10:00:00Z" ) );
        // The value is trimmed before it is parsed.
        assertEquals( true, date( "equals", " 2026-03-01T10:00:00Z " ), "an ISO value with blanks, as validation accepts it" );
        assertEquals( true, date( "equals", "1772359200000" ), "epoch milliseconds" );
        assertEquals( true, date( "before", "2026-03-01T10:00:01Z" ) );
        // before and after are strict, so the exact start time fails both.
        assertEquals( false, date( "before", "2026-03-01T10:00:00Z" ) );
        assertEquals( true, date( "after", "2026-03-01T09:59:59Z" ) );
        assertEquals( false, date( "after", "2026-03-01T10:00:00Z" ) );
        // The event map has no endDate key.
        assertEquals( false, passes( "FilterType", "calendar.event.endDate", "FilterDateOperator", "before", "FilterDateValue", "2030-01-01T00:00:00Z" ),
                      "an event without the date never matches a comparison" );
        // Durations compare as numbers, so 90.0 equals 90, and greater and less are strict.
        assertEquals( true, duration( "equals", "90.0" ) );
        assertEquals( true, duration( "greater", "89" ) );
        assertEquals( false, duration( "greater", "90" ) );
        assertEquals( true, duration( "less", "91" ) );
        assertEquals( false, duration( "less", "90" ) );
    }

    @Test
    public void andOr() {
        // The event lasts 90, so less than 30 fails and greater than 30 holds. AND with a true
        // text rule gives false, OR with a false text rule gives true, and None keeps only the
        // first rule.
        assertEquals( false, combined( "SecondFilterAnd", "release", "less" ) );
        assertEquals( true, combined( "SecondFilterAnd", "release", "greater" ) );
        assertEquals( true, combined( "SecondFilterOr", "release", "less" ) );
        assertEquals( true, combined( "SecondFilterOr", "lunch", "greater" ) );
        assertEquals( false, combined( "SecondFilterOr", "lunch", "less" ) );
        assertEquals( true, combined( "SecondFilterNone", "release", "less" ), "no combination ignores the second" );
    }

    /** Summary contains the text, combined with: duration compared with 30 by the operator. */
    private static boolean combined( String combine, String text, String durationOperator ) {
        // The second rule repeats the first rule's key names with the prefix Second. and compares
        // the duration with 30.
        return passes( "FilterType", "calendar.event.summary", "FilterTextOperator", "contains", "FilterTextValue", text,
                       "SecondFilterAndOrNone", combine, "Second.FilterType", "calendar.event.duration",
                       "Second.FilterDurationOperator", durationOperator, "Second.FilterDurationValue", "30" );
    }
}
