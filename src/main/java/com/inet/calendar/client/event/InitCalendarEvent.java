/*
 * Serves the "calendar.init" WebSocket request. It turns the requested anchor date and view into a
 * time range using the client's locale and time zone, then sends the calendars the current user
 * may see and all their events in that range, sorted by start. On the first init of a connection,
 * it creates and registers one CalendarChangeListener for that polling ID. The listener keeps the
 * visible calendar IDs and the ranges requested by each source, and later pushes list, event,
 * clear and sync-status messages to that connection. A static connection listener removes and
 * unregisters the change listener when the connection closes.
 */
package com.inet.calendar.client.event;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarEventListener;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.client.model.ClientCalendarEvent;
import com.inet.calendar.client.model.ClientCalendarMeta;
import com.inet.calendar.client.model.ClientEventRecurrence;
import com.inet.calendar.client.model.ClientReminder;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.JobState;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.EventRecurrenceMapper;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Initial data request for the calendar.
 * <p>
 * Sends the calendar list and the events of the requested range, and registers a listener per connection that
 * pushes later changes of calendars and events to the client.
 */
public final class InitCalendarEvent extends WebSocketEvent<InitCalendarEvent.Request> {

  /**
   * One change listener per polling ID. A concurrent map lets computeIfAbsent in handleRequest and
   * the close callback run on different threads without creating or losing a listener.
   */
  private static final Map<String, CalendarChangeListener> listenersByPollingId = new ConcurrentHashMap<>();

  static {
    // Runs once when the class is loaded, so the close hook is registered exactly once for all
    // connections.
    WebSocketEventHandler.getInstance().addConnectionListener(new WebSocketConnectionListener() {
      @Override
      public void connectionOpened(@Nonnull String pollingID) {
        // registered lazily on first init event
      }

      @Override
      public void connectionClosed(@Nonnull String pollingID) {
        // remove returns the stored listener, so it is unregistered from the manager only once.
        // Connections that never sent an init with a source yield null here.
        CalendarChangeListener listener = listenersByPollingId.remove(pollingID);
        if (listener != null) {
          CalendarManager.getInstance().unregisterListener(listener);
        }
      }
    });
  }

  @Nonnull
  @Override
  public String getEventName() {
    // Name under which the client sends this request.
    return "calendar.init";
  }

  @Override
  public void handle(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, Object request)
      throws IOException {
    // The handler passes the deserialized Request; any other object type would fail here with a
    // ClassCastException.
    handleRequest(handler, connection, (Request)request);
  }

  /**
   * The range is computed before the source check, so a bad date or a null view throws from
   * computeRange even when the source is missing. When the source is missing, the request fails
   * before anything is registered or sent.
   */
  public void handleRequest(@Nonnull WebSocketEventHandler handler,
                            @Nonnull WebsocketConnection connection,
                            Request request) throws IOException {
    CalendarManager manager = CalendarManager.getInstance();

    Instant[] range = computeRange(request);
    Instant from = range[0];
    Instant to = range[1];

    List<CalendarMeta> calendars = manager.listCalendars();
    // Same filter as toClientMetas uses, a non-null computePermission, so the calendars whose
    // events are sent match the calendars in the sent list.
    List<GUID> initializedCalendarIds = toGuids(calendars);
    String source = request.source;
    if (source != null && !source.isEmpty()) {
      // The first init of a connection creates and registers the listener. Later inits on the same
      // connection reuse it and only refresh its calendar IDs and ranges.
      CalendarChangeListener listener = listenersByPollingId.computeIfAbsent(
          connection.getPollingID(),
          key -> {
            CalendarChangeListener created = new CalendarChangeListener(key);
            CalendarManager.getInstance().registerListener(created);
            return created;
          });
      // Replaces the whole set, so a calendar whose permission was lost since the last init stops
      // producing pushes.
      listener.setCalendarIds(initializedCalendarIds);
      // put per source means each source keeps only its latest range; a second grid with another
      // source adds a range instead.
      listener.addRequestedRange(source, from, to);

      // 1. Send calendar list
      connection.sendEvent("calendar.list", toClientMetas(calendars, connection));

      // 2. Send all events at once
      List<ClientCalendarEvent> events = new ArrayList<>();
      // Events are loaded only for permitted calendars, one manager call per calendar.
      for (GUID calendarId : initializedCalendarIds) {
        for (CalendarEvent event : manager.getEvents(calendarId, from, to)) {
          // The calendar ID doubles as the sourceId that the client event and its client ID carry.
          events.add(toClientEvent(event, calendarId.toString()));
        }
      }
      // Merges the per-calendar lists into one order by start time. Long.compare avoids the
      // overflow a subtraction could cause. List.sort is stable, so events with equal starts keep
      // their calendar order.
      events.sort((first, second) -> Long.compare(first.getStartTime(), second.getStartTime()));
      connection.sendEvent("calendar.events", new InitEventsPayload(source, events));
    } else {
      // A null or empty source is rejected with a localized message from the server message
      // bundle.
      throw new IOException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.init.missing.source"));
    }
  }

