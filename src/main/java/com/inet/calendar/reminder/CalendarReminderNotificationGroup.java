/*
 * Describes the top-level notification group for calendar reminders, with a fixed key, a localized
 * display name and the plugin's calendar icon. It is switched on for web notifications by default.
 */
package com.inet.calendar.reminder;

import com.inet.annotations.InternalApi;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.notification.NotificationGroup;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * The notification group used for calendar event reminder notifications.
 */
@InternalApi
public class CalendarReminderNotificationGroup implements NotificationGroup
{

  /**
   * The key under which calendar reminder notifications are grouped.
   */
  public static final String GROUPING_KEY = "calendar.reminder";

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    // The grouping constant serves as the extension name, so both identify the same group.
    return GROUPING_KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LocalizedKey getParentGroup()
  {
    // Null means the group has no parent and sits at the top level.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getDisplayName()
  {
    return CalendarServerPlugin.SERVER_MSG.getMsg( "notificationgroup.calendar.reminder" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getIconURL()
  {
    // Resolved against the plugin's class loader, so the result is null if the image is absent
    // from the classpath.
    return CalendarServerPlugin.class.getResource( "/com/inet/calendar/images/calendar_256.png" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDefaultActiveForWebnotifications()
  {
    return true;
  }
}
