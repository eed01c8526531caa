package com.inet.calendar.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ShareEntry;
import com.inet.id.GUID;

/**
 * Calendars and events stored and loaded through the persistence.
 */
public class CalendarStorageTest {

    @Test
    public void storeAndLoad() throws Exception {
        GUID calendarId = GUID.generateNew();
        CalendarStorage.INSTANCE.saveCalendarData( calendarId, new CalendarStorage.CalendarStoreData( calendarId, "Stored", "#112233", null, null, false,
                                                   CalendarType.SHARED, List.of( new ShareEntry( GUID.generateNew(), null, CalendarPermission.ADMIN ) ), null, true ) );
        assertTrue( StreamSupport.stream( CalendarStorage.INSTANCE.getCalendarIds().spliterator(), false ).anyMatch( calendarId::equals ),
                    "a stored calendar is listed" );
        assertEquals( "Stored", CalendarStorage.INSTANCE.getCalendarMeta( calendarId ).getName() );

        CalendarEvent event = new CalendarEvent.Builder().id( GUID.generateNew() ).uid( "uid-1" ).summary( "Lunch" ).start( 1_000_000L )
                                                         .end( 4_600_000L ).categories( List.of( "Food" ) ).build();
        CalendarStorage.INSTANCE.saveValidatedEvent( calendarId, event );
        assertEquals( event, CalendarStorage.INSTANCE.loadEvent( calendarId, event.getId() ) );

        CalendarStorage.INSTANCE.deleteEvent( calendarId, event.getId() );
        assertNull( CalendarStorage.INSTANCE.loadEvent( calendarId, event.getId() ) );
    }
}
