package com.inet.calendar.provider;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.model.EventRecurrence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper methods for recurring events, their master events and overridden occurrences.
 */
public final class RecurrenceUtil {

    /**
     * Find the master event of a recurring series.
     *
     * @param events events to search
     * @return the master event or null
     */
    @Nullable
    public static CalendarEvent findMasterEvent( @Nonnull List<CalendarEvent> events ) {
        // The first event without a recurrence id is returned; if several masters share the list,
        // the later ones are ignored. An empty list gives null.
        for( CalendarEvent event : events ) {
            if( event.getRecurrenceId() == null ) {
                return event;
            }
        }
        return null;
    }

    /**
     * Add an overridden date to the recurrence.
     *
     * @param master the master event
     * @param dateTime the date of the occurrence to add
     * @return updated master event
     */
    @Nonnull
    public static CalendarEvent addOverridden( @Nonnull CalendarEvent master, @Nonnull Long dateTime ) {
        EventRecurrence recurrence = master.getRecurrence();
        // With no recurrence or a date already listed, the same master is returned, so the
        // overridden list never holds duplicates.
        if( recurrence == null || recurrence.getOverridden().contains( dateTime ) ) {
            return master;
        }
        // A new list is built so the list of the existing recurrence is not modified.
        List<Long> overridden = new ArrayList<>( recurrence.getOverridden() );
        overridden.add( dateTime );
        return master.toBuilder()
            .recurrence( recurrence.withOverridden( overridden ) )
            .build();
    }

    /**
     * Add an excluded date to the recurrence and remove it from the overridden list.
     *
     * @param master the master event
     * @param dateTime the date of the occurrence to exclude
     * @return updated master event
     */
    @Nonnull
    public static CalendarEvent addExcludedDate( @Nonnull CalendarEvent master, @Nonnull Long dateTime ) {
        EventRecurrence recurrence = master.getRecurrence();
        if( recurrence == null ) {
            return master;
        }
        // Nothing to do only when the date is already excluded and not overridden; an excluded
        // date that is still overridden must still be dropped from the overridden list.
        if( recurrence.getExdate().contains( dateTime ) && !recurrence.getOverridden().contains( dateTime ) ) {
            return master;
        }
        List<Long> exdate = new ArrayList<>( recurrence.getExdate() );
        if( !exdate.contains( dateTime ) ) {
            exdate.add( dateTime );
        }
        List<Long> overridden = new ArrayList<>( recurrence.getOverridden() );
        // dateTime is a Long, so this removes the element equal to it and not an element by index.
        overridden.remove( dateTime );
        return master.toBuilder()
            .recurrence( new EventRecurrence( recurrence.getRrule(), exdate, recurrence.getRdate(), recurrence.getUntil(), overridden ) )
            .build();
    }

    /**
     * Remove an overridden date from the recurrence.
     *
     * @param master the master event
     * @param dateTime the calendar date of the occurrence to restore
     * @return updated master event
     */
    @Nonnull
    public static CalendarEvent removeOverridden( @Nonnull CalendarEvent master, @Nonnull Long dateTime ) {
        EventRecurrence recurrence = master.getRecurrence();
        if( recurrence == null || !recurrence.getOverridden().contains( dateTime ) ) {
            return master;
        }
        List<Long> overridden = new ArrayList<>( recurrence.getOverridden() );
        // dateTime is a Long, so this removes the element equal to it and not an element by index.
        overridden.remove( dateTime );
        return master.toBuilder()
            .recurrence( recurrence.withOverridden( overridden ) )
            .build();
    }

    /**
     * Convert an override into a virtual occurrence of the master.
     *
     * @param master the master event
     * @param override the override event
     * @return the virtual occurrence
     */
    @Nonnull
    public static CalendarEvent asOccurrenceOf(@Nonnull CalendarEvent master, @Nonnull CalendarEvent override) {
        // Unboxing throws a NullPointerException if the override has no recurrence id. The end
        // keeps the master's duration, e.g. a master from 1000 to 4600 and an occurrence at 90000
        // give 90000 to 93600.
        long occurrenceStart = override.getRecurrenceId();
        return master.toBuilder()
            .id( override.getId() )
            .uid( override.getUid() )
            .recurrenceId( override.getRecurrenceId() )
            .apiEventId( override.getApiEventId() )
            .recurrence( null )
            .start( occurrenceStart )
            .end( occurrenceStart + master.getEndTime() - master.getStartTime() )
            .build();
    }

