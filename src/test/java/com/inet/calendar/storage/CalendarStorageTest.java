/*
 * Saves one shared calendar with a single ADMIN share through CalendarStorage and checks that
 * getCalendarIds lists its id.
 */
package com.inet.calendar.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ShareEntry;
import com.inet.id.GUID;

/**
 * Calendars stored through the persistence and listed again.
 */
public class CalendarStorageTest {

    @Test
    public void storedCalendarIsListed() throws Exception {
        GUID calendarId = GUID.generateNew();
        // Fresh GUIDs for the calendar and the share keep the check independent of whatever else
        // is already stored.
        CalendarStorage.INSTANCE.saveCalendarData( calendarId, new CalendarStorage.CalendarStoreData( calendarId, "Stored", "#112233", null, null, false,
                                                   CalendarType.SHARED, List.of( new ShareEntry( GUID.generateNew(), null, CalendarPermission.ADMIN ) ), null, true ) );
        assertTrue( StreamSupport.stream( CalendarStorage.INSTANCE.getCalendarIds().spliterator(), false ).anyMatch( calendarId::equals ),
                    "a stored calendar is listed" );
    }
}
