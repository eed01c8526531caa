/*
 * Reports for an attachment whether its event is already in one of the user's calendars and which
 * calendars could take it. A null request becomes a null path, which loadAttachmentEvent rejects
 * with the generic client message.
 */
package com.inet.calendar.integration.attachmentdisplay;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Status endpoint for attachment calendar actions.
 */
@JsonData
public class AttachmentEventStatus extends ServiceMethod<AttachmentEventActionSupport.AttachmentEventRequest, AttachmentEventActionSupport.AttachmentEventResponse> {

  @Override
  public AttachmentEventActionSupport.AttachmentEventResponse invoke(@Nonnull HttpServletRequest req,
                                                                     @Nonnull HttpServletResponse resp,
                                                                     AttachmentEventActionSupport.AttachmentEventRequest input) throws IOException {
    String attachmentPath = input != null ? input.attachmentPath : null;
    AttachmentEventActionSupport.AttachmentEventImport attachmentImport = AttachmentEventActionSupport.loadAttachmentEvent(attachmentPath);
    return AttachmentEventActionSupport.buildStatusResponse(attachmentImport);
  }

  @Override
  public String getMethodName() {
    return "calendar.attachmentevent.status";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}
