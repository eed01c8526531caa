package com.inet.calendar.provider;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Indexed events by uid.
 */
public final class EventIndex {

    /**
     * Create an index based on all events of the calendar. Duplicate stored events for the same key are deleted.
     *
     * @param calendarId the calendar id
     * @param events the events whose uids have overridden occurrences
     * @return the index from "uid or uid + recurrence id" to "event id"
     * @throws IOException if the index cannot be build
     */
    public static @Nonnull EventIndex buildIndex( @Nonnull GUID calendarId, @Nonnull Collection<CalendarEvent> events ) throws IOException {
        // uids that have overridden occurrences
        Set<String> duplicateCheckWithRecurrenceId = new HashSet<>();
        // A uid with occurrences may have a single stored event that is an occurrence, whose key
        // includes the recurrence id, so such uids must be read from storage.
        for( CalendarEvent event : events ) {
            if( event.getRecurrenceId() != null ) {
                duplicateCheckWithRecurrenceId.add( event.getUid() );
            }
        }

        EventIndex index = new EventIndex();
        Set<CalenderEventId> eventIdsOfSelectedCalendar = CalendarSearch.INSTANCE.getSearch().simpleSearch( new SearchCommand( "calendar", SearchCondition.SearchTermOperator.Equals, calendarId ) );
        // Only uid entries whose event ids belong to this calendar are iterated.
        Iterator<Map.Entry<String, Set<CalenderEventId>>> iterator = CalendarSearch.INSTANCE.getSearch().createEntryIterator( CalendarSearch.CALENDAR_UID, null, eventIdsOfSelectedCalendar::contains );
        while( iterator.hasNext() ) {
            Map.Entry<String, Set<CalenderEventId>> entry = iterator.next();
            String uid = entry.getKey();
            Set<CalenderEventId> ids = entry.getValue();
            // A single id for a uid without occurrences is keyed by the uid alone without reading
            // the event.
            if( ids.size() != 1 || duplicateCheckWithRecurrenceId.contains( uid ) ) {
                // Occurrences or duplicate uid otherwise we need to read the events to create the unique key
                for( CalenderEventId id : ids ) {
                    CalendarEvent event = CalendarStorage.INSTANCE.getEvent( id );
                    // An event that cannot be read is keyed by its uid alone.
                    String key = event != null ? makeKey( uid, event.getRecurrenceId() ) : uid;
                    // A later id for the same key replaces the earlier one, and the replaced event
                    // is deleted from storage, so one event remains per key; the iteration order
                    // of the id set decides which survives.
                    CalenderEventId existing = index.index.put( key, id );
                    if( existing != null ) {
                        // Delete duplicate for this key
                        CalendarServerPlugin.LOG.error( "Delete duplicate for uid: " + key );
                        CalendarStorage.INSTANCE.deleteEvent( calendarId, existing.getEventId() );
                    }
                }
            } else {
                // The unique key is the uid for normal events
                index.index.put( uid, ids.iterator().next() );
            }
        }
        return index;
    }

    /**
     * Find all events with the given UID. The master event is first, then all occurrences sorted by occurrence time.
     *
     * @param calendarId the calendar id
     * @param uid the UID
     * @return List of event, never null
     * @throws IOException if any events could not be read
     */
    public static @Nonnull List<CalendarEvent> findByUid( @Nonnull GUID calendarId, @Nonnull String uid ) throws IOException {
        List<CalendarEvent> matchingEvents = new ArrayList<>();
        var uidQuery = new SearchCommand();
        AndSearchExpression andSearchExpression = uidQuery.getSearchExpression();
        andSearchExpression.add( new SearchCondition( "calendar", SearchCondition.SearchTermOperator.Equals, calendarId ) );
        andSearchExpression.add(new SearchCondition("uid", SearchCondition.SearchTermOperator.Equals, uid ));
        Set<CalenderEventId> idsWithUid = CalendarSearch.INSTANCE.getSearch().simpleSearch( uidQuery );
        for( CalenderEventId id : idsWithUid ) {
            CalendarEvent event = CalendarStorage.INSTANCE.getEvent( id );
            // Search hits are checked against the stored uid, and unreadable events are dropped.
            if( event != null && uid.equals( event.getUid() ) ) {
                matchingEvents.add( event );
            }
        }
        // nullsFirst puts the master, which has no recurrence id, before the occurrences in
        // ascending order.
        matchingEvents.sort( Comparator.comparing( CalendarEvent::getRecurrenceId, Comparator.nullsFirst( Comparator.naturalOrder() ) ) );
        return matchingEvents;
    }

    /**
     * Get the unique key of an event. For a normal event it the uid but for recurring events it is 'uid\0[recurrenceId]'
     *
     * @param event an event
     * @return the unique key
     */
    @Nonnull
    public static String uniqueKey( @Nonnull CalendarEvent event ) {
        return makeKey( event.getUid(), event.getRecurrenceId() );
    }
    
    /**
     * Generate a key from the uid for the index in {@link #buildIndex(GUID, Collection)}
     * 
     * @param uid the uid
     * @param recurrenceId the recurrenceId or null
     * @return the key
     */
    @Nonnull
    public static String makeKey( @Nonnull String uid, @Nullable Long recurrenceId ) {
        return recurrenceId == null ? uid : uid + '\0' + recurrenceId;
    }
    
    /**
     * Cuts the recurrenceId part and leaves only the uid
     * 
     * @param uniqueKey the unique key 
     * @return the uid
     */
    @Nonnull
    public static String stripRecurrenceSuffix( @Nonnull String uniqueKey ) {
        int nulIndex = uniqueKey.indexOf( '\0' );
        // A key without NUL is returned as it is.
        return nulIndex < 0 ? uniqueKey : uniqueKey.substring( 0, nulIndex );
    }
    
    @Nonnull
    private final Map<String, CalenderEventId> index = new HashMap<>();

    @Nonnull
    public Map<String, CalenderEventId> getIndex() {
        // The live map is returned, so changes by callers change this index.
        return index;
    }
}
