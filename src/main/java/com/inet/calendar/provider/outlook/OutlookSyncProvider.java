package com.inet.calendar.provider.outlook;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.JobState;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.provider.RecurrenceUtil;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.calendar.sync.SyncDriver;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;

import java.net.HttpURLConnection;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Synchronizes an Outlook calendar into the local storage. A delta link is used when a valid one is stored,
 * otherwise a full sync of the time window is done.
 */
public class OutlookSyncProvider implements SyncDriver {

  private static final DateTimeFormatter isoFormatter = DateTimeFormatter.ISO_INSTANT;

  @FunctionalInterface
  interface ClientFactory {
    /** Builds a client for the given source. */
    OutlookClient create(@Nonnull ExternalSourceConfig config) throws CalendarException;
  }

  private final ClientFactory clientFactory;

  public OutlookSyncProvider() {
    // The package-private constructor takes any factory; this one uses createClient.
    this(OutlookSyncProvider::createClient);
  }

  OutlookSyncProvider(@Nonnull ClientFactory clientFactory) {
    this.clientFactory = clientFactory;
  }

  @Nonnull
  @Override
  public CalendarSyncService.SyncResult runSync(@Nonnull ExternalSourceConfig config) {
    try {
      GUID calendarId = config.getCalendarId();
      String calendarApiId = config.getUrl();
      if (isSyncCancelled(calendarId)) {
        return new CalendarSyncService.SyncResult(JobState.OK, null);
      }
      OutlookClient client = clientFactory.create(config);
      boolean isGroup = OutlookClient.isGroupId(calendarApiId);

      OutlookState state = CalendarStorage.INSTANCE.loadCalendarState(calendarId, OutlookState.class);
      if (state == null) {
        state = new OutlookState();
      }

      long now = System.currentTimeMillis();
      // 1095 days ahead
      long windowEnd = now + 94608000000L;
      // 730 days back for group calendars
      long windowStart = isGroup ? now - 63072000000L : 0;

      // the stored range has to reach at least 30 days before the new window end
      boolean deltaValid = state.version >= 3
          && state.deltaLink != null
          && !state.deltaLink.isEmpty()
          && state.rangeEnd >= windowEnd - 2592000000L;
      // State written before version 3, a missing link, or a stored range ending more than 30 days
      // before the new window end all force a full sync.
      boolean fullSync = !deltaValid;
      String deltaLink = fullSync ? null : state.deltaLink;

      String startIso = isoFormatter.format(Instant.ofEpochMilli(windowStart));
      String endIso = isoFormatter.format(Instant.ofEpochMilli(windowEnd));

      LocalEventIndex index = loadIndex(calendarId);
      if (isSyncCancelled(calendarId)) {
        return new CalendarSyncService.SyncResult(JobState.OK, null);
      }

      // This collects the key of every event seen on the server in this run. A full sync deletes
      // stored events that are missing from it.
      Set<String> presentKeys = new HashSet<>();
      boolean changed = false;
      String nextDeltaLink = null;

      // Series master events fetched from the server, keyed by their API id
      Map<String, Map<String, Object>> seriesMastersCache = new HashMap<>();

      try {
        if(fullSync) {
          // List all events of the calendar and keep those which overlap the time window.
          changed |= collectEvents(client, calendarId, calendarApiId, windowStart, windowEnd, index, presentKeys, seriesMastersCache).changed;
          if (!isGroup) {
            // Only non group calendars get a delta link for the next run.
            try {
              // With a null link and deleteRemoved false, this walk exists mainly to obtain a
              // delta link for the next run. Removals are left to the cleanup loop below.
              SyncOutcome calendarOutcome = collectChanges(client, calendarId, calendarApiId, startIso, endIso, null, index, presentKeys,
                  seriesMastersCache, false);
              changed |= calendarOutcome.changed;
              nextDeltaLink = calendarOutcome.deltaLink;
            } catch (OutlookClient.GraphException e) {
              // A 400 or 410 here is only logged. nextDeltaLink stays null, so the next run is
              // another full sync.
              if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || e.getStatusCode() == HttpURLConnection.HTTP_GONE) {
                CalendarServerPlugin.LOG.warn(e);
              } else {
                throw e;
              }
            }
          }
        } else {
          // Delta sync also yields deleted events, so deletions are applied here.
          SyncOutcome outcome =
              collectChanges(client, calendarId, calendarApiId, startIso, endIso, deltaLink, index, presentKeys, seriesMastersCache, true);
          changed |= outcome.changed;
          nextDeltaLink = outcome.deltaLink;
        }
      } catch (OutlookClient.GraphException e) {
        // A 410 on a delta run means the stored delta link has expired. Clearing the link and
        // setting rangeEnd to 0 makes deltaValid false, so the recursive call does a full sync. It
        // recurses only once, because a 410 during a full sync is rethrown.
        if (e.getStatusCode() == HttpURLConnection.HTTP_GONE && !fullSync) {
          // delta token not longer valid reset and re-sync window from scratch
          state.deltaLink = null;
          state.rangeStart = windowStart;
          state.rangeEnd = 0;
          CalendarStorage.INSTANCE.saveCalendarState(calendarId, state);
          return runSync(config);
        }
        throw e;
      }

      // Event which do not exists anymore (based on the overlapping range)
      if (fullSync) {
        // Every stored event whose key was not collected in this run is deleted, including events
        // now outside the window. The index is only read here, so iterating the live entry set is
        // fine.
        for (Map.Entry<String, CalenderEventId> entry : index.eventsByUid.entrySet()) {
          // If collectEvents stopped early on cancellation, presentKeys is incomplete. This check
          // returns before any event is deleted on the basis of that partial set.
          if (isSyncCancelled(calendarId)) {
            return new CalendarSyncService.SyncResult(JobState.OK, null);
          }
          if (!presentKeys.contains(entry.getKey())) {
            CalendarStorage.INSTANCE.deleteEvent(calendarId, entry.getValue().getEventId());
            changed = true;
          }
        }
      }

      // A delta run that changed nothing and returned no link keeps the previously saved state.
      // The cancellation check keeps a partial run from saving its range or link.
      if (changed || nextDeltaLink != null || fullSync) {
        if (isSyncCancelled(calendarId)) {
          return new CalendarSyncService.SyncResult(JobState.OK, null);
        }
        // Version 3 is the minimum deltaValid accepts on the next run.
        state.version = 3;
        state.deltaLink = nextDeltaLink;
        // A delta link keeps the window of the walk that it started with, so only a full sync moves the range.
        if (fullSync) {
          state.rangeStart = windowStart;
          state.rangeEnd = windowEnd;
        }
        CalendarStorage.INSTANCE.saveCalendarState(calendarId, state);
      }
      return new CalendarSyncService.SyncResult(JobState.OK, null);
    } catch (Throwable ex) {
      CalendarServerPlugin.LOG.warn(ex);
      return new CalendarSyncService.SyncResult(JobState.ERROR, StringFunctions.getUserFriendlyErrorMessage(ex));
    }
  }

  @Nonnull
  @Override
  public CalendarStyle fetchCalendarStyle(@Nonnull ExternalSourceConfig config) throws CalendarException {
    OutlookClient client = clientFactory.create(config);
    Map<String, Object> calendar = client.getCalendar(config.getUrl());
    boolean isGroup = OutlookClient.isGroupId(config.getUrl());
    String name = isGroup ? client.getCalendarName(config.getUrl()) : null;
    if (name == null) {
      name = toNonEmptyString(calendar.get("name"));
    }
    String color = OutlookColors.getColor(calendar);
    Boolean canEdit = calendar.get("canEdit") instanceof Boolean ? (Boolean)calendar.get("canEdit") : Boolean.FALSE;
    // For groups, write access comes from the client's write scope, not from canEdit. A missing or
    // non-boolean canEdit makes the calendar read-only.
    boolean readOnly = isGroup ? !client.hasGroupWriteScope() : !canEdit.booleanValue();
    return new CalendarStyle(name, null, color, readOnly);
  }

  /**
   * Recurrence occurrence/exception instance returned by the calendar view. These only carry the occurrence itself,
   * so the series master must be fetched to know its {@code recurrence}.
   */
  private static boolean isRecurrenceInstance(@Nonnull Map<String, Object> item) {
    // With a seriesMasterId present, a missing type also counts as an instance.
    String type = toNonEmptyString(item.get("type"));
    return toNonEmptyString(item.get("seriesMasterId")) != null
        && (type == null || "occurrence".equals(type) || "exception".equals(type));
  }

  /**
   * Lists events of the (synced) calendar and collects them in {@code rangeStart..rangeEnd}.
   * Fetched series masters are cached in {@code seriesMastersCache}, keyed by their API id.
   */
  @Nonnull
  private static SyncOutcome collectEvents(@Nonnull OutlookClient client, @Nonnull GUID calendarId,
                                           @Nonnull String calendarApiId, long rangeStart, long rangeEnd,
                                           @Nonnull LocalEventIndex index, @Nonnull Set<String> presentKeys,
                                           @Nonnull Map<String, Map<String, Object>> seriesMastersCache) throws Exception {
    SyncOutcome outcome = new SyncOutcome();
    String nextLink = null;
    do {
      Map<String, Object> page = client.listEventsPage(calendarApiId, nextLink);
      if (isSyncCancelled(calendarId)) {
        return outcome;
      }
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> items = (List<Map<String, Object>>)page.get("value");
      if (items != null) {
        for (Map<String, Object> item : items) {
          if (isSyncCancelled(calendarId)) {
            return outcome;
          }
          // Removed and cancelled items are not added to presentKeys, so a full sync deletes their
          // stored copies.
          if (item.containsKey("@removed") || Boolean.TRUE.equals(item.get("isCancelled"))) {
            continue;
          }
          // All instances of one series resolve to the same cached master. Expanding it again
          // finds equal stored events, and upsertEvent then reports no change.
          Map<String, Object> source = resolveSeriesMaster(client, calendarApiId, item, seriesMastersCache);
          List<CalendarEvent> events = expandOccurrences(client, calendarId, calendarApiId, source);
          // Events outside of the window are skipped.
          if (!overlapsRange(events.get(0), rangeStart, rangeEnd)) {
            continue;
          }
          for (CalendarEvent event : events) {
            presentKeys.add(getEventKey(event));
            outcome.changed |= upsertEvent(calendarId, index, event);
          }
        }
      }

      nextLink = toNonEmptyString(page.get("@odata.nextLink"));
    } while (nextLink != null && !nextLink.isEmpty());
    return outcome;
  }

  /**
   * Walks the calendar-view delta pages and applies changes to local storage.
   * Recurring instances and removed occurrences of a known series cause a complete sync of their series,
   * other removed items are deleted if {@code deleteRemoved} is set, any other change is imported as a single event.
   */
  @Nonnull
  private static SyncOutcome collectChanges(@Nonnull OutlookClient client, @Nonnull GUID calendarId,
                                            @Nonnull String calendarApiId, @Nonnull String startIso,
                                            @Nonnull String endIso, @Nullable String deltaLink,
                                            @Nonnull LocalEventIndex index, @Nonnull Set<String> presentKeys,
                                            @Nonnull Map<String, Map<String, Object>> seriesMastersCache,
                                            boolean deleteRemoved) throws Exception {
    SyncOutcome outcome = new SyncOutcome();
    Set<String> seriesMasterIds = new HashSet<>();
    // A null link starts a fresh walk over startIso..endIso; otherwise the stored link is
    // followed.
    String nextLink = deltaLink;
    do {
      Map<String, Object> page = client.listCalendarView(calendarApiId, startIso, endIso, nextLink);
      if (isSyncCancelled(calendarId)) {
        return outcome;
      }
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> items = (List<Map<String, Object>>)page.get("value");
      if (items != null) {
        for (Map<String, Object> item : items) {
          if (isSyncCancelled(calendarId)) {
            return outcome;
          }
          boolean removed = item.containsKey("@removed") || Boolean.TRUE.equals(item.get("isCancelled"));
          // A removed item that is not an instance can still be a stored occurrence. If its master
          // is known, the whole series is re-synced instead of deleting the single item.
          String seriesApiId = isRecurrenceInstance(item) ? toNonEmptyString(item.get("seriesMasterId"))
                                                         : (removed ? findMasterApiId(calendarId, index, item) : null);
          if (seriesApiId != null) {
            // seriesMasterIds makes sure each series is synced at most once per call, however many
            // of its instances or masters appear.
            if (seriesMasterIds.add(seriesApiId)) {
              outcome.changed |= syncSeriesById(client, calendarId, calendarApiId, seriesApiId, index, presentKeys,
                  seriesMastersCache);
            }
            continue;
          }
          if (removed) {
            if (deleteRemoved) {
              outcome.changed |= removeCancelled(calendarId, index, item);
            }
            continue;
          }
          String apiEventId = toNonEmptyString(item.get("id"));
          if ("seriesMaster".equals(toNonEmptyString(item.get("type"))) && apiEventId != null) {
            if (seriesMasterIds.add(apiEventId)) {
              outcome.changed |= syncSeriesById(client, calendarId, calendarApiId, apiEventId, index, presentKeys,
                  seriesMastersCache);
            }
            continue;
          }
          CalendarEvent event = OutlookEventMapper.parseEvent(item, calendarId.toString());
          presentKeys.add(getEventKey(event));
          outcome.changed |= upsertEvent(calendarId, index, event);
        }
      }

      nextLink = toNonEmptyString(page.get("@odata.nextLink"));
      // Each page overwrites this, and pages without a delta link set it to null. Only the last
      // page's link survives the loop.
      outcome.deltaLink = toNonEmptyString(page.get("@odata.deltaLink"));
    } while (nextLink != null && !nextLink.isEmpty());
    return outcome;
  }

  /**
   * Re-expands the recurrence of the given series master and synchronizes the occurrences to local storage.
   * Occurrences of the series which are no longer part of the expansion are deleted.
   */
  private static boolean syncSeriesById(@Nonnull OutlookClient client, @Nonnull GUID calendarId,
                                        @Nonnull String calendarApiId, @Nonnull String seriesApiId,
                                        @Nonnull LocalEventIndex index, @Nonnull Set<String> presentKeys,
                                        @Nonnull Map<String, Map<String, Object>> seriesMastersCache) throws Exception {
    Map<String, Object> master = seriesMastersCache.get(seriesApiId);
    if (master == null) {
      try {
        master = client.getEvent(calendarApiId, seriesApiId);
        seriesMastersCache.put(seriesApiId, master);
      } catch (OutlookClient.GraphException e) {
        // Series was deleted in the meantime.
        if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
          // A 404 means the series is gone. No local change is made here.
          return false;
        }
        throw e;
      }
    }
    boolean changed = false;
    List<CalendarEvent> events = expandOccurrences(client, calendarId, calendarApiId, master);
    String seriesUid = events.get(0).getUid();
    Set<String> seriesKeys = new HashSet<>();
    for (CalendarEvent event : events) {
      String key = getEventKey(event);
      seriesKeys.add(key);
      presentKeys.add(key);
      changed |= upsertEvent(calendarId, index, event);
    }
    // The entries are copied because index.remove changes the map inside the loop. Only entries of
    // this series are deleted: the key equal to the series UID and keys produced by the current
    // expansion are kept.
    for (Map.Entry<String, CalenderEventId> entry : new ArrayList<>(index.eventsByUid.entrySet())) {
      if (!seriesUid.equals(EventIndex.stripRecurrenceSuffix(entry.getKey())) || entry.getKey().equals(seriesUid)
          || seriesKeys.contains(entry.getKey())) {
        continue;
      }
      CalendarStorage.INSTANCE.deleteEvent(calendarId, entry.getValue().getEventId());
      index.remove(entry.getValue());
      changed = true;
    }
    return changed;
  }

  /**
   * Converts an event into the series master and its exception occurrences.
   * Non recurring events result in exactly one event.
   * For recurring events the cancelled occurrences are added to the exdates of the master.
   */
  @Nonnull
  private static List<CalendarEvent> expandOccurrences(@Nonnull OutlookClient client, @Nonnull GUID calendarId,
                                                       @Nonnull String calendarApiId, @Nonnull Map<String, Object> eventJson) throws CalendarException {
    CalendarEvent parsedEvent = OutlookEventMapper.parseEvent(eventJson, calendarId.toString());
    String apiEventId = toNonEmptyString(eventJson.get("id"));
    EventRecurrence masterRecurrence = parsedEvent.getRecurrence();
    if (masterRecurrence == null || apiEventId == null) {
      return List.of(parsedEvent);
    }
    Map<String, Object> recurrenceInfo;
    try {
      recurrenceInfo = client.getRecurrenceInfo(calendarApiId, apiEventId);
    } catch (OutlookClient.GraphException e) {
      // When the recurrence info cannot be read (400 or 404), the master is used without its
      // cancelled or exception occurrences.
      if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        CalendarServerPlugin.LOG.warn(e);
        return List.of(parsedEvent);
      }
      throw e;
    }

    // The exdates are copied into a mutable list and cancelled starts are merged without
    // duplicates. For example, exdates [A] plus cancelled [A, B] gives [A, B].
    List<Long> exdates = new ArrayList<>(masterRecurrence.getExdate());
    for (Long excluded : OutlookEventMapper.occurrenceStartTimes((List<String>)recurrenceInfo.get("cancelledOccurrences"), parsedEvent)) {
      if(!exdates.contains(excluded)) {
        exdates.add(excluded);
      }
    }
    CalendarEvent master = parsedEvent.toBuilder()
        .recurrence(new EventRecurrence(masterRecurrence.getRrule(), exdates, masterRecurrence.getRdate(),
            masterRecurrence.getUntil()))
        .build();

    List<CalendarEvent> result = new ArrayList<>();
    result.add(master);
    List<Map<String, Object>> exceptions = (List<Map<String, Object>>)recurrenceInfo.get("exceptionOccurrences");
    if (exceptions != null) {
      for (Map<String, Object> exception : exceptions) {
        // Exceptions that have vanished come back as null and are skipped.
        Map<String, Object> fullExceptionEvent = fetchOccurrenceItem(client, calendarApiId, exception);
        CalendarEvent exceptionEvent = (fullExceptionEvent != null ? OutlookEventMapper.parseOccurrence( fullExceptionEvent, calendarId.toString(), master) : null);
        if (exceptionEvent != null) {
          result.add(exceptionEvent);
        }
      }
    }
    return RecurrenceUtil.mergeRecurrences(result);
  }

  /**
   * Fetches the full exception event when the recurrence info carries no start time for it.
   * Returns {@code null} if the event does not exist anymore.
   */
  @Nullable
  private static Map<String, Object> fetchOccurrenceItem(@Nonnull OutlookClient client, @Nonnull String calendarApiId,
      @Nonnull Map<String, Object> occurrence) throws CalendarException {
    String id = toNonEmptyString(occurrence.get("id"));
    // An occurrence that already carries a start, or has no id, is used as it is.
    if (id == null || occurrence.get("start") != null) {
      return occurrence;
    }
    try {
      // The result is copied into a mutable map so occurrenceId can be added. A value already
      // present in the fetched event wins.
      Map<String, Object> full = new HashMap<>(client.getEvent(calendarApiId, id));
      full.putIfAbsent("occurrenceId", occurrence.get("occurrenceId"));
      return full;
    } catch (OutlookClient.GraphException ex) {
      if (ex.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        return null;
      }
      throw ex;
    }
  }

  /**
   * Determines the API id of the series master from an already imported occurrence.
   * Returns {@code null} if the item is not a known occurrence.
   */
  @Nullable
  private static String findMasterApiId(@Nonnull GUID calendarId, @Nonnull LocalEventIndex index, @Nonnull Map<String, Object> item) throws Exception {
    String apiEventId = toNonEmptyString(item.get("id"));
    // Only a stored event with a recurrence id leads to a master. The master is looked up by that
    // event's UID.
    CalenderEventId id = apiEventId != null ? index.eventsByApiId.get(apiEventId) : null;
    CalendarEvent currentEvent = id != null ? CalendarStorage.INSTANCE.loadEvent(calendarId, id.getEventId()) : null;
    if (currentEvent != null && currentEvent.getRecurrenceId() != null) {
      CalenderEventId masterId = index.eventsByUid.get(currentEvent.getUid());
      CalendarEvent masterEvent = masterId != null ? CalendarStorage.INSTANCE.loadEvent(calendarId, masterId.getEventId()) : null;
      return masterEvent != null ? masterEvent.getApiEventId() : null;
    }
    return null;
  }

  /**
   * A recurring event overlaps if it starts before rangeEnd and either has no until, ends its
   * series at or after rangeStart, or has a first occurrence ending after rangeStart. A single
   * event uses half-open overlap: one ending exactly at rangeStart does not overlap.
   */
  private static boolean overlapsRange(@Nonnull CalendarEvent event, long rangeStart, long rangeEnd) {
    if (event.getRecurrence() != null) {
      if (event.getStartTime() >= rangeEnd) {
        return false;
      }
      Long until = event.getRecurrence().getUntil();
      return until == null || until >= rangeStart || event.getEndTime() > rangeStart;
    }
    return rangeStart < event.getEndTime() && event.getStartTime() < rangeEnd;
  }

  /**
   * Returns the series master of an occurrence/exception instance, fetched once per series and cached.
   * Other items are returned unchanged.
   */
  @Nonnull
  private static Map<String, Object> resolveSeriesMaster(@Nonnull OutlookClient client, @Nonnull String calendarApiId,
      @Nonnull Map<String, Object> item, @Nonnull Map<String, Map<String, Object>> seriesMastersCache) throws CalendarException {
    String seriesApiId = toNonEmptyString(item.get("seriesMasterId"));
    if (seriesApiId == null || !isRecurrenceInstance(item)) {
      return item;
    }
    Map<String, Object> master = seriesMastersCache.get(seriesApiId);
    if (master != null) {
      return master;
    }
    try {
      master = client.getEvent(calendarApiId, seriesApiId);
      seriesMastersCache.put(seriesApiId, master);
      return master;
    } catch (OutlookClient.GraphException e) {
      // Series was deleted in the meantime - use the instance itself.
      if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        // The instance is not cached, so later instances of the same series retry the fetch.
        return item;
      }
      throw e;
    }
  }

  /**
   * Stores the event unless an equal version is already stored. An event found by its
   * {@link #getEventKey(CalendarEvent) key} or its API id is updated instead of adding a new one.
   *
   * @return {@code true} if the storage was changed
   */
  private static boolean upsertEvent(@Nonnull GUID calendarId, @Nonnull LocalEventIndex index, @Nonnull CalendarEvent event)
      throws Exception {
    String key = getEventKey(event);
    // The key is tried first, then the API id. An event whose key changed but whose API id stayed
    // the same is updated in place.
    CalenderEventId id = index.eventsByUid.get(key);
    if (id == null && event.getApiEventId() != null) {
      id = index.eventsByApiId.get(event.getApiEventId());
    }
    if (id == null) {
      CalendarStorage.INSTANCE.saveExternalEvent(calendarId, event);
      index.add(calendarId, event);
      return true;
    }
    CalendarEvent existing = CalendarStorage.INSTANCE.loadEvent(calendarId, id.getEventId());
    // The new version takes the stored id, so saving replaces the stored event and the equality
    // check compares like with like.
    event = event.toBuilder().id(id.getEventId()).build();
    // Keep the stored color if the new version has none
    if(existing != null && event.getColor() == null && existing.getColor() != null) {
      event = event.toBuilder().color(existing.getColor()).build();
    }
    // An equal version is not saved, which keeps the changed flag false for untouched events.
    if (!event.equals(existing)) {
      CalendarStorage.INSTANCE.saveExternalEvent(calendarId, event);
      // The keys of the stored version go first, so a changed key leaves no entry behind.
      index.remove(id);
      index.add(calendarId, event);
      return true;
    }
    return false;
  }

  /**
   * Removes a cancelled item from the storage. If the removed event is not an occurrence, the stored
   * occurrences of its series are removed too.
   *
   * @return {@code true} if the item existed and was removed
   */
  private static boolean removeCancelled(@Nonnull GUID calendarId, @Nonnull LocalEventIndex index, @Nonnull Map<String, Object> item)
      throws Exception {
    String apiEventId = toNonEmptyString(item.get("id"));
    String uid = toNonEmptyString(item.get("iCalUId"));
    // The item is looked up by API id first, then by iCalUId.
    CalenderEventId id = apiEventId != null ? index.eventsByApiId.get(apiEventId) : null;
    if (id == null && uid != null) {
      id = index.eventsByUid.get(uid);
    }
    if (id == null) {
      return false;
    }
    CalendarEvent removedEvent = CalendarStorage.INSTANCE.loadEvent(calendarId, id.getEventId());
    CalendarStorage.INSTANCE.deleteEvent(calendarId, id.getEventId());
    index.remove(id);
    // The event is loaded before it is deleted, so its UID and recurrence id are still available.
    // Removing a non-occurrence also removes every stored key that strips to its UID, i.e. its
    // occurrences.
    if (removedEvent != null && removedEvent.getRecurrenceId() == null) {
      String removedUid = removedEvent.getUid();
      for (Map.Entry<String, CalenderEventId> entry : new ArrayList<>(index.eventsByUid.entrySet())) {
        if (!entry.getKey().equals(removedUid) && removedUid.equals(EventIndex.stripRecurrenceSuffix(entry.getKey()))) {
          CalendarStorage.INSTANCE.deleteEvent(calendarId, entry.getValue().getEventId());
          index.remove(entry.getValue());
        }
      }
    }
    return true;
  }

  /** Index of all existing events of the calendar, mapped by UID and Graph id. */
  @Nonnull
  private static LocalEventIndex loadIndex(@Nonnull GUID calendarId) throws Exception {
    LocalEventIndex result = new LocalEventIndex();
    Set<CalenderEventId> eventIds = CalendarSearch.INSTANCE.getSearch()
        .simpleSearch(new SearchCommand("calendar", SearchCondition.SearchTermOperator.Equals, calendarId));
    for (CalenderEventId eventId : eventIds) {
      CalendarEvent event = CalendarStorage.INSTANCE.getEvent(eventId);
      if (event == null) {
        continue; // Event was removed in the meantime
      }
      // When two stored events share a key, the one stored earlier is deleted and the later one is
      // indexed. Cancellation is checked before each delete.
      CalenderEventId existingEvent = result.eventsByUid.get(getEventKey(event));
      if (existingEvent != null) {
        // duplicate key: remove the event stored before
        if (isSyncCancelled(calendarId)) {
          return result;
        }
        CalendarStorage.INSTANCE.deleteEvent(calendarId, existingEvent.getEventId());
        result.remove(existingEvent);
      }
      result.add(calendarId, event);
    }
    return result;
  }

  /** Key of the event in the local index. */
  @Nonnull
  private static String getEventKey(@Nonnull CalendarEvent event) {
    // The key is uniqueKey when a UID exists, otherwise the API id, otherwise the local id.
    String uid = event.getUid();
    if (uid != null && !uid.isEmpty()) {
      return EventIndex.uniqueKey(event);
    }
    String apiEventId = event.getApiEventId();
    return apiEventId != null ? apiEventId : event.getId().toString();
  }

  @Nonnull
  private static OutlookClient createClient(@Nonnull ExternalSourceConfig config) {
    String authData = config.getAuthData();
    String account = "";
    String token = authData != null ? authData : "";
    // A null authData gives an empty account and an empty token. A null account part from
    // splitAuthData becomes an empty string.
    if (authData != null && !authData.isEmpty()) {
      String[] parts = OutlookProvider.splitAuthData(authData);
      account = parts[0] != null ? parts[0] : "";
      token = parts[1];
    }

    // keeps the account prefix when the token is refreshed
    final String accountFinal = account;
    // On a token refresh, the value "account:newToken" (or just the token when there is no
    // account) is encoded and stored. A failure is logged and not passed to the client.
    return new OutlookClient(account, token, authData != null ? authData : "", newToken -> {
      try {
        final String value;
        if (!StringFunctions.isEmpty(accountFinal)) {
          value = Encryption.encodePassword(accountFinal + ':' + newToken);
        } else {
          value = Encryption.encodePassword(newToken);
        }
        OutlookProvider.updateAuthData(config.getCalendarId(), value);
      } catch (Exception ex) {
        CalendarServerPlugin.LOG.warn(ex);
      }
    });
  }

  @Nullable
  private static String toNonEmptyString(@Nullable Object value) {
    // Non-strings and empty strings both map to null.
    if (value instanceof String && !((String)value).isEmpty()) {
      return (String)value;
    }
    return null;
  }

  private static boolean isSyncCancelled(@Nonnull GUID calendarId) {
    return CalendarManager.getInstance().getSyncService().isCancelled(calendarId);
  }

  /** Result of walking the event pages. */
  private static final class SyncOutcome {
    private boolean changed;
    /** delta link for the next run */
    private String deltaLink;
  }

  /** Index of the existing events keyed by the UID and the Graph API id. */
  private static final class LocalEventIndex {
    /**
     * Both maps get their own CalenderEventId per event; remove relies on equals to clear both.
     */
    private final Map<String, CalenderEventId> eventsByUid = new HashMap<>();

    private final Map<String, CalenderEventId> eventsByApiId = new HashMap<>();

    void add(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
      eventsByUid.put(getEventKey(event), new CalenderEventId(calendarId, event.getId()));
      String apiEventId = event.getApiEventId();
      if (apiEventId != null && !apiEventId.isEmpty()) {
        eventsByApiId.put(apiEventId, new CalenderEventId(calendarId, event.getId()));
      }
    }

    void remove(@Nonnull CalenderEventId eventId) {
      // removeIf removes every key mapped to this id in both maps, including keys left behind
      // after a UID change.
      eventsByUid.values().removeIf(eventId::equals);
      eventsByApiId.values().removeIf(eventId::equals);
    }
  }
}
