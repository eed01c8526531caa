/*
 * A maintenance action that starts a rebuild of the calendar search index and keeps a snapshot of
 * the indexer state. updateAction refreshes that snapshot, disables the action while indexing runs
 * and switches its title to match. CalendarCacheExtension reads the snapshot through the
 * package-private getStatus and getProgress.
 */
package com.inet.calendar.integration.maintenance;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.IndexerStatus;

import javax.annotation.Nonnull;

/**
 * {@link MaintenanceCacheAction} to re-index the calendar search index.
 */
@JsonData
public class CalendarReindexCacheAction extends MaintenanceCacheAction {

  /**
   * The starting snapshot is idle with zero counts, so before the first update getProgress gives
   * 100 and the details message is the unknown one.
   */
  @Nonnull
  private IndexerStatus status = new IndexerStatus(false, 0, 0, 0);

  public CalendarReindexCacheAction() {
    super("calendarReindex");
  }

  @Override
  public void updateAction() {
    IndexSearchEngine search = CalendarSearch.INSTANCE.getSearch();
    // Replaces the snapshot on every call, querying the indexer with the current count of indexed
    // IDs.
    status = search.getIndexerStatus(search.getIndexCountOfIDs());
    boolean isRunning = status.isRunning();
    setEnabled(!isRunning);
    setTitle(CalendarServerPlugin.MSG.getMsg(
        isRunning ? "cache.calendar.reindex.action.running" : "cache.calendar.reindex.action.enabled"));
  }

  @Override
  public String executeAction() throws ClientMessageException {
    CalendarSearch.INSTANCE.getSearch().reIndexAsync();
    return getDefaultExecuteActionMessage();
  }

  @Nonnull IndexerStatus getStatus() {
    return status;
  }

  int getProgress() {
    long toBeIndexed = status.getToBeIndexed();
    // The product is computed in long before dividing, keeping integer precision. Example: 250
    // indexed of 1000 gives 25000 / 1000 = 25. The result is capped at 100, and an idle indexer or
    // a non-positive total yields 100.
    return status.isRunning() && toBeIndexed > 0 ? (int) Math.min(100, (status.getIndexed() * 100) / toBeIndexed)
                                                 : 100;
  }
}
