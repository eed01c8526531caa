/*
 * Handles the client request that deletes a calendar. invoke checks in turn that an id was sent,
 * that the calendar exists, that it is not of type API and that the caller's computed permission
 * is ADMIN. Only then does it ask CalendarManager to delete the calendar. Each failed check throws
 * a ClientMessageException with a localized message and leaves the calendar untouched.
 */
package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Server method for deleting a calendar from the web client.
 */
@JsonData
public class DeleteCalendar extends ServiceMethod<DeleteCalendar.DeleteCalendarRequest, Void> {

    @JsonData
    public static class DeleteCalendarRequest {

        /**
         * GUID string of the calendar to delete; null or empty is rejected before any lookup
         * happens.
         */
        private String calendarId;
    }


    @Override
    public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                        DeleteCalendarRequest payload )
            throws IOException {
        CalendarManager manager = CalendarManager.getInstance();

        if( payload.calendarId == null || payload.calendarId.isEmpty() ) {
            throw new ClientMessageException( CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.noid" ) );
        }

        GUID calendarGuid = GUID.valueOf( payload.calendarId );
        CalendarMeta calendar = manager.getCalendar( calendarGuid );
        if( calendar == null ) {
            throw new ClientMessageException( CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.notfound" ) );
        }

        // API calendars are refused even for an ADMIN caller, with the same no-permission message
        // as a missing right.
        if( calendar.getType() == CalendarType.API ) {
            throw new ClientMessageException( CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.nopermission" ) );
        }

        CalendarPermission perm = manager.computePermission( calendar );
        // Any level other than ADMIN, including null, blocks the deletion.
        if( perm != CalendarPermission.ADMIN ) {
            throw new ClientMessageException( CalendarServerPlugin.MSG.getMsg( "calendar.settings.error.nopermission" ) );
        }

        // Deletes by GUID; the method returns null because its result type is Void.
        manager.deleteCalendar( calendarGuid );
        return null;
    }


    @Override
    public String getMethodName() {
        return "calendar.delete";
    }


    @Override
    public short getMethodType() {
        return 1;
    }
}