    /**
     * Synchronizes the overridden dates of the master events with the existing occurrences and fills missing data of the
     * occurrences from their master event. The order of the list is kept.
     *
     * @param events a list of events
     * @return the updated events
     */
    @Nonnull
    public static List<CalendarEvent> mergeRecurrences( @Nonnull List<CalendarEvent> events ) {
        // First pass: per uid, the recurrence ids of all occurrences in list order and the first
        // master seen.
        Map<String, List<Long>> overriddenByUid = new LinkedHashMap<>();
        Map<String, CalendarEvent> mastersByUid = new LinkedHashMap<>();
        for( CalendarEvent event : events ) {
            Long recurrenceId = event.getRecurrenceId();
            if( recurrenceId != null ) {
                overriddenByUid.computeIfAbsent( event.getUid(), uid -> new ArrayList<>() ).add( recurrenceId );
            } else {
                mastersByUid.putIfAbsent( event.getUid(), event );
            }
        }
        List<CalendarEvent> results = new ArrayList<>( events.size() );
        for( CalendarEvent event : events ) {
            EventRecurrence recurrence = event.getRecurrence();
            // Events with neither a recurrence id nor a recurrence pass through unchanged.
            if( event.getRecurrenceId() == null && recurrence != null ) { // Master
                // A master without occurrences gets an empty list. Because List.equals compares
                // order too, a master with the same ids in another order is rebuilt.
                List<Long> overridden = overriddenByUid.getOrDefault( event.getUid(), List.of() );
                if( !overridden.equals( recurrence.getOverridden() ) ) {
                    event = event.toBuilder().recurrence( recurrence.withOverridden( overridden ) ).build();
                }
            } else if( event.getRecurrenceId() != null ){ // Occurrence
                // An occurrence whose uid has no master in the list is returned unchanged.
                event = fillFromMaster( event, mastersByUid.get( event.getUid() ) );
            } 
            results.add( event );
        }
        return results;
    }

    /**
     * Fill missing data of an occurrence with the data of its master event.
     *
     * @param event the occurrence
     * @param master the master event or null
     * @return the completed occurrence
     */
    @Nonnull
    private static CalendarEvent fillFromMaster(@Nonnull CalendarEvent event, @Nullable CalendarEvent master) {
        if( master == null ) {
            return event;
        }
        // A builder is only created when a field is filled, so an occurrence without gaps is
        // returned as the same instance.
        CalendarEvent.Builder builder = null;
        if( event.getSummary() == null || event.getSummary().isBlank() ) {
            builder = event.toBuilder().summary( master.getSummary() );
        }
        Long recurrenceId = event.getRecurrenceId();
        // An end not after the start counts as missing times: the start moves to the recurrence id
        // and the end keeps the master's duration.
        if( event.getEndTime() <= event.getStartTime() && recurrenceId != null ) {
            builder = (builder != null ? builder : event.toBuilder())
                .start( recurrenceId )
                .end( recurrenceId + master.getEndTime() - master.getStartTime() )
                .allDay( master.isAllDay() )
                .timezone( master.getTimezone() );
        }
        return builder != null ? builder.build() : event;
    }

    /**
     * Check whether this event actually has an occurrence at the given time.
     *
     * @param master the event
     * @param time the start time of the occurrence
     * @return true if there is an occurrence and false if not
     */
    public static boolean hasOccurrenceAt( @Nonnull CalendarEvent master, long time ) {
        EventRecurrence recurrence = master.getRecurrence();
        if(recurrence == null) {
            // A non-recurring event only has its own start as occurrence.
            return master.getStartTime() == time;
        }
        // Exdates are emptied so a date that was excluded still counts as an occurrence of the
        // rule.
        CalendarEvent clone = master.toBuilder().recurrence( new EventRecurrence( recurrence.getRrule(), List.of(), recurrence.getRdate(), recurrence.getUntil() ) ).build();
        List<CalendarEvent> events = new ArrayList<>();
        // The window from time - 1 to time + 1 only admits an occurrence starting at or right next
        // to time; the exact match follows below.
        CalendarProvider.appendEvents( events, clone, time - 1, time + 1, 10 );
        return events.stream().anyMatch( e -> e.getStartTime() == time );
    }

    /**
     * Detach an event from the recurrence.
     *
     * @param event the old event
     * @return the new event
     */
    @Nonnull
    public static CalendarEvent detachFromSeries( @Nonnull CalendarEvent event ) {
        EventRecurrence recurrence = event.getRecurrence();
        // A plain event without recurrence id and without overrides has nothing to detach.
        if(event.getRecurrenceId() == null && (recurrence == null || recurrence.getOverridden().isEmpty())) {
            return event;
        }
        // Without a recurrence id the event stands alone; a kept recurrence loses all overridden
        // dates.
        return event.toBuilder().recurrenceId( null ).recurrence( recurrence == null ? null : recurrence.withOverridden( List.of() ) ).build();
    }

    /**
     * Group events by their UID and move the master event to first. The order of the group is by the first occurrence to appear.
     *
     * @param events events to group
     * @return the grouped events
     */
    @Nonnull
    public static List<List<CalendarEvent>> groupByUid(@Nonnull List<CalendarEvent> events) {
        Map<String, List<CalendarEvent>> map = new LinkedHashMap<>();
        for( CalendarEvent event : events ) {
            // Null entries are skipped and form no group.
            if( event == null ) {
                continue;
            }
            List<CalendarEvent> group = map.computeIfAbsent( event.getUid(), uid -> new ArrayList<>() );
            if( event.getRecurrenceId() == null ) {
                // master should be first
                group.add( 0, event );
            } else {
                group.add( event );
            }
        }
        // Groups follow the order in which each uid first appears.
        return new ArrayList<>( map.values() );
    }
}
