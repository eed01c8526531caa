package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.EventRecurrence;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class DeleteEvent extends ServiceMethod<DeleteEvent.DeleteEventRequest, Void> {

    @JsonData
    public static class DeleteEventRequest {

        /**
         * The GUID of the calendar the event is part of.
         */
        private String  calendarId;

        /**
         * The GUID of the event to delete.
         */
        private String  eventId;

        /**
         * The delete mode for recurring events: "onlythis", "thisandfuture" or "all".
         * If null, empty, "all" or unknown, the entire event series is deleted.
         */
        private String  deleteMode;

        /**
         * The epoch millis of the specific occurrence to delete. Used with onlythis and thisandfuture modes.
         */
        private Long    occurrenceDate;
    }


    @Override
    public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, DeleteEventRequest payload )
            throws IOException {
        CalendarManager manager = CalendarManager.getInstance();

        if( payload.calendarId == null || payload.calendarId.isEmpty() ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.nocalendar" ) );
        }
        if( payload.eventId == null || payload.eventId.isEmpty() ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noevent" ) );
        }

        GUID calendarGuid = GUID.valueOf( payload.calendarId );
        GUID eventGuid = GUID.valueOf( payload.eventId );

        CalendarMeta calendar = manager.getCalendar( calendarGuid );
        if( calendar == null ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.settings.error.notfound" ) );
        }

        CalendarPermission perm = manager.computePermission( calendar );
        if( perm == null || perm == CalendarPermission.READ ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.readonly" ) );
        }

        CalendarEvent existing = manager.getEventById( calendarGuid, eventGuid );
        if( existing == null ) {
            existing = findEventInRange( manager, calendarGuid, eventGuid );
        }
        if( existing != null && existing.isImmutable() ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.immutable" ) );
        }

        // Default: delete the entire event series
        String deleteMode = payload.deleteMode;
        if( deleteMode == null || deleteMode.isEmpty() || "all".equals( deleteMode ) ) {
            manager.deleteEvent( calendarGuid, eventGuid );
            return null;
        }

        // For onlythis and thisandfuture, we need the existing event
        if( existing == null ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noevent" ) );
        }

        EventRecurrence recurrence = existing.getRecurrence();

        if( recurrence == null ) {
            // Non-recurring event with a deleteMode — just delete it
            manager.deleteEvent( calendarGuid, eventGuid );
            return null;
        }

        Long occurrenceDate = payload.occurrenceDate;
        if( occurrenceDate == null ) {
            throw new ClientMessageException( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noevent" ) );
        }

        long now = System.currentTimeMillis();

        switch( deleteMode ) {
            case "onlythis":
                handleDeleteOnlyThis( manager, calendarGuid, existing, recurrence, occurrenceDate, now );
                break;

            case "thisandfuture":
                // If we're deleting from the first occurrence, just delete the entire event
                if( occurrenceDate <= existing.getStartTime() ) {
                    manager.deleteEvent( calendarGuid, eventGuid );
                } else {
                    handleDeleteThisAndFuture( manager, calendarGuid, existing, recurrence, occurrenceDate, now );
                    manager.deleteOverridesFrom( calendarGuid, existing, occurrenceDate );
                }
                break;

            default:
                // Unknown mode — fall back to deleting the entire event
                manager.deleteEvent( calendarGuid, eventGuid );
                break;
        }

        return null;
    }


    /**
     * Terminates the series one day before the given occurrence date by setting the UNTIL value of the master event.
     */
    private void handleDeleteThisAndFuture( CalendarManager manager, GUID calendarId, CalendarEvent master,
                                            EventRecurrence recurrence, long occurrenceDate, long now )
            throws IOException {
        List<Long> exdate = new ArrayList<>( recurrence.getExdate() );
        List<Long> rdate = new ArrayList<>( recurrence.getRdate() );
        String rrule = recurrence.getRrule();
        Long newUntil = occurrenceDate - 24 * 60 * 60 * 1000;

        EventRecurrence untilRecurrence = new EventRecurrence( rrule, exdate, rdate, newUntil, recurrence.getOverridden() );

        // Terminate the master series
        manager.updateEvent( calendarId, calendarId, master.toBuilder()
                .recurrence( untilRecurrence )
                .lastModified( now )
                .sequence( master.getSequence() + 1 )
                .build() );
    }


    /**
     * Adds an EXDATE for the deleted occurrence. All other occurrences remain unchanged.
     */
    private void handleDeleteOnlyThis( CalendarManager manager, GUID calendarId, CalendarEvent master,
                                       EventRecurrence recurrence, long occurrenceDate, long now )
            throws IOException {
        List<Long> exdate = new ArrayList<>( recurrence.getExdate() );
        exdate.add( occurrenceDate );

        EventRecurrence exdateRecurrence = new EventRecurrence( recurrence.getRrule(), exdate, recurrence.getRdate(),
                recurrence.getUntil(), recurrence.getOverridden() );

        manager.updateEvent( calendarId, calendarId, master.toBuilder()
                .recurrence( exdateRecurrence )
                .lastModified( now )
                .sequence( master.getSequence() + 1 )
                .build() );
    }


    /**
     * Finds an event across the whole time range using getEvents().
     */
    private @Nullable CalendarEvent findEventInRange( CalendarManager manager, GUID calendarId, GUID eventId ) {
        List<CalendarEvent> events = manager.getEvents( calendarId,
                Instant.ofEpochMilli( 0 ),
                Instant.ofEpochMilli( Long.MAX_VALUE ) );
        return events.stream()
                .filter( e -> eventId.equals( e.getId() ) )
                .findFirst()
                .orElse( null );
    }


    @Override
    public String getMethodName() {
        return "calendar.event.delete";
    }


    @Override
    public short getMethodType() {
        return 1;
    }
}
