package com.inet.calendar;

import java.time.Instant;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.JobState;
import com.inet.id.GUID;

/**
 * Receives the changes of calendars and their events that the CalendarManager fires.
 */
public interface CalendarEventListener
{

    /**
     * @param meta the created calendar
     */
    void onCalendarCreated( @Nonnull CalendarMeta meta );

    /**
     * @param meta the changed calendar
     */
    void onCalendarUpdated( @Nonnull CalendarMeta meta );

    /**
     * @param calendarId the id of the deleted calendar
     */
    void onCalendarDeleted( @Nonnull GUID calendarId );

    /**
     * @param calendarId the calendar whose events were all removed
     */
    void onCalendarEventsCleared( @Nonnull GUID calendarId );

    /**
     * @param calendarId the calendar of the event
     * @param event the created event
     * @param visibilityCheck tells whether the current user may see the event, null if unknown
     */
    void onEventCreated( @Nonnull GUID calendarId, @Nonnull CalendarEvent event, @Nullable Supplier<Boolean> visibilityCheck );

    /**
     * @param calendarId the calendar of the event
     * @param event the changed event
     * @param visibilityCheck tells whether the current user may see the event, null if unknown
     */
    void onEventUpdated( @Nonnull GUID calendarId, @Nonnull CalendarEvent event, @Nullable Supplier<Boolean> visibilityCheck );

    /**
     * @param calendarId the calendar of the event
     * @param oldEvent the deleted event
     * @param visibilityCheck tells whether the current user may see the event, null if unknown
     */
    void onEventDeleted( @Nonnull GUID calendarId, @Nonnull CalendarEvent oldEvent, @Nullable Supplier<Boolean> visibilityCheck );

    /**
     * @param calendarId the calendar that is synchronized
     * @param status the state of the synchronization
     * @param lastSync the time of the last run, if any
     * @param lastError the error of the last run, if any
     */
    default void onSyncStatusChanged( @Nonnull GUID calendarId, @Nonnull JobState status, @Nullable Instant lastSync, @Nullable String lastError )
    {
    }
}
