package com.inet.calendar.sync;

import com.inet.calendar.CalendarException;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.provider.CalendarStyle;

import javax.annotation.Nonnull;

/**
 * Provider-specific synchronization driver.
 */
public interface SyncDriver {
    /**
     * Runs a sync for the provided configuration.
     */
    @Nonnull
    CalendarSyncService.SyncResult runSync(@Nonnull ExternalSourceConfig config);

    /**
     * Reads the name, color and read-only flag of the calendar of the given configuration.
     */
    @Nonnull
    CalendarStyle fetchCalendarStyle(@Nonnull ExternalSourceConfig config) throws CalendarException;
}
