/*
 * Puts the calendar re-index action on the maintenance cache page, with title and description
 * taken from the plugin messages. Details text, polling and progress are all derived from the
 * IndexerStatus that the wrapped action captured last. They are only as fresh as that action's
 * last updateAction call.
 */
package com.inet.calendar.integration.maintenance;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.search.index.IndexerStatus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link MaintenanceCacheExtension} for the calendar.
 */
public class CalendarCacheExtension implements MaintenanceCacheExtension {

  /**
   * The same action instance is returned to the framework and read here for status and progress,
   * so both views share one snapshot.
   */
  @Nonnull
  private final CalendarReindexCacheAction cacheAction;

  public CalendarCacheExtension(@Nonnull CalendarReindexCacheAction cacheAction) {
    this.cacheAction = cacheAction;
  }

  @Override
  public MaintenanceCacheAction getCacheAction() {
    return cacheAction;
  }

  @Override
  public String getTitle() {
    return CalendarServerPlugin.MSG.getMsg("cache.calendar.reindex.title");
  }

  @Override
  public String getDescription() {
    return CalendarServerPlugin.MSG.getMsg("cache.calendar.reindex.description");
  }

  @Override
  public String getDetailsMessage() {
    IndexerStatus status = cacheAction.getStatus();
    // A to-be-indexed count of zero or less means no usable statistics, so a generic message
    // replaces the numbers.
    if (status.getToBeIndexed() <= 0) {
      return CalendarServerPlugin.MSG.getMsg("cache.calendar.reindex.detailsmessage.unknown");
    }
    return CalendarServerPlugin.MSG.getMsg("cache.calendar.reindex.detailsmessage", status.getStatistics());
  }

  @Override
  public @Nullable String getDetailsLink() {
    return null;
  }

  @Override
  public boolean getNeedsPolling() {
    // The page keeps polling only while indexing runs, and stops once the snapshot reports it
    // idle.
    return cacheAction.getStatus().isRunning();
  }

  @Override
  public int getProgress() {
    return cacheAction.getProgress();
  }
}
