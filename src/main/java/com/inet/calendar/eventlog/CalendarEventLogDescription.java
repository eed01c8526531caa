/*
 * Describes the 'calendar' event log for the statistics event log view. It supplies the extension
 * name, a localized title and a column list that adds three calendar columns to the base columns.
 */
package com.inet.calendar.eventlog;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes the event log for calendar changes.
 */
public class CalendarEventLogDescription extends EventLogDescription
{

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName()
  {
    // Same name that CalendarEventType passes to EventLog.register.
    return "calendar";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getTitle()
  {
    return CalendarServerPlugin.SERVER_MSG.getMsg("calendar.eventlog.title");
  }

  /**
   * Adds the calendar id, name and type columns.
   *
   * {@inheritDoc}
   */
  @Override
  protected @Nonnull List<EventLogColumnDescription> getColumns()
  {
    // Adding at 4, then 5, then 6 places the three columns side by side after the first four base
    // columns and shifts any later base columns right. This needs a mutable list with at least
    // four entries, or add throws.
    List<EventLogColumnDescription> columns = super.getColumns();
    columns.add(4, new EventLogColumnDescription(CalendarServerPlugin.SERVER_MSG, "calendar.eventlog.calendarId",
                                                 258, 6));
    columns.add(5, new EventLogColumnDescription(CalendarServerPlugin.SERVER_MSG, "calendar.eventlog.calendarName",
                                                 258, 7));
    columns.add(6, new EventLogColumnDescription(CalendarServerPlugin.SERVER_MSG, "calendar.eventlog.calendarType",
                                                 258, 8));
    return columns;
  }

}