  @Nonnull
  private static Instant[] computeRange(@Nonnull Request request) {
    // Expects ISO yyyy-MM-dd; any other format throws DateTimeParseException, and a null date
    // throws as well.
    LocalDate anchor = LocalDate.parse(request.date, DateTimeFormatter.ISO_LOCAL_DATE);
    String view = request.view;

    // The week start comes from the request thread's client locale, for example Monday for many
    // European locales and Sunday for the US.
    DayOfWeek firstDow = WeekFields.of(ClientLocale.getThreadLocale()).getFirstDayOfWeek();
    ZoneId zone = ClientTimezone.getTimeZone().toZoneId();
    LocalDate rangeStart;
    // Each range is half-open: it starts at local midnight of rangeStart and ends at local
    // midnight of rangeEnd.
    LocalDate rangeEnd; // exclusive

    // Switching on a null view string throws NullPointerException. Unknown views fall through to
    // the month range.
    switch (view) {
      case "day":
        rangeStart = anchor;
        rangeEnd = anchor.plusDays(1);
        break;
      case "week":
        // Steps back to the week start. With Monday as first day and an anchor on a Wednesday, the
        // range starts two days earlier and ends seven days later.
        rangeStart = anchor.with(TemporalAdjusters.previousOrSame(firstDow));
        rangeEnd = rangeStart.plusWeeks(1);
        break;
      case "year":
        // Covers the whole calendar year of the anchor.
        rangeStart = anchor.withDayOfYear(1);
        rangeEnd = rangeStart.plusYears(1);
        break;
      case "month":
      default:
        // Fills a 6-week grid of 42 days that starts on the week start on or before the first of
        // the month. If a month begins on a Thursday with Monday first, the grid starts three days
        // before the 1st.
        rangeStart = anchor.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(firstDow));
        rangeEnd = rangeStart.plusWeeks(6);
        break;
    }

