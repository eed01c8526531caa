/*
 * Adds a calendar panel to the ticket page under the extension name "calendar". Its texts come
 * from the client message bundle and its HTML template from the classpath. It is visible by
 * default, for every ticket and for every user, since each visibility check returns true.
 */
package com.inet.calendar.integration.ticketlist;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * {@link TicketPageExtension} for the calendar integration.
 */
@SuppressWarnings("unused")
public class CalendarTicketPageExtension implements TicketPageExtension {

  @Override
  public @Nonnull String getExtensionName() {
    return "calendar";
  }

  @Override
  public String getDisplayName() {
    return CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.ticketpageextension.displayName");
  }

  @Override
  public String getDescription() {
    return CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.ticketpageextension.description");
  }

  @Override
  public URL getTemplateURL() {
    // The absolute path is resolved against this class's loader, and a missing template yields
    // null.
    return getClass().getResource("/com/inet/calendar/integration/ticketlist/calendarticketpageextension.html");
  }

  @Override
  public boolean isDefaultVisible() {
    return true;
  }

  @Override
  public boolean isVisibleForTicket(int ticketID) {
    return true; // has no ticketID dependent visibility
  }

  @Override
  public boolean isAvailable(UserAccount userAccount) {
    return true;
  }
}
