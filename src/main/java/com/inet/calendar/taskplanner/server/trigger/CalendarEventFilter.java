package com.inet.calendar.taskplanner.server.trigger;

import com.inet.http.servlet.ClientLocale;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter for calendar events, based on event attributes. The filter consist of a mandatory first condition, a
 * {@link LogicalOperator} and an optional second condition.
 * <p>
 * For event matching {@link #matches(Map)} evaluates the conditions. All property values for comparisons are parsed from
 * {@link String}. Therefore we have the following comparator types:
 * <ul>
 * <li>{@link ComparisonOperator#CONTAINS} Safe compare to contains a part of the property. Like Standard <code>X like
 * %Y%</code></li>
 * <li>{@link ComparisonOperator#CONTAINS} As the comparisons for this filter are by default ignore the case (upper and
 * lower case characters), case is handled as case insensitive.</li>
 * <li>{@link ComparisonOperator#EQUALS} Check if a property is the same as a {@link String}.</li>
 * <li>{@link ComparisonOperator#EMPTY} Check if the property value is <code>null</code> or blank</li>
 * <li>{@link ComparisonOperator#NOT_EMPTY} Check if the filters property value is not <code>null</code> and not blank</li>
 * <li>{@link ComparisonOperator#EQUALS} Check if a date is equal to another date. The compare string must have
 * {@link java.time.format.DateTimeFormatter#ISO_INSTANT} or a long value of epoch milliseconds.</li>
 * <li>{@link ComparisonOperator#BEFORE} Check if a date is before another date. The compare string must have
 * {@link java.time.format.DateTimeFormatter#ISO_INSTANT} or a long value of epoch milliseconds.</li>
 * <li>{@link ComparisonOperator#AFTER} Check if a date is after another date. The compare string must have
 * {@link java.time.format.DateTimeFormatter#ISO_INSTANT} or a long value of epoch milliseconds.</li>
 * <li>{@link ComparisonOperator#EQUALS} Check if the duration is equal to a value, with parsing a number from property
 * value and compare string. <code>0.1 equals 0.1</code></li>
 * <li>{@link ComparisonOperator#GREATER} Check if the duration is greater to a value, with parsing a number from
 * property value and compare string. <code>0.2 &gt; 0.1</code></li>
 * <li>{@link ComparisonOperator#LESS} Check if the duration is less to a value, with parsing a number from property
 * value and compare string. <code>0.1 &lt; 0.2</code></li>
 * </ul>
 * 
 */
public final class CalendarEventFilter {

    /**
     * The comparison to use in a {@link FilterCondition}.
     */
    public enum ComparisonOperator {
        /** Checks if the event property contains the provided value (substring match). */
        CONTAINS,
        /** Checks if the event property is equal to the provided value. */
        EQUALS,
        /** Checks if the event property is empty (blank). */
        EMPTY,
        /** Checks if the event property is not empty (not blank). */
        NOT_EMPTY,
        /** Checks if the event date is before the provided date. */
        BEFORE,
        /** Checks if the event date is after the provided date. */
        AFTER,
        /** Checks if the event value is greater than the provided value. */
        GREATER,
        /** Checks if the event value is less than the provided value. */
        LESS
    }

    /**
     * The logical operator used to combine two conditions.
     */
    public enum LogicalOperator {
        /** No logical combination – only the first condition is used. */
        NONE,
        /** Both conditions must be true. */
        AND,
        /** At least one condition must be true. */
        OR
    }

    /**
     * A single filter condition: an event field name, a comparison operator and the value to compare against.
     * 
     * @param key the name of the event property
     * @param operator the {@link ComparisonOperator}
     * @param value the value to compare against
     */
    public record FilterCondition(@Nonnull String key, @Nonnull ComparisonOperator operator,
            @Nonnull String value){

        /**
         * Returns the field key.
         * 
         * @return the key
         */
        public @Nonnull String getKey() {
            return key;
        }

        /**
         * Returns the comparison operator.
         * 
         * @return the operator
         */
        public @Nonnull ComparisonOperator getOperator() {
            return operator;
        }

        /**
         * Returns the value to compare against.
         * 
         * @return the value
         */
        public @Nonnull String getValue() {
            return value;
        }
    }

    /**
     * Creates a filter without any matching conditions, for which all events match.
     */
    public static @Nonnull CalendarEventFilter noFilter() {
        // A null first condition makes matches return true and filterEvents return its input
        // unchanged.
        return new CalendarEventFilter( null, LogicalOperator.NONE, null );
    }

    private final FilterCondition condition;

    private final LogicalOperator joinType;

    private final FilterCondition secondCondition;

    /**
     * Create a filter with one or two conditions for calendar events.
     * 
     * @param condition the first condition
     * @param joinType the logical operator to combine both conditions, may be {@link LogicalOperator#NONE} to only use the first one
     * @param secondCondition the second condition, ignored when {@code joinType} is NONE
     */
    public CalendarEventFilter( @Nullable FilterCondition condition, @Nonnull LogicalOperator joinType,
            @Nullable FilterCondition secondCondition ){
        this.condition = condition;
        this.joinType = Objects.requireNonNull( joinType );
        // With NONE any second condition is dropped, so matches never evaluates it.
        this.secondCondition = joinType == LogicalOperator.NONE ? null : secondCondition;
    }

    /**
     * Return a list of events that match the filter conditions.
     * 
     * @param events all events
     * @return the filtered list, never {@code null}
     */
    public @Nonnull List<Map<String, String>> filterEvents( @Nonnull List<Map<String, String>> events ) {
        if( condition == null ) {
            // Returns the same list instance, not a copy.
            return events;
        }
        List<Map<String, String>> result = new ArrayList<>();
        for( Map<String, String> event : events ) {
            if( matches( event ) ) {
                result.add( event );
            }
        }
        return result;
    }

    /**
     * Check if an event matches the filter conditions.
     * 
     * @param event the event to check
     * @return {@code true} if the event matches the filter
     */
    public boolean matches( @Nullable Map<String, String> event ) {
        if( condition == null ) {
            return true;
        }
        boolean firstResult = matchesCondition( event, condition );

        // AND or OR without a second condition behaves like NONE.
        if( joinType == LogicalOperator.NONE || secondCondition == null ) {
            return firstResult;
        }

        boolean secondResult = matchesCondition( event, secondCondition );
        // Both conditions have already been evaluated here. The operator only combines the two
        // results.
        return joinType == LogicalOperator.AND ? firstResult && secondResult : firstResult || secondResult;
    }

    private static boolean matchesCondition( @Nullable Map<String, String> event, @Nonnull FilterCondition cond ) {
        // A null event or a missing key counts as "". EMPTY then matches, NOT_EMPTY does not, and
        // CONTAINS with a blank compare value matches because every string contains "".
        String value = "";
        if( event != null ) {
            String eventValue = event.get( cond.getKey() );
            if( eventValue != null ) {
                value = eventValue;
            }
        }
        
        ComparisonOperator op = cond.getOperator();

        // empty / not-empty checks do not need a compare value
        if( op == ComparisonOperator.EMPTY ) {
            return value.isBlank();
        }
        if( op == ComparisonOperator.NOT_EMPTY ) {
            return !value.isBlank();
        }

        // date comparisons on start and end date
        if( isDateField( cond.getKey() )
            && ( op == ComparisonOperator.EQUALS || op == ComparisonOperator.BEFORE || op == ComparisonOperator.AFTER ) ) {
            return compareDates( value, cond.getValue(), op );
        }

        // numeric comparisons on the duration field
        if( "calendar.event.duration".equals( cond.getKey() ) //
            && ( op == ComparisonOperator.EQUALS || op == ComparisonOperator.GREATER || op == ComparisonOperator.LESS ) ) {
            return compareNumbers( value, cond.getValue(), op );
        }

        // Any key and operator pair not handled above ends here. Both sides are lowercased with
        // the client's thread locale, so "Team" equals "TEAM".
        String valueLower = value.toLowerCase( ClientLocale.getThreadLocale() );
        String compareValueLower = cond.getValue().toLowerCase( ClientLocale.getThreadLocale() );
        if( op == ComparisonOperator.EQUALS ) {
            return valueLower.equals( compareValueLower );
        }
        return valueLower.contains( compareValueLower );
    }

    private static boolean compareDates( String value, String compareValue, ComparisonOperator op ) {
        try {
            // The event side must be ISO-8601, as written by toEventMap. An empty date throws, so
            // events without a start or end never match a date comparison.
            Instant eventDate = Instant.parse( value );
            Instant compareDate = parseInstant( compareValue );

            int compare = eventDate.compareTo( compareDate );

            return switch( op ) {
                case EQUALS -> compare == 0;
                case BEFORE -> compare < 0;
                case AFTER -> compare > 0;
                default -> false;
            };
        } catch( DateTimeParseException | NumberFormatException e ) {
            return false;
        }
    }

    private static @Nonnull Instant parseInstant( String value ) {
        try {
            // A plain number is epoch milliseconds: "0" is the start of the epoch. Both paths trim,
            // as the validator does.
            return Instant.ofEpochMilli( Long.parseLong( value.trim() ) );
        } catch( NumberFormatException e ) {
            return Instant.parse( value.trim() );
        }
    }

    private static boolean compareNumbers( String value, String compareValue, ComparisonOperator op ) {
        try {
            // An empty duration, from an event missing a start or end, throws here and the
            // condition is false.
            double eventValue = Double.parseDouble( value.trim() );
            double compareNumber = Double.parseDouble( compareValue.trim() );

            return switch( op ) {
                // Exact double equality. This suits the whole-minute durations, so "90" equals
                // "90.0".
                case EQUALS -> eventValue == compareNumber;
                case GREATER -> eventValue > compareNumber;
                case LESS -> eventValue < compareNumber;
                default -> false;
            };
        } catch( NumberFormatException e ) {
            return false;
        }
    }

    private static boolean isDateField( String key ) {
        return "calendar.event.startDate".equals( key ) || "calendar.event.endDate".equals( key );
    }
}