    // Local midnights are resolved in the client's zone, so a day containing a DST switch yields
    // 23 or 25 hours between the instants.
    return new Instant[] { rangeStart.atStartOfDay().atZone(zone).toInstant(),
        rangeEnd.atStartOfDay().atZone(zone).toInstant() };
  }

  /**
   * @return the IDs of the calendars that toClientMetas keeps, i.e. those with a permission of the current user
   */
  @Nonnull
  private static List<GUID> toGuids(@Nonnull List<CalendarMeta> calendars) {
    // computePermission runs once per calendar; a null result means the current user has no
    // permission and the ID is left out.
    return calendars.stream().filter(meta -> CalendarManager.getInstance().computePermission(meta) != null)
        .map(CalendarMeta::getId).toList();
  }

  /**
   * Converts a list of calendar metadata objects to client-facing representations.
   * <p>
   * Calendars of type {@link CalendarType#PRIVATE} get the locale-specific "Personal Calendar" label as name.
   * Calendars without a usable permission are dropped.
   *
   * @param calendars The calendar metadata objects to convert.
   * @param connection The connection of the requesting client.
   * @return A list of client-facing calendar metadata objects.
   */
  @Nonnull
  private static List<ClientCalendarMeta> toClientMetas(@Nonnull List<CalendarMeta> calendars,
                                                       @Nonnull WebsocketConnection connection) {
    List<ClientCalendarMeta> result = new ArrayList<>();
    CalendarSyncService syncService = CalendarManager.getInstance().getSyncService();
    for (CalendarMeta meta : calendars) {
      // The stored name is kept unless the calendar is PRIVATE. In that case the client-message
      // bundle supplies the localized label, so every user's own private calendar shows the same
      // name.
      String displayName = meta.getName();
      if (isPersonal(meta)) {
        displayName = CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.personal.name");
      }
      ClientCalendarMeta clientMeta = toClientMeta(meta, displayName, syncService);
      if (clientMeta != null) {
        result.add(clientMeta);
      }
    }
    return result;
  }

  /**
   * Builds the same list as toClientMetas, but needs no connection. pushCalendarList calls it from
   * inside the send supplier.
   */
  @Nonnull
  private static List<ClientCalendarMeta> toClientMetasWithoutConnection(@Nonnull List<CalendarMeta> calendars) {
    List<ClientCalendarMeta> result = new ArrayList<>();
    CalendarSyncService syncService = CalendarManager.getInstance().getSyncService();
    for (CalendarMeta meta : calendars) {
      String displayName = meta.getName();
      if (isPersonal(meta)) {
        displayName = CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.personal.name");
      }
      ClientCalendarMeta clientMeta = toClientMeta(meta, displayName, syncService);
      if (clientMeta != null) {
        result.add(clientMeta);
      }
    }
    return result;
  }

  /**
   * A calendar counts as personal if its type is {@link CalendarType#PRIVATE}.
   */
  private static boolean isPersonal(@Nonnull CalendarMeta meta) {
    return meta.getType() == CalendarType.PRIVATE;
  }

  /**
   * @return the client-facing calendar metadata, or {@code null} if the caller has no usable permission
   *         on this calendar, so that the caller drops the entry from the list.
   */
  @Nullable
  private static ClientCalendarMeta toClientMeta(@Nonnull CalendarMeta meta,
                                                 @Nonnull String displayName,
                                                 @Nonnull CalendarSyncService syncService) {
    String syncStatus = null;
    String lastSync = null;
    String lastError = null;

    // Sync status, last run and last error are filled only for EXTERNAL calendars and stay null
    // for all other types.
    if (meta.getType() == CalendarType.EXTERNAL) {
      CalendarSyncService.SyncState state = syncService.getState(meta.getId());
      syncStatus = state.getStatus().name();
      // lastRun is serialized with its toString form and stays null if the calendar has never
      // synced.
      lastSync = state.getLastRun() != null ? state.getLastRun().toString() : null;
      lastError = state.getLastError();
    }

    // A null permission makes the whole entry null, and both callers skip null entries.
    CalendarPermission computed = CalendarManager.getInstance().computePermission(meta);
    if (computed == null) {
      return null;
    }
    String permission = computed.name();
    String externalSourceName = null;
    // The provider lookup runs for every calendar, not only external ones; it may return null, and
    // the later defaults depend on that.
    CalendarProvider provider = ProviderRegistry.getInstance().getProvider(meta.getProviderType());
    if (meta.getExternalSource() != null) {
      // When an external source is set but no provider is registered for the type, the raw
      // provider type string is shown as the source name.
      externalSourceName = provider != null ? provider.getDisplayName() : meta.getProviderType();
    }
    // Without a provider, attachment editing is allowed and maxReminders is 0.
    boolean supportsAttachmentEditing = provider == null || provider.supportsAttachmentEditing();
    int maxReminders = provider == null ? 0 : provider.getMaxReminders();
    return new ClientCalendarMeta(meta.getId().toString(), displayName,
                                  meta.getColor(), meta.getRemoteName(), meta.getRemoteColor(),
                                  meta.isReadOnly(), meta.getType().name(), permission,
                                  syncStatus, lastSync, lastError,
                                  externalSourceName, meta.getProviderType(), meta.isReminderDefault(),
                                  supportsAttachmentEditing, maxReminders);
  }

  @Nonnull
  public static ClientCalendarEvent toClientEvent(@Nonnull CalendarEvent event,
                                                  @Nonnull String sourceId) {
    String eventId = event.getId().toString();
    GUID masterId = event.getMasterId();
    String masterIdStr = masterId != null ? masterId.toString() : null;
    // A recurring occurrence shares its master ID with its siblings, so its client ID adds the
    // start time, giving "occurrence:<calendar>:<master>:<start>". A plain event uses
    // "event:<calendar>:<id>". Two events keep distinct client IDs as long as their source, master
    // and start, or their own ID, differ.
    String clientId = masterIdStr != null
        ? "occurrence:" + sourceId + ":" + masterIdStr + ":" + event.getStartTime()
        : "event:" + sourceId + ":" + eventId;

    // The recurrence rule is converted by the shared mapper, and the same mapper is used for
    // pushed events.
    ClientEventRecurrence recurrence = EventRecurrenceMapper.toClientRecurrence(event.getRecurrence());
    List<ClientReminder> reminders = toClientReminders(event.getReminders());
    List<String> attachmentUris = toAttachmentUris(event.getAttachments());

    return new ClientCalendarEvent(eventId, clientId, masterIdStr, event.getUid(), event.getSummary(),
                                   event.getStartTime(), event.getEndTime(), event.isAllDay(),
                                   event.getLocation(), event.getDescription(), event.getUrl(),
                                   event.getOrganizerName(), event.getColor(),
                                   sourceId, event.getStatus() != null ? event.getStatus().name() : null,
                                   event.isImmutable(), event.isTransparent(),
                                   event.getPriority(), recurrence, event.getCategories(),
                                   event.getIconKey(), reminders, attachmentUris);
  }

  @Nullable
  private static List<ClientReminder> toClientReminders(@Nullable List<CalendarEvent.Reminder> reminders) {
    // No reminders map to null rather than an empty list, so the field is absent or null for the
    // client.
    if (reminders == null || reminders.isEmpty()) {
      return null;
    }
    List<ClientReminder> result = new ArrayList<>(reminders.size());
    for (CalendarEvent.Reminder reminder : reminders) {
      result.add(new ClientReminder(reminder.getType().name(), reminder.getBefore()));
    }
    return result;
  }

  @Nullable
  private static List<String> toAttachmentUris(@Nullable List<CalendarEvent.Attachment> attachments) {
    if (attachments == null || attachments.isEmpty()) {
      return null;
    }
    List<String> result = new ArrayList<>(attachments.size());
    for (CalendarEvent.Attachment attachment : attachments) {
      String uri = attachment.getUri();
      // Attachments without a URI are skipped. If none remain, null is returned instead of an
      // empty list.
      if (uri != null && !uri.isEmpty()) {
        result.add(uri);
      }
    }
    return result.isEmpty() ? null : result;
  }

  @JsonData
  public static final class EventUpdatedPayload {
    /**
     * Payload of "calendar.event.updated". The events list holds the expanded, permission-filtered
     * versions of the changed event and may be empty; it is sent even then.
     */
    public String calendarId;
    public String eventId;
    public List<ClientCalendarEvent> events;

    public EventUpdatedPayload() {
    }

    public EventUpdatedPayload(@Nonnull String calendarId,
                               @Nonnull String eventId,
                               @Nonnull List<ClientCalendarEvent> events) {
      this.calendarId = calendarId;
      this.eventId = eventId;
      this.events = events;
    }
  }

  @JsonData
  public static final class EventDeletedPayload {
    /**
     * Payload of "calendar.event.deleted", identified only by calendar and event ID.
     */
    public String calendarId;
    public String eventId;

    public EventDeletedPayload() {
    }

    public EventDeletedPayload(@Nonnull String calendarId,
                               @Nonnull String eventId) {
      this.calendarId = calendarId;
      this.eventId = eventId;
    }
  }

  /**
   * Per-connection state used by the manager's change callbacks. Each callback filters by the
   * visible calendar IDs and then queues a supplier for this polling ID.
   */
  private static final class CalendarChangeListener implements CalendarEventListener {

    private final String pollingId;
    /**
     * Guarded by synchronizing on the list itself, because callbacks and init requests can touch
     * it from different threads.
     */
    private final List<GUID> calendarIds = new ArrayList<>();
    /**
     * Source name mapped to the half-open range [fromMillis, toMillis) of that source's latest
     * init request.
     */
    private final Map<String, long[]> requestedRanges = new ConcurrentHashMap<>();
    @Nonnull
    private List<long[]> mergedRanges = List.of();

    CalendarChangeListener(@Nonnull String pollingId) {
      this.pollingId = pollingId;
    }

    void setCalendarIds(@Nonnull List<GUID> calendarIds) {
      synchronized (this.calendarIds) {
        this.calendarIds.clear();
        this.calendarIds.addAll(calendarIds);
      }
    }

    /**
     * Worked example of the merge: ranges [0,10], [5,20] and [30,40] sort by start. 5 <= 10 joins
     * the first two into [0,20]; 30 > 20 keeps the third, giving [[0,20],[30,40]]. Ranges that
     * only touch, where the next start equals the current end, are joined too.
     */
    void addRequestedRange(@Nonnull String source, @Nonnull Instant from, @Nonnull Instant to) {
      synchronized (requestedRanges) {
        requestedRanges.put(source, new long[] { from.toEpochMilli(), to.toEpochMilli() });
        Collection<long[]> allRanges = requestedRanges.values();
        // A single range needs no merging and is copied into an immutable list.
        if (allRanges.size() <= 1) {
          mergedRanges = List.copyOf(allRanges);
          return;
        }
        // Merge overlapping ranges
        List<long[]> sorted = new ArrayList<>(allRanges);
        sorted.sort(Comparator.comparingLong(r -> r[0]));
        long[] current = sorted.get(0);
        for (int i = 1; i < sorted.size(); i++) {
          long[] next = sorted.get(i);
          if (next[0] <= current[1]) {
            current = new long[] { current[0], Math.max(current[1], next[1]) };
            // The merged range replaces the previous element, and the absorbed one is removed. i--
            // makes the loop look again at the element that moved into index i.
            sorted.set(i - 1, current);
            sorted.remove(i);
            i--;
          } else {
            current = next;
          }
        }
        mergedRanges = sorted;
      }
    }

    /**
     * Any created calendar triggers a full list push, because it may not be in calendarIds yet and
     * the push rebuilds that set.
     */
    @Override
    public void onCalendarCreated(@Nonnull CalendarMeta meta) {
      pushCalendarList();
    }

    @Override
    public void onCalendarUpdated(@Nonnull CalendarMeta meta) {
      pushCalendarList();
    }

    /**
     * Deletions of calendars this connection cannot see are ignored; otherwise the rebuilt list
     * drops the deleted calendar.
     */
    @Override
    public void onCalendarDeleted(@Nonnull GUID calendarId) {
      synchronized (calendarIds) {
        if (!calendarIds.contains(calendarId)) {
          return;
        }
      }
      pushCalendarList();
    }

    @Override
    public void onCalendarEventsCleared(@Nonnull GUID calendarId) {
      // Sent for any calendar ID, without the calendarIds filter. The payload is only the calendar
      // ID string.
      WebSocketEventHandler.getInstance().sendEvent(pollingId,
          () -> new WebSocketEventData("calendar.cleared",
              calendarId.toString()));
    }

    @Override
    public void onEventCreated(@Nonnull GUID calendarId,
                               @Nonnull CalendarEvent event,
                               @Nullable Supplier<Boolean> permissionCheck) {
      sendEventCreated(calendarId, event, "calendar.event.created", permissionCheck);
    }

    @Override
    public void onEventUpdated(@Nonnull GUID calendarId,
                               @Nonnull CalendarEvent event,
                               @Nullable Supplier<Boolean> permissionCheck) {
      sendEventUpdated(calendarId, event, permissionCheck);
    }

    @Override
    public void onEventDeleted(@Nonnull GUID calendarId,
                               @Nonnull CalendarEvent event,
                               @Nullable Supplier<Boolean> permissionCheck) {
      sendEventDeleted(calendarId, event, permissionCheck);
    }

    @Override
    public void onSyncStatusChanged(@Nonnull GUID calendarId,
                                    @Nonnull JobState status,
                                    @Nullable Instant lastSync,
                                    @Nullable String lastError) {
      // Status changes are forwarded only for calendars in the visible set.
      synchronized (calendarIds) {
        if (!calendarIds.contains(calendarId)) {
          return;
        }
      }
      WebSocketEventHandler.getInstance().sendEvent(pollingId,
          () -> new WebSocketEventData("calendar.sync.status",
              new SyncStatusPayload(calendarId.toString(), status.name(),
                  lastSync != null ? lastSync.toString() : null, lastError)));
    }

    /**
     * The list and the visible IDs are rebuilt inside the supplier, so event filtering afterwards
     * matches exactly the list this client was sent.
     */
    private void pushCalendarList() {
      WebSocketEventHandler.getInstance().sendEvent(pollingId,
          () -> {
            @Nonnull List<CalendarMeta> calendars = CalendarManager.getInstance().listCalendars();
            synchronized (calendarIds) {
              calendarIds.clear();
              calendarIds.addAll(toGuids(calendars));
            }
            return new WebSocketEventData("calendar.list", toClientMetasWithoutConnection(calendars));
          });
    }

    private void sendEventCreated(@Nonnull GUID calendarId,
                                  @Nonnull CalendarEvent event,
                                  @Nonnull String eventName,
                                  @Nullable Supplier<Boolean> permissionCheck) {
      synchronized (calendarIds) {
        if (!calendarIds.contains(calendarId)) {
          return;
        }
      }
      // Expand recurring masters to their occurrences within the tracked ranges.
      @Nonnull List<CalendarEvent> expanded = new ArrayList<>();
      // Recurring masters are expanded into occurrences within the merged ranges right away on the
      // callback thread; conversion and the permission check happen later in the supplier.
      CalendarProvider.appendEvents(expanded, event, mergedRanges, 1000);
      WebSocketEventHandler.getInstance().sendEvent(pollingId,
          () -> {
            List<ClientCalendarEvent> clientEvents = toClientEvents(expanded, calendarId, permissionCheck);
            // The supplier returns null instead of an empty created event when no occurrence is in
            // range or the permission check fails.
            if (clientEvents.isEmpty()) {
              return null;
            }
            return new WebSocketEventData(eventName, clientEvents);
          });
    }

    private void sendEventUpdated(@Nonnull GUID calendarId,
                                  @Nonnull CalendarEvent event,
                                  @Nullable Supplier<Boolean> permissionCheck) {
      synchronized (calendarIds) {
        if (!calendarIds.contains(calendarId)) {
          return;
        }
      }
      // See sendEventCreated — expand recurring masters to their occurrences.
      @Nonnull List<CalendarEvent> expanded = new ArrayList<>();
      CalendarProvider.appendEvents(expanded, event, mergedRanges, 1000);
      WebSocketEventHandler.getInstance().sendEvent(pollingId,
          () -> {
            // Unlike the create path, the update is sent even with an empty list, together with
            // the event ID.
            @Nonnull List<ClientCalendarEvent> clientEvents = toClientEvents(expanded, calendarId, permissionCheck);
            @Nonnull EventUpdatedPayload payload = new EventUpdatedPayload(calendarId.toString(),
                                                                           event.getId().toString(),
                                                                           clientEvents);
            return new WebSocketEventData("calendar.event.updated", payload);
          });
    }

    private void sendEventDeleted(@Nonnull GUID calendarId,
                                  @Nonnull CalendarEvent event,
                                  @Nullable Supplier<Boolean> permissionCheck) {
      synchronized (calendarIds) {
        if (!calendarIds.contains(calendarId)) {
          return;
        }
      }
      WebSocketEventHandler.getInstance().sendEvent(pollingId,
          () -> {
            // The permission check is evaluated in the supplier; a null check allows the delete
            // message.
            if (permissionCheck != null && !permissionCheck.get()) {
              return null;
            }
            EventDeletedPayload payload = new EventDeletedPayload(calendarId.toString(), event.getId().toString());
            return new WebSocketEventData("calendar.event.deleted", payload);
          });
    }

    /**
     * Maps server-side events to client-facing representations, applying the given permission filter.
     */
    @Nonnull
    private static List<ClientCalendarEvent> toClientEvents(@Nonnull List<CalendarEvent> events,
                                                            @Nonnull GUID calendarId,
                                                            @Nullable Supplier<Boolean> permissionCheck) {
      @Nonnull List<ClientCalendarEvent> clientEvents = new ArrayList<>();
      for (CalendarEvent expanded : events) {
        // The check is called once per expanded event; a null check keeps every event.
        if (permissionCheck == null || permissionCheck.get()) {
          clientEvents.add(InitCalendarEvent.toClientEvent(expanded, calendarId.toString()));
        }
      }
      return clientEvents;
    }
  }

  /**
   * Payload of the "calendar.events" event, tagged with the {@code source} of the request.
   */
  @JsonData
  public static final class InitEventsPayload {

    /**
     * Echoes the request's source so the response can be tied to the grid that asked.
     */
    public String source;
    public List<ClientCalendarEvent> events;

    public InitEventsPayload() {
    }

    public InitEventsPayload(@Nonnull String source, @Nonnull List<ClientCalendarEvent> events) {
      this.source = source;
      this.events = events;
    }
  }

  @JsonData
  public static final class SyncStatusPayload {

    /**
     * Holds the calendar ID the status belongs to.
     */
    public String sourceId;
    public String status;
    public String lastSync;
    public String lastError;

    public SyncStatusPayload() {
    }

    public SyncStatusPayload(@Nonnull String sourceId, @Nonnull String status,
                             @Nullable String lastSync, @Nullable String lastError) {
      this.sourceId = sourceId;
      this.status = status;
      this.lastSync = lastSync;
      this.lastError = lastError;
    }
  }

  /**
   * Request payload with the anchor date, the view and a {@code source} that names the requesting grid.
   * The requested range is tracked per source for later pushes of changed events.
   */
  @JsonData
  public static final class Request {
    /**
     * Defaults to today's date in the server's default time zone, which may differ from the client
     * time zone used in computeRange.
     */
    public String date  = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
    /**
     * Without a view, the 6-week month range is used.
     */
    public String view = "month";
    /**
     * Has no default; a request whose source stays null or empty is rejected by handleRequest.
     */
    public String source;

    public Request() {
    }

    /**
     * Leaves source null, so a request built this way needs source set before handleRequest will
     * accept it.
     */
    public Request(@Nonnull String date, @Nonnull String view) {
      this.date = date;
      this.view = view;
    }
  }
}
