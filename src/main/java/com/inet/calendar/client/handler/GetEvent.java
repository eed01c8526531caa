/*
 * Serves one calendar event to the client, given calendar and event id strings. invoke checks both
 * ids, loads the stored event and converts it with InitCalendarEvent.toClientEvent. With a
 * positive occurrence start, it first asks findOverride for a stored override of that occurrence.
 * If there is none, it builds an unsaved occurrence from the master event, moved to the requested
 * start. findOverride searches the index only when the master's recurrence lists that start as
 * overridden.
 */
package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.client.event.InitCalendarEvent;
import com.inet.calendar.client.model.ClientCalendarEvent;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.provider.EventIndex;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returns a calendar event.
 */
@JsonData
public class GetEvent extends ServiceMethod<GetEvent.GetEventRequest, ClientCalendarEvent> {

  @Override
  public ClientCalendarEvent invoke( @Nonnull HttpServletRequest req,
                                     @Nonnull HttpServletResponse resp,
                                     GetEventRequest payload ) throws IOException {
    // Missing or empty ids are rejected before GUID parsing is attempted.
    if( payload.calendarId == null || payload.calendarId.isEmpty() ) {
      throw new ClientMessageException(
          CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.nocalendar" ) );
    }
    if( payload.eventId == null || payload.eventId.isEmpty() ) {
      throw new ClientMessageException(
          CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noevent" ) );
    }
    GUID calendarId = GUID.valueOf( payload.calendarId );
    GUID eventId = GUID.valueOf( payload.eventId );

    CalendarEvent event = CalendarManager.getInstance().getEventById( calendarId, eventId );
    // An unknown event gets the same message as a missing event id.
    if( event == null ) {
      throw new ClientMessageException(
          CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.event.error.noevent" ) );
    }

    Long startDate = payload.startDate;
    // A zero or negative start counts as no start, so the master event itself is returned.
    if( startDate != null && startDate > 0 ) {
      // Recurring event: look for an existing override at this date
      CalendarEvent existingOverride = findOverride( calendarId, event, startDate );
      if( existingOverride != null ) {
        return InitCalendarEvent.toClientEvent( existingOverride, calendarId.toString() );
      }
      // No override yet: build the occurrence from the master event with new ids
      long duration = event.getEndTime() - event.getStartTime();
      // masterId links the occurrence to its master, and the fresh id and uid keep it apart from
      // the master. Nothing is stored here.
      CalendarEvent template = event.toBuilder()
          .masterId( eventId )
          .id( GUID.generateNew() )
          .uid( GUID.generateNew().toString() )
          .start( startDate )
          .end( startDate + duration )
          .build();
      return InitCalendarEvent.toClientEvent( template, calendarId.toString() );
    }
    return InitCalendarEvent.toClientEvent( event, calendarId.toString() );
  }

  /**
   * Returns the stored override event for the given occurrence start time, or {@code null} if none exists.
   */
  private static @Nullable CalendarEvent findOverride( @Nonnull GUID calendarId, @Nonnull CalendarEvent master,
                                                        @Nonnull Long occurrenceStart ) throws IOException {
    EventRecurrence recurrence = master.getRecurrence();
    // The overridden set is checked first, so the index lookup runs only for occurrences that have
    // an override.
    if( recurrence == null || !recurrence.getOverridden().contains( occurrenceStart ) ) {
      return null;
    }
    // Overrides share the master's uid and are matched by a recurrence id equal to the occurrence
    // start.
    for( CalendarEvent ev : EventIndex.findByUid( calendarId, master.getUid() ) ) {
      if( occurrenceStart.equals( ev.getRecurrenceId() ) ) {
        return ev;
      }
    }
    return null;
  }

  @Override
  public String getMethodName() {
    return "calendar.event.get";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @JsonData
  public static class GetEventRequest {
    private String calendarId;
    private String eventId;
    /** Start of the requested occurrence of a recurring event, or null. */
    private Long startDate;
  }
}
