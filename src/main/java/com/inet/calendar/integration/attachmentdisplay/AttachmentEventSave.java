/*
 * Imports the attachment's event into a chosen calendar unless a matching import already exists.
 * It checks the target id, loads the attachment through AttachmentEventActionSupport, and returns
 * the current status when findExistingImport finds a match. Otherwise it checks write access,
 * creates the master copy, then creates each override copy under the master's UID, and returns the
 * status with the new event's ids.
 */
package com.inet.calendar.integration.attachmentdisplay;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Save endpoint for attachment calendar actions.
 */
@JsonData
public class AttachmentEventSave extends ServiceMethod<AttachmentEventActionSupport.AttachmentEventSaveRequest, AttachmentEventActionSupport.AttachmentEventResponse> {

  @Override
  public AttachmentEventActionSupport.AttachmentEventResponse invoke(@Nonnull HttpServletRequest req,
                                                                     @Nonnull HttpServletResponse resp,
                                                                     AttachmentEventActionSupport.AttachmentEventSaveRequest input) throws IOException {
    // The target is checked before the attachment is loaded, so a missing target fails without
    // reading the file.
    if (input == null || input.targetCalendarId == null || input.targetCalendarId.isBlank()) {
      throw new ClientMessageException(AttachmentEventActionSupport.messages.getMsg("calendar.event.error.nocalendar"));
    }
    CalendarManager manager = CalendarManager.getInstance();
    AttachmentEventActionSupport.AttachmentEventImport importData = AttachmentEventActionSupport.loadAttachmentEvent(input.attachmentPath);
    AttachmentEventActionSupport.ImportedEventRef existing = AttachmentEventActionSupport.findExistingImport(manager, importData);
    if (existing != null) {
      // A repeated save returns the existing import's details instead of creating a second copy,
      // and the requested target is then ignored.
      return AttachmentEventActionSupport.buildStatusResponse(importData);
    }
    GUID calendarId = GUID.valueOf(input.targetCalendarId);
    CalendarMeta calendarMeta = manager.getCalendar(calendarId);
    CalendarPermission permission = calendarMeta != null ? manager.computePermission(calendarMeta) : null;
    // The same writability rule as listWritableCalendars, so only calendars offered to the client
    // are accepted.
    if (calendarMeta == null || permission == null || permission == CalendarPermission.READ || calendarMeta.isReadOnly()) {
      throw new ClientMessageException(AttachmentEventActionSupport.messages.getMsg("calendar.event.error.readonly"));
    }
    CalendarEvent toCreate = AttachmentEventActionSupport.createImportCopy(importData);
    GUID masterId = manager.createEvent(calendarId, toCreate);
    if (!importData.recurrences.isEmpty()) {
      // Overrides must share the stored master's UID; the copy's own UID is used when the master
      // cannot be read back.
      CalendarEvent master = manager.getEventById(calendarId, masterId);
      String uid = master != null ? master.getUid() : toCreate.getUid();
      for (CalendarEvent recurrence : AttachmentEventActionSupport.copyRecurrencesForUid(importData, uid)) {
        manager.createEvent(calendarId, recurrence);
      }
    }
    // The import fields are set from the newly created event instead of relying on the search
    // result.
    AttachmentEventActionSupport.AttachmentEventResponse response = AttachmentEventActionSupport.buildStatusResponse(importData);
    response.imported = true;
    response.calendarId = calendarId.toString();
    response.eventId = masterId.toString();
    response.startTime = toCreate.getStartTime();
    return response;
  }

  @Override
  public String getMethodName() {
    return "calendar.attachmentevent.save";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}
