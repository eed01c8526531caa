/*
 * Describes the 'calendar-sync' event log for the statistics event log view. It supplies the
 * extension name, a localized title and a column list where three calendar columns for sync
 * entries are inserted into the base columns.
 */
package com.inet.calendar.eventlog;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes the event log for external calendar synchronization jobs.
 */
public class CalendarSyncEventLogDescription extends EventLogDescription
{

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName()
  {
    // Same name that CalendarSyncEventType passes to EventLog.register.
    return "calendar-sync";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getTitle()
  {
    return CalendarServerPlugin.SERVER_MSG.getMsg("calendar.sync.eventlog.title");
  }

  /**
   * Adds the calendar id, name and provider columns.
   *
   * {@inheritDoc}
   */
  @Override
  protected @Nonnull List<EventLogColumnDescription> getColumns()
  {
    // Inserting at 4, 5 and 6 in turn puts the id, name and provider columns together after the
    // first four base columns and shifts later ones right. The base list must be mutable and hold
    // at least four entries, or add throws.
    List<EventLogColumnDescription> columns = super.getColumns();
    columns.add(4, new EventLogColumnDescription(CalendarServerPlugin.SERVER_MSG, "calendar.eventlog.calendarId",
                                                 258, 6));
    columns.add(5, new EventLogColumnDescription(CalendarServerPlugin.SERVER_MSG, "calendar.eventlog.calendarName",
                                                 258, 7));
    columns.add(6, new EventLogColumnDescription(CalendarServerPlugin.SERVER_MSG, "calendar.sync.eventlog.provider",
                                                 258, 8));
    return columns;
  }

}
