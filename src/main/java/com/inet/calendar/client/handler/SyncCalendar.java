/*
 * Handles a client request to sync one external calendar immediately. invoke checks the id, that
 * the calendar exists, that it is external with a driver registered in the sync service, and that
 * the caller has ADMIN permission. It then starts the sync service, optionally wipes the
 * calendar's stored events and state, cancels any running sync and schedules and requests a new
 * one. Nothing is returned to the client.
 */
package com.inet.calendar.client.handler;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Triggers an immediate sync for an external calendar.
 */
@JsonData
public class SyncCalendar extends ServiceMethod<SyncCalendar.SyncCalendarRequest, Void> {

    @Override
    public Void invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                       SyncCalendarRequest request) throws IOException {
        CalendarManager mgr = CalendarManager.getInstance();
        if (request.calendarId == null || request.calendarId.isEmpty()) {
            throw new ClientMessageException(CalendarServerPlugin.MSG.getMsg("calendar.settings.error.noid"));
        }
        GUID calID = GUID.valueOf(request.calendarId);
        // If valueOf yields null, the result is reported as not found rather than as a missing id.
        if (calID == null) {
            throw new ClientMessageException(CalendarServerPlugin.MSG.getMsg("calendar.settings.error.notfound"));
        }
        CalendarMeta cal = mgr.getCalendar(calID);
        if (cal == null) {
            throw new ClientMessageException(CalendarServerPlugin.MSG.getMsg("calendar.settings.error.notfound"));
        }
        ExternalSourceConfig extConfig = cal.getExternalSource();
        // Three cases give the same error: a non-external type, a missing source config, or a
        // source type with no driver in the sync service.
        if (cal.getType() != CalendarType.EXTERNAL || extConfig == null
                || !mgr.getSyncService().hasDriver(extConfig.getType())) {
            throw new ClientMessageException(CalendarServerPlugin.MSG.getMsg("calendar.settings.error.notexternal"));
        }
        // Any permission other than ADMIN, including null, is rejected, so write access alone
        // cannot trigger a sync.
        if (mgr.computePermission(cal) != CalendarPermission.ADMIN) {
            throw new ClientMessageException(CalendarServerPlugin.MSG.getMsg("calendar.settings.error.nopermission"));
        }
        // Ensure sync service is started
        mgr.getSyncService().start();
        // Full reset: discard cursor + all cached events so the next sync re-imports from scratch
        if (request.reset) {
            mgr.getSyncService().resetSync(calID);
            // Storage failures are only logged, so a failed wipe still lets the sync below run
            // after resetSync.
            try {
                CalendarStorage.INSTANCE.deleteAllEvents(calID);
                CalendarStorage.INSTANCE.deleteCalendarState(calID);
            } catch (Exception e) {
                CalendarServerPlugin.LOG.error("Failed to reset sync state for calendar " + calID, e);
            }
        }
        // Cancel any in-flight sync, then start a new one
        mgr.getSyncService().stopSync(calID);
        // The config read above is passed in, so the schedule uses the calendar's current external
        // source.
        mgr.getSyncService().scheduleSync(calID, extConfig);
        mgr.getSyncService().requestSync(calID);
        return null;
    }

    public String getMethodName() {
        return "calendar.sync";
    }

    public short getMethodType() {
        return 1;
    }

    /**
     * Sync-calendar request payload.
     */
    @JsonData
    public static class SyncCalendarRequest {
        private String calendarId;
        /**
         * When true, cached events and calendar state are deleted before the new sync.
         */
        private boolean reset;
    }

}
