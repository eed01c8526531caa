package com.inet.calendar;

import biweekly.util.Recurrence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.MemoryStoreMap;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarPermission;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.model.EventRecurrence;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.JobState;
import com.inet.calendar.model.ShareEntry;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.EventIndex;
import com.inet.calendar.provider.EventRecurrenceMapper;
import com.inet.calendar.provider.ICalConverter;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.provider.RecurrenceUtil;
import com.inet.calendar.provider.caldav.CalDavSyncProvider;
import com.inet.calendar.provider.google.GoogleCalendarSync;
import com.inet.calendar.provider.ics.IcsCalendarSync;
import com.inet.calendar.provider.internal.InternalCalendarProvider;
import com.inet.calendar.provider.outlook.OutlookSyncProvider;
import com.inet.calendar.reminder.CalendarReminderService;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.sync.CalendarSyncService;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton that manages calendars and their events. It holds, per logged-in user, a cached view
 * of the calendars the user can access (direct or group shares) and broadcasts changes to the
 * other cluster nodes via {@link CalendarNodeEvent}.
 */
@InternalApi
public final class CalendarManager {

    private static final @Nonnull CalendarManager INSTANCE = new CalendarManager();

    /** Identifies this node so the handler can skip its own broadcasts (the event is already applied locally). */
    private static final @Nonnull String NODE_ID = GUID.generateNew().toString();

    /**
     * The shared {@link InternalCalendarProvider} instance.
     */
    public static final @Nonnull InternalCalendarProvider internalProvider = new InternalCalendarProvider();

    private final @Nonnull CalendarSyncService syncService = new CalendarSyncService();

    /**
     * One effective-calendar view per user, keyed by {@link UserManager#getCurrentUserAccountID()}.
     * Cleared whenever calendars change.
     */
    private final MemoryStoreMap<GUID, CalendarCache> calendarCache = new MemoryStoreMap<>(3600, true);

    /**
     * Listeners are called in registration order by every notify method.
     */
    private final List<CalendarEventListener> listeners = new ArrayList<>();

    /** Binary codec for {@link CalendarNodeEvent#eventData()}. */
    private final Bon binaryCodec = new Bon();

    public static @Nonnull CalendarManager getInstance() {
        return INSTANCE;
    }

    private CalendarManager() {
        // the view is built lazily per user in loadCache()
    }

    /** Builds (or reuses) the effective calendar view for the current user. Returns an empty view when nobody is logged in.
     *  Synchronized, so parallel first requests of a user build the view, and create the personal calendar, once. */
    private synchronized @Nonnull CalendarCache loadCache() {
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        // With no logged-in user the empty view is returned and not cached.
        if (userID == null) {
            return new CalendarCache(Map.of(), Map.of());
        }
        CalendarCache cache = calendarCache.get(userID);
        if (cache == null) {
            Map<GUID, CalendarMeta> byId = new HashMap<>();
            Map<String, String> searchMetadata = new HashMap<>();
            Consumer<CalendarMeta> track = cal -> {
                byId.put(cal.getId(), cal);
                String name = cal.getName();
                if (name.isEmpty()) {
                    name = cal.getRemoteName();
                }
                searchMetadata.put(cal.getId().toString(), name);
            };
            // whether the user already has a private calendar shared directly with them
            boolean hasPrivateSelf = false;
            CalendarStorage storage = CalendarStorage.INSTANCE;
            for (GUID calendarID : storage.getCalendarIds()) {
                try {
                    CalendarMeta meta = storage.getCalendarMeta(calendarID);
                    if (meta == null || !isSharedWithUser(meta, userID)) {
                        continue;
                    }
                    if (meta.getType() == CalendarType.PRIVATE && isDirectlyShared(meta, userID)) {
                        hasPrivateSelf = true;
                    }
                    track.accept(meta);
                } catch (CalendarException e) {
                    CalendarServerPlugin.LOG.error(e);
                }
            }
            if (!hasPrivateSelf) {
                track.accept(createPersonalCalendar(userID));
            }
            // Provider calendars are added after the stored ones. Because byId is a HashMap, a
            // contributed calendar with the same id replaces the stored entry.
            for (CalendarProvider provider : ProviderRegistry.getInstance().getProviders()) {
                for (CalendarMeta meta : provider.getContributedCalendars(userID)) {
                    track.accept(meta);
                }
            }
            cache = new CalendarCache(byId, searchMetadata);
            // The view stays cached per user until calendarCache is cleared. Every calendar change
            // on this node, and every calendar broadcast received from another node, clears the
            // views of all users.
            calendarCache.put(userID, cache);
        }
        return cache;
    }

    /** @return effective calendar list for current user in this node, sorted by display name. */
    public @Nonnull List<CalendarMeta> listCalendars() {
        CalendarCache cache = loadCache();
        List<CalendarMeta> calendars = new ArrayList<>(cache.calendarsById.values());
        calendars.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(displayName(a), displayName(b)));
        return calendars;
    }

    /** @return searchable calendar list for current user in this node. */
    public @Nonnull Map<String, String> getCalendarSearchMetaData() {
        return loadCache().searchMetadata;
    }

    /** @return one calendar view of current user in this node. */
    public @Nullable CalendarMeta getCalendar(@Nonnull GUID calendarId) {
        return loadCache().calendarsById.get(calendarId);
    }

    /** Creates a calendar in the storage and broadcasts it to all nodes. */
    public @Nonnull GUID createCalendar(@Nonnull CalendarMeta meta) {
        try {
            // The caller's id is kept when given, so a calendar can be created under a known id.
            GUID id = meta.getId() != null ? meta.getId() : GUID.generateNew();
            CalendarStorage.CalendarStoreData data = new CalendarStorage.CalendarStoreData(
                    id, meta.getName(), meta.getColor(),
                    meta.getRemoteName(), meta.getRemoteColor(),
                    meta.isReadOnly(), meta.getType(),
                    meta.getShares() != null ? new ArrayList<>(meta.getShares()) : new ArrayList<>(),
                    meta.getExternalSource(), meta.isReminderDefault());
            CalendarStorage.INSTANCE.saveCalendarData(id, data);
            // The views are cleared before the broadcast, so listeners on this node that call back
            // into the manager see the new calendar.
            calendarCache.clear();
            CalendarMeta created = CalendarStorage.INSTANCE.getCalendarMeta(id);
            // Logging and broadcasting need the re-read record. If that read yields nothing, the
            // id is still returned, without a log entry or broadcast.
            if (created != null) {
                com.inet.calendar.eventlog.CalendarEventType.logCreated(created, null, null);
                broadcastCalendarCreated(created);
            }
            return id;
        } catch (CalendarException | IOException | JsonException e) {
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.create.calendar.failed", meta.getName()), e);
        }
    }

    /** Updates a calendar in the storage and broadcasts it to all nodes. The calendar is stored
     * under the id of the given changes. */
    public void updateCalendar(@Nonnull GUID calendarId, @Nonnull CalendarMeta changes) {
        try {
            CalendarMeta old = CalendarStorage.INSTANCE.getCalendarMeta(calendarId);
            CalendarStorage.CalendarStoreData data = new CalendarStorage.CalendarStoreData(
                    changes.getId(), changes.getName(), changes.getColor(),
                    changes.getRemoteName(), changes.getRemoteColor(),
                    changes.isReadOnly(), changes.getType(), changes.getShares(),
                    changes.getExternalSource(), changes.isReminderDefault());
            CalendarStorage.INSTANCE.saveCalendarData(changes.getId(), data);
            calendarCache.clear();
            if (old != null) {
                com.inet.calendar.eventlog.CalendarEventType.logChanged(old, changes);
            }
            broadcastCalendarUpdated(changes);
        } catch (CalendarException | IOException | JsonException e) {
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.update.calendar.failed", changes.getName()), e);
        }
    }

    /** Deletes a calendar from the storage and broadcasts it to all nodes. */
    public void deleteCalendar(@Nonnull GUID calendarId) {
        CalendarMeta cached = getCalendar(calendarId);
        // fall back to the stored record for the event log when the calendar is not in the current user's view
        CalendarMeta meta = cached != null ? cached : loadCalendarMeta(calendarId);
        if (cached != null && cached.getType() == CalendarType.PRIVATE) {
            GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
            // the current user's own private calendar that is not shared with anybody else cannot be deleted
            if (currentUserId != null && isDirectlyShared(cached, currentUserId) && (cached.getShares() == null
                    || cached.getShares().stream().noneMatch(
                            share -> share.getGroupId() != null || (share.getUserId() != null && !share.getUserId().equals(currentUserId))))) {
                throw new UnsupportedOperationException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.personal.calendar.delete"));
            }
        }
        // Only a calendar in the current user's view goes through removeCalendar, which also
        // resets sync, closes the provider connection and drops reminder state. Any other id is
        // deleted from storage alone.
        if (cached != null) {
            removeCalendar(cached);
        } else {
            CalendarStorage.INSTANCE.deleteCalendar(calendarId);
        }
        calendarCache.clear();
        if (meta != null) {
            com.inet.calendar.eventlog.CalendarEventType.logDeleted(meta, null, null);
        }
        // The delete is broadcast even when no record was found.
        broadcastCalendarDeleted(calendarId);
    }

    /**
     * Removes the calendar and anything keyed by it: sync schedule and provider connection for
     * external calendars, reminder state and the stored data. Shared by {@link #deleteCalendar}
     * and {@link #handleUserDeleted}.
     */
    private void removeCalendar(@Nonnull CalendarMeta calendar) {
        GUID id = calendar.getId();
        if (calendar.getType() == CalendarType.EXTERNAL) {
            syncService.resetSync(id);
            CalendarProvider provider =
                    ProviderRegistry.getInstance().getProvider(calendar.getProviderType());
            if (provider != null) {
                provider.close(id);
            }
        }
        CalendarReminderService.getInstance().onCalendarDeleted(id);
        CalendarStorage.INSTANCE.deleteCalendar(id);
    }

    /**
     * A user is gone: strip them from every calendar's {@code shares}. Calendars left without an
     * {@code ADMIN} share are deleted rather than orphaned.
     *
     * <p>Operates on the stored share lists {@link CalendarMeta#getShares()}, not on the per-user
     * view {@link #listCalendars()}.
     */
    public void handleUserDeleted(@Nonnull GUID userId) {
        boolean changed = false;
        CalendarStorage calendarStorage = CalendarStorage.INSTANCE;
        // Only direct user shares are stripped; group shares stay as they are. Example: shares [U
        // ADMIN, V READ] minus U leave [V READ], which has no ADMIN, so the calendar is deleted.
        // Shares [U READ, V ADMIN] become [V ADMIN] and are saved.
        for (GUID calendarId : calendarStorage.getCalendarIds()) {
            try {
                CalendarMeta calendar = calendarStorage.getCalendarMeta(calendarId);
                if (calendar == null || calendar.getShares().stream().noneMatch(share -> userId.equals(share.getUserId()))) {
                    continue;
                }
                List<ShareEntry> shares =
                        calendar.getShares().stream().filter(share -> !userId.equals(share.getUserId())).toList();
                CalendarMeta updated = new CalendarMeta(
                        calendar.getId(), calendar.getName(), calendar.getColor(),
                        calendar.getRemoteName(), calendar.getRemoteColor(),
                        calendar.isReadOnly(), calendar.getType(), shares,
                        calendar.getExternalSource(), calendar.isReminderDefault());
                // The change is logged before the decision, so a deleted calendar gets both a
                // change entry and a delete entry.
                com.inet.calendar.eventlog.CalendarEventType.logChanged(calendar, updated);
                if (shares.stream().noneMatch(share -> share.getPermission() == CalendarPermission.ADMIN)) {
                    // the last administrator is gone, delete the calendar
                    removeCalendar(calendar);
                    com.inet.calendar.eventlog.CalendarEventType.logDeleted(calendar, "userDeleted", userId);
                    broadcastCalendarDeleted(calendarId);
                } else {
                    calendarStorage.saveCalendarData(calendarId,
                            new CalendarStorage.CalendarStoreData(
                                    calendar.getId(), calendar.getName(), calendar.getColor(),
                                    calendar.getRemoteName(), calendar.getRemoteColor(),
                                    calendar.isReadOnly(), calendar.getType(), shares,
                                    calendar.getExternalSource(), calendar.isReminderDefault()));
                    broadcastCalendarUpdated(updated);
                }
                changed = true;
            } catch (CalendarException | IOException | JsonException e) {
                CalendarServerPlugin.LOG.error(e);
            }
        }
        // The views are cleared once at the end rather than once per calendar. They are left
        // untouched when no calendar named the user.
        if (changed) {
            calendarCache.clear();
        }
    }

    /** @return all events of a calendar within the given time range. */
    public @Nonnull List<CalendarEvent> getEvents(@Nonnull GUID calendarId, @Nonnull Instant from, @Nonnull Instant to) {
        try {
            return providerFor(calendarId).getEvents(calendarId, from, to).getEvents();
        } catch (Exception e) {
            CalendarServerPlugin.LOG.error(e);
            return List.of();
        }
    }

    /** @return the event with the given id, or {@code null} if it does not exist in the calendar. */
    public @Nullable CalendarEvent getEventById(@Nonnull GUID calendarId, @Nonnull GUID eventId) {
        try {
            // This reads straight from storage, without the per-user view or the provider, so it
            // also finds events of calendars the user cannot see.
            return CalendarStorage.INSTANCE.loadEvent(calendarId, eventId);
        } catch (IOException | JsonException e) {
            CalendarServerPlugin.LOG.error(e);
            return null;
        }
    }

    /**
     * Validates and creates an event in the given calendar. Fails if the calendar is read-only.
     *
     * @return the id of the event
     */
    public @Nonnull GUID createEvent(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
        // The read-only check comes before validation. A calendar outside the view is not
        // read-only here, but providerFor then rejects it as not found.
        if (isReadOnly(calendarId)) {
            CalendarMeta cal = getCalendar(calendarId);
            String name = cal != null ? cal.getName() : "";
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.create.event.readonly", name));
        }
        validateEvent(event);
        try {
            providerFor(calendarId).createEvent(calendarId, event);
            // This returns the id carried by the given event.
            return event.getId();
        } catch (CalendarException e) {
            String eventTitle = event.getSummary() != null ? event.getSummary() : "";
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.create.event.failed", eventTitle), e);
        }
    }

    /**
     * Updates an existing event. When source and target calendar are the same, the event is
     * edited in place; otherwise it is <em>moved</em>: created in the target calendar (together
     * with the overrides of a series) and then deleted from the source. If a step after the
     * creation fails, the copy in the target calendar is deleted again.
     */
    public void updateEvent(@Nonnull GUID sourceCalendarId, @Nonnull GUID targetCalendarId,
            @Nonnull CalendarEvent changes) {
        // A move runs in three steps: the master and its merged overrides are created in the
        // target, then the event is deleted from the source. Each step goes through createEvent or
        // deleteEvent, so the read-only and validation checks run again for every event.
        GUID eventId = changes.getId();
        if (eventId == null) {
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.event.id.missing"));
        }
        validateEvent(changes);
        if (sourceCalendarId.equals(targetCalendarId)) {
            if (isReadOnly(targetCalendarId)) {
                CalendarMeta cal = getCalendar(targetCalendarId);
                String name = cal != null ? cal.getName() : "";
                throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.update.event.readonly", name));
            }
            try {
                providerFor(targetCalendarId).updateEvent(targetCalendarId, eventId, changes);
            } catch (CalendarException e) {
                String eventTitle = changes.getSummary() != null ? changes.getSummary() : "";
                throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.update.event.failed", eventTitle), e);
            }
            return;
        }
        if (isReadOnly(sourceCalendarId)) {
            CalendarMeta cal = getCalendar(sourceCalendarId);
            String name = cal != null ? cal.getName() : "";
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.move.event.source.readonly", name));
        }
        if (isReadOnly(targetCalendarId)) {
            CalendarMeta cal = getCalendar(targetCalendarId);
            String name = cal != null ? cal.getName() : "";
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.move.event.target.readonly", name));
        }
        // the overrides of a series master move together with it
        List<CalendarEvent> overrides =
                changes.getRecurrenceId() == null && changes.getRecurrence() != null
                        ? loadOverrides(sourceCalendarId, changes.getUid()) : List.of();
        List<CalendarEvent> upserts = new ArrayList<>();
        // a single moved occurrence is detached from its series
        upserts.add(changes.getRecurrenceId() != null ? RecurrenceUtil.detachFromSeries(changes) : changes);
        upserts.addAll(overrides);
        List<CalendarEvent> merged = RecurrenceUtil.mergeRecurrences(upserts);
        // The first entry of the merged list is created as the new master, and the rest are
        // re-created as overrides of it.
        CalendarEvent newMaster = merged.get(0);
        // This create is outside the try, so if it fails nothing has been written to the target
        // and no rollback is attempted.
        createEvent(targetCalendarId, newMaster);
        try {
            if (!overrides.isEmpty()) {
                // The master is read back from the target so the overrides get the uid it was
                // stored with there. If it cannot be read, the uid of the given changes is used.
                CalendarEvent fetched = getEventById(targetCalendarId, eventId);
                String targetUid = fetched != null ? fetched.getUid() : changes.getUid();
                for (CalendarEvent survivor : merged.subList(1, merged.size())) {
                    createEvent(targetCalendarId, survivor.toBuilder().uid(targetUid).build());
                }
            }
            deleteEvent(sourceCalendarId, eventId);
        } catch (RuntimeException e) {
            // The rollback deletes only the target entry with the original event id. A rollback
            // failure is logged, and the move failure is thrown in its place.
            try {
                deleteEvent(targetCalendarId, eventId);
            } catch (RuntimeException undoFailed) {
                CalendarServerPlugin.LOG.error("Move rollback failed for event " + eventId, undoFailed);
            }
            String eventTitle = changes.getSummary() != null ? changes.getSummary() : "";
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.move.event.failed", eventTitle), e);
        }
    }

    /**
     * Rejects invalid event input with a {@link com.inet.http.ClientMessageException} (shown to
     * the user): an empty/blank {@code summary}, an {@code endTime} at or before
     * {@code startTime}, unsafe URLs or attachment URIs, and invalid recurrence input — a
     * malformed RRULE, null RDATE/EXDATE values, a repeat end before the start, an invalid repeat
     * interval, count or monthly day values.
     */
    public void validateEvent(@Nonnull CalendarEvent event) {
        String summary = event.getSummary();
        if (summary == null || summary.trim().isEmpty()) {
            throw clientError("calendar.event.error.notitle");
        }
        // Equal start and end are rejected too, so zero-length events are invalid. For example,
        // start 1000 and end 1000 fail.
        if (event.getEndTime() <= event.getStartTime()) {
            throw clientError("calendar.event.error.endbeforestart");
        }
        String url = event.getUrl();
        if (url != null && !url.isBlank()) {
            requireSafeUrl(url, "calendar.event.error.urlinvalid");
        }
        List<CalendarEvent.Attachment> attachments = event.getAttachments();
        if (attachments != null) {
            for (CalendarEvent.Attachment attachment : attachments) {
                if (attachment == null || attachment.getUri() == null || attachment.getUri().isBlank()) {
                    throw clientError("calendar.event.error.attachmenturlinvalid");
                }
                requireSafeUrl(attachment.getUri(), "calendar.event.error.attachmenturlinvalid");
            }
        }
        EventRecurrence recurrence = event.getRecurrence();
        if (recurrence == null) {
            return;
        }
        // The rule is trimmed, so a whitespace-only rule counts as no rule and needs at least one
        // RDATE.
        String rrule = recurrence.getRrule().trim();
        // a null date value in EXDATE/RDATE cannot map to an occurrence
        if (recurrence.getExdate().stream().anyMatch(Objects::isNull)
                || recurrence.getRdate().stream().anyMatch(Objects::isNull)
                || (rrule.isEmpty() && recurrence.getRdate().isEmpty())) {
            // with no rule and no additional dates there is no recurring series
            throw clientError("calendar.event.error.recurrenceinvalid");
        }
        // Until and start are compared as calendar dates in the event's time zone, or the client's
        // zone if the event has none. An until at 08:00 on the day of a 10:00 start is therefore accepted.
        Long until = recurrence.getUntil();
        if (until != null) {
            try {
                ZoneId zone = event.getTimezone() != null ? ZoneId.of(event.getTimezone()) : ClientTimezone.getTimeZone().toZoneId();
                if (Instant.ofEpochMilli(until).atZone(zone).toLocalDate()
                        .isBefore(Instant.ofEpochMilli(event.getStartTime()).atZone(zone).toLocalDate())) {
                    throw clientError("calendar.event.error.repeatendbeforestart");
                }
            } catch (ClientMessageException e) {
                throw e;
            } catch (RuntimeException malformed) {
                throw clientError("calendar.event.error.recurrenceinvalid", malformed);
            }
        }
        if (rrule.isEmpty()) {
            // additional dates only; without a repeat rule there is nothing further to check
            return;
        }
        try {
            Recurrence rule = ICalConverter.parseRecurrenceRule(rrule).getValue();
            if (rule.getFrequency() == null) {
                throw clientError("calendar.event.error.recurrenceinvalid");
            }
            Integer interval = rule.getInterval();
            if (interval != null && interval <= 0) {
                throw clientError("calendar.event.error.repeatinterval");
            }
            // the interval must not exceed the maximum supported for the frequency
            if (interval != null
                    && interval > EventRecurrenceMapper.maxIntervalFor(rule.getFrequency())) {
                throw clientError("calendar.event.error.repeatintervalmax");
            }
            Integer count = rule.getCount();
            if (count != null && count <= 0) {
                throw clientError("calendar.event.error.repeatcount");
            }
            // month days range from -31 to 31, there is no day 0
            List<Integer> byMonthDay = rule.getByMonthDay();
            // For example, -31, 1 and 31 pass, while 0, 32 and -32 are rejected. A null entry is
            // rejected as well.
            if (byMonthDay != null && byMonthDay.stream().anyMatch(day -> day == null || day == 0 || day >= 32 || day <= -32)) {
                throw clientError("calendar.event.error.repeatmonthday");
            }
        } catch (ClientMessageException e) {
            throw e;
        } catch (RuntimeException malformed) {
            // thrown for malformed RRULE input
            throw clientError("calendar.event.error.recurrenceinvalid", malformed);
        }
    }

    /**
     * Drops unsafe URLs (e.g. {@code javascript:}/{@code data:}) from an event fetched from an
     * external calendar source. Unlike {@link #validateEvent}, which rejects a user-authored event
     * with such a URL, it <em>cleans</em> the event: the URL is removed and unsafe attachments are
     * dropped. Returns the event unchanged when nothing is unsafe.
     */
    public @Nonnull CalendarEvent sanitizeExternalEvent(@Nonnull CalendarEvent event) {
        // The builder is created only on the first unsafe value, so an event without problems is
        // returned as the same instance.
        CalendarEvent.Builder builder = null;
        String url = event.getUrl();
        if (url != null && !url.isBlank() && !isSafeUrl(url, false)) {
            CalendarServerPlugin.LOG.debug("Remove unsafe URL of external event " + event.getUid() + ": " + url);
            builder = event.toBuilder().url(null);
        }
        List<CalendarEvent.Attachment> attachments = event.getAttachments();
        // An event URL without a scheme is removed, while an attachment URI without a scheme is
        // kept. A null attachment entry counts as unsafe.
        if (attachments != null && attachments.stream().anyMatch(a -> a == null || !isSafeUrl(a.getUri(), true))) {
            // relative attachment paths are kept
            List<CalendarEvent.Attachment> safe = new ArrayList<>();
            for (CalendarEvent.Attachment attachment : attachments) {
                if (attachment != null && isSafeUrl(attachment.getUri(), true)) {
                    safe.add(attachment);
                } else {
                    CalendarServerPlugin.LOG.debug("Remove unsafe attachment of external event " + event.getUid() + ": "
                            + (attachment != null ? attachment.getUri() : null));
                }
            }
            builder = (builder != null ? builder : event.toBuilder())
                    .attachments(safe.isEmpty() ? null : safe);
        }
        return builder != null ? builder.build() : event;
    }

    /**
     * Whether an externally supplied URL is safe to use. Scheme-less values (relative paths) only
     * count as safe when {@code allowRelative} is set. {@code javascript:} and {@code data:} URLs,
     * blank and unparsable values are unsafe.
     */
    private static boolean isSafeUrl(@Nullable String url, boolean allowRelative) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            String scheme = URI.create(url).getScheme();
            if (scheme == null) {
                return allowRelative;
            }
            // The scheme check ignores case, so "JavaScript:" is rejected like "javascript:".
            return !"javascript".equalsIgnoreCase(scheme) && !"data".equalsIgnoreCase(scheme);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Check for user-authored URLs: the value must be an absolute URI and must not use the
     * {@code javascript:} or {@code data:} scheme; otherwise a client error with the given key is thrown.
     */
    private static void requireSafeUrl(@Nonnull String url, @Nonnull String key) {
        try {
            URI parsed = URI.create(url);
            String scheme = parsed.getScheme();
            // Unlike isSafeUrl, a user-authored value must be absolute, so relative paths are
            // rejected here.
            if (!parsed.isAbsolute() || scheme == null
                    || "javascript".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)) {
                throw clientError(key);
            }
        } catch (ClientMessageException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw clientError(key, e);
        }
    }

    private static @Nonnull ClientMessageException clientError(@Nonnull String key) {
        return new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg(key));
    }

    private static @Nonnull ClientMessageException clientError(@Nonnull String key, @Nonnull RuntimeException cause) {
        return new ClientMessageException(CalendarServerPlugin.CLIENT_MSG.getMsg(key), cause);
    }

    /** Deletes an event. Fails if the calendar is read-only. */
    public void deleteEvent(@Nonnull GUID calendarId, @Nonnull GUID eventId) {
        if (isReadOnly(calendarId)) {
            CalendarMeta cal = getCalendar(calendarId);
            String name = cal != null ? cal.getName() : "";
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.delete.event.readonly", name));
        }
        try {
            providerFor(calendarId).deleteEvent(calendarId, eventId);
        } catch (CalendarException e) {
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.delete.event.failed", ""), e);
        }
    }

    /**
     * Drops an occurrence override — a stored exception event carrying a {@code recurrenceId}.
     * See {@link CalendarProvider#revertOverride}.
     */
    public void revertOverride(@Nonnull GUID calendarId, @Nonnull GUID overrideId) {
        if (isReadOnly(calendarId)) {
            CalendarMeta cal = getCalendar(calendarId);
            String name = cal != null ? cal.getName() : "";
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.delete.event.readonly", name));
        }
        try {
            providerFor(calendarId).revertOverride(calendarId, overrideId);
        } catch (CalendarException e) {
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.delete.event.failed", ""), e);
        }
    }

    public void registerListener(@Nonnull CalendarEventListener listener) {
        listeners.add(Objects.requireNonNull(listener));
    }

    public void unregisterListener(@Nonnull CalendarEventListener listener) {
        listeners.remove(listener);
    }

    /** Resolves the {@link CalendarProvider} for a calendar of the current user's view and
     *  initializes it with the calendar's {@link CalendarMeta#getExternalSource()} if there is one. */
    private @Nonnull CalendarProvider providerFor(@Nonnull GUID calendarId) throws CalendarException {
        CalendarMeta cal = getCalendar(calendarId);
        if (cal == null) {
            throw new CalendarException.CalendarMessageException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.calendar.not.found"));
        }
        CalendarProvider provider = ProviderRegistry.getInstance().getProvider(cal.getProviderType());
        ExternalSourceConfig source = cal.getExternalSource();
        if (source != null) {
            // A provider is shared by every calendar of its type, so it is re-initialized with
            // this calendar's source on each lookup.
            provider.init(source);
        }
        return provider;
    }

    /**
     * Registers the sync drivers (CalDAV, ICS and, if the {@code oauth.connection} plugin is
     * loaded, Google/Outlook), starts the sync service and the reminder service, registers the
     * cluster listener and schedules the sync of all stored external calendars.
     */
    public void startup() {
        // Drivers are registered before the sync service starts. The Google and Outlook drivers
        // exist only when the oauth.connection plugin is loaded.
        syncService.registerDriver("CALDAV", new CalDavSyncProvider());
        syncService.registerDriver("ICS", new IcsCalendarSync());
        if (ServerPluginManager.getInstance().isPluginLoaded("oauth.connection")) {
            syncService.registerDriver("GOOGLE", new GoogleCalendarSync());
            syncService.registerDriver("OUTLOOK", new OutlookSyncProvider());
        }
        syncService.start();
        CalendarReminderService reminder = CalendarReminderService.getInstance();
        // The reminder service is registered as a listener before it starts, so it also receives
        // calendar and event changes made during startup.
        registerListener(reminder);
        reminder.start();
        // changes from other cluster nodes
        Persistence.getInstance().registerListener(new CalendarNodeEventHandler());
        CalendarStorage storage = CalendarStorage.INSTANCE;
        for (GUID calendarId : storage.getCalendarIds()) {
            try {
                CalendarMeta cal = storage.getCalendarMeta(calendarId);
                // Each stored external calendar with a source is scheduled and also synced right
                // away. A calendar that fails is logged and skipped.
                if (cal != null && cal.getType() == CalendarType.EXTERNAL && cal.getExternalSource() != null) {
                    syncService.scheduleSync(cal.getId(), cal.getExternalSource());
                    syncService.requestSync(cal.getId());
                }
            } catch (Exception e) {
                CalendarServerPlugin.LOG.error(e);
            }
        }
    }

    /** @return the sync service for external calendars. */
    public @Nonnull CalendarSyncService getSyncService() {
        return syncService;
    }

    /**
     * The permission the current user has on a calendar: the strongest of the shares matching the
     * user directly or through a group; {@code null} when no share matches or nobody is logged in.
     */
    public @Nullable CalendarPermission computePermission(@Nonnull CalendarMeta meta) {
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        if (currentUserId == null) {
            return null;
        }
        CalendarPermission best = null;
        for (ShareEntry share : meta.getShares()) {
            CalendarPermission current = share.getPermission();
            // Shares that are not stronger than the best permission found so far are skipped
            // before any group lookup. This relies on CalendarPermission being declared from
            // weakest to strongest. For example, after an ADMIN share matches, later READ shares
            // are not checked.
            if (best != null && current.compareTo(best) <= 0) {
                continue;
            }
            if (currentUserId.equals(share.getUserId())) {
                best = current;
            } else if (share.getGroupId() != null && isUserInGroup(currentUserId, share.getGroupId())) {
                best = current;
            }
        }
        return best;
    }

    /** @return {@code true} when the calendar is in the current user's view and read-only. */
    public boolean isReadOnly(@Nonnull GUID calendarId) {
        CalendarMeta cal = getCalendar(calendarId);
        // A calendar outside the current user's view reports false.
        return cal != null && cal.isReadOnly();
    }

    /** The exception overrides of one series, matched via their shared {@code uid}. */
    public @Nonnull List<CalendarEvent> loadOverrides(@Nonnull GUID calendarId, @Nonnull String uid) {
        List<CalendarEvent> overrides = new ArrayList<>();
        try {
            for (CalendarEvent candidate : EventIndex.findByUid(calendarId, uid)) {
                // The master itself has no recurrenceId and is excluded, so only exception events
                // are returned.
                if (candidate.getRecurrenceId() != null) {
                    overrides.add(candidate);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.provider.load.event.failed"), e);
        }
        return overrides;
    }

    /**
     * Reverts the overrides of a changed series master whose occurrence is no longer produced by
     * the master's recurrence and marks the remaining ones as overridden in the recurrence.
     *
     * @return the master with the updated recurrence, or the unchanged master
     */
    public @Nonnull CalendarEvent dropStaleOverrides(@Nonnull GUID calendarId, @Nonnull CalendarEvent changedMaster) {
        if (changedMaster.getRecurrenceId() != null) {
            return changedMaster;
        }
        List<CalendarEvent> overrides = loadOverrides(calendarId, changedMaster.getUid());
        if (overrides.isEmpty()) {
            return changedMaster;
        }
        EventRecurrence recurrence = changedMaster.getRecurrence();
        List<Long> kept = new ArrayList<>();
        for (CalendarEvent override : overrides) {
            Long recurrenceId = override.getRecurrenceId();
            // If the master no longer has a recurrence, every override is reverted. Otherwise an
            // override is kept only when its recurrence id is still an occurrence of the changed
            // master.
            if (recurrence != null && recurrenceId != null && RecurrenceUtil.hasOccurrenceAt(changedMaster, recurrenceId.longValue())) {
                kept.add(recurrenceId);
                continue;
            }
            revertOverride(calendarId, override.getId());
        }
        return recurrence == null ? changedMaster
                : changedMaster.toBuilder().recurrence(recurrence.withOverridden(kept)).build();
    }

    /**
     * Moves the overrides of a split series that lie at or after {@code splitStart} to the new
     * master, shifting their recurrence id by the difference between the new master's start and
     * the split start.
     */
    public void transferOverridesFrom(@Nonnull GUID calendarId, @Nonnull String oldUid, long splitStart,
            @Nonnull GUID newMasterId) {
        CalendarEvent newMaster = getEventById(calendarId, newMasterId);
        if (newMaster == null) {
            return;
        }
        // Example: with splitStart at 1,000,000 and the new master starting at 4,600,000, the
        // offset is 3,600,000. An override with recurrence id 1,000,000 then moves to 4,600,000.
        // Overrides before splitStart stay with the old series.
        long offset = newMaster.getStartTime() - splitStart;
        for (CalendarEvent override : loadOverrides(calendarId, oldUid)) {
            Long recurrenceId = override.getRecurrenceId();
            if (recurrenceId != null && recurrenceId >= splitStart) {
                // The copy gets a new id, the new master's uid and no apiEventId. It is created
                // before the original is reverted, so a failed create leaves the original in
                // place.
                createEvent(calendarId,
                        override.toBuilder().id(GUID.generateNew()).uid(newMaster.getUid()).recurrenceId(recurrenceId + offset)
                                .apiEventId(null).build());
                revertOverride(calendarId, override.getId());
            }
        }
    }

    /** Deletes the overrides of the series whose recurrence id is at or after {@code from}. */
    public void deleteOverridesFrom(@Nonnull GUID calendarId, @Nonnull CalendarEvent master, long from) {
        List<CalendarEvent> events;
        try {
            events = EventIndex.findByUid(calendarId, master.getUid());
        } catch (IOException e) {
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.delete.event.failed", ""), e);
        }
        for (CalendarEvent event : events) {
            Long recurrenceId = event.getRecurrenceId();
            // The bound is inclusive, and the master, which has no recurrenceId, is never deleted
            // here.
            if (recurrenceId != null && recurrenceId >= from) {
                deleteEvent(calendarId, event.getId());
            }
        }
    }

    /**
     * Broadcasts a calendar create to all nodes after the caller has already applied it locally.
     */
    void broadcastCalendarCreated(@Nonnull CalendarMeta cal) {
        notifyCalendarCreated(cal, true);
    }

    /**
     * Applies a calendar create that arrived from another node (local listeners only — no
     * rebroadcast).
     */
    void applyCalendarCreated(@Nonnull CalendarMeta cal) {
        notifyCalendarCreated(cal, false);
    }

    /**
     * Local listeners are notified in registration order before the message is sent, and NODE_ID
     * lets the other nodes' handlers skip the echo on this node.
     */
    private void notifyCalendarCreated(@Nonnull CalendarMeta cal, boolean broadcast) {
        for (CalendarEventListener l : listeners) {
            l.onCalendarCreated(cal);
        }
        if (broadcast) {
            Persistence.getInstance().sendEvent(new CalendarNodeEvent(CalendarEventType.CALENDAR_CREATED,
                    cal.getId().toString(), null, null, null, null, null, 0, null, NODE_ID));
        }
    }

    /** Broadcasts a calendar update to all nodes after the caller has already applied it locally. */
    void broadcastCalendarUpdated(@Nonnull CalendarMeta cal) {
        notifyCalendarUpdated(cal, true);
    }

    /** Applies a calendar update that arrived from another node (local listeners only — no rebroadcast). */
    void applyCalendarUpdated(@Nonnull CalendarMeta cal) {
        notifyCalendarUpdated(cal, false);
    }

    private void notifyCalendarUpdated(@Nonnull CalendarMeta cal, boolean broadcast) {
        for (CalendarEventListener l : listeners) {
            l.onCalendarUpdated(cal);
        }
        if (broadcast) {
            Persistence.getInstance().sendEvent(new CalendarNodeEvent(CalendarEventType.CALENDAR_UPDATED,
                    cal.getId().toString(), null, null, null, null, null, 0, null, NODE_ID));
        }
    }

    /** Broadcasts a calendar delete to all nodes after the caller has already applied it locally. */
    void broadcastCalendarDeleted(@Nonnull GUID calendarId) {
        notifyCalendarDeleted(calendarId, true);
    }

    /** Applies a calendar delete that arrived from another node (local listeners only — no rebroadcast). */
    void applyCalendarDeleted(@Nonnull GUID calendarId) {
        notifyCalendarDeleted(calendarId, false);
    }

    private void notifyCalendarDeleted(@Nonnull GUID calendarId, boolean broadcast) {
        for (CalendarEventListener l : listeners) {
            l.onCalendarDeleted(calendarId);
        }
        if (broadcast) {
            Persistence.getInstance().sendEvent(new CalendarNodeEvent(CalendarEventType.CALENDAR_DELETED,
                    calendarId.toString(), null, null, null, null, null, 0, null, NODE_ID));
        }
    }

    /**
     * Notifies local listeners and broadcasts the create, together with the event, to all cluster
     * peers.
     */
    public void fireEventCreated(@Nonnull GUID calendarId, @Nonnull CalendarEvent event,
            @Nullable Supplier<Boolean> visibilityCheck) {
        notifyEventCreated(calendarId, event, visibilityCheck, true);
    }

    /**
     * Applies an event create that arrived from another node (local listener notify only — no
     * rebroadcast).
     */
    void applyEventCreated(@Nonnull GUID calendarId, @Nonnull CalendarEvent event,
            @Nullable Supplier<Boolean> visibilityCheck) {
        notifyEventCreated(calendarId, event, visibilityCheck, false);
    }

    private void notifyEventCreated(@Nonnull GUID calendarId, @Nonnull CalendarEvent event,
            @Nullable Supplier<Boolean> visibilityCheck, boolean broadcast) {
        for (CalendarEventListener l : listeners) {
            l.onEventCreated(calendarId, event, visibilityCheck);
        }
        // Local listeners run before the broadcast. A listener exception stops the remaining
        // listeners and the broadcast, and a serialization failure is logged without broadcasting.
        if (broadcast) {
            try {
                String eventData = Base64.getEncoder().encodeToString(binaryCodec.toBinary(event));
                Persistence.getInstance().sendEvent(new CalendarNodeEvent(CalendarEventType.EVENT_CREATED,
                        calendarId.toString(), event.getId().toString(), null, null, null, null, 0, eventData, NODE_ID));
            } catch (JsonException e) {
                CalendarServerPlugin.LOG.error(e);
            }
        }
    }

    /**
     * Notifies local listeners and broadcasts the update, together with the event, to all cluster
     * peers.
     */
    public void fireEventUpdated(@Nonnull GUID calendarId, @Nonnull CalendarEvent changes,
            @Nullable Supplier<Boolean> visibilityCheck) {
        notifyEventUpdated(calendarId, changes, visibilityCheck, true);
    }

    /**
     * Applies an event update that arrived from another node (local listener notify only — no
     * rebroadcast).
     */
    void applyEventUpdated(@Nonnull GUID calendarId, @Nonnull CalendarEvent event,
            @Nullable Supplier<Boolean> visibilityCheck) {
        notifyEventUpdated(calendarId, event, visibilityCheck, false);
    }

    private void notifyEventUpdated(@Nonnull GUID calendarId, @Nonnull CalendarEvent event,
            @Nullable Supplier<Boolean> visibilityCheck, boolean broadcast) {
        for (CalendarEventListener l : listeners) {
            l.onEventUpdated(calendarId, event, visibilityCheck);
        }
        if (broadcast) {
            try {
                String eventData = Base64.getEncoder().encodeToString(binaryCodec.toBinary(event));
                Persistence.getInstance().sendEvent(new CalendarNodeEvent(CalendarEventType.EVENT_UPDATED,
                        calendarId.toString(), event.getId().toString(), null, null, null, null, 0, eventData, NODE_ID));
            } catch (JsonException e) {
                CalendarServerPlugin.LOG.error(e);
            }
        }
    }

    /**
     * Notifies local listeners and broadcasts the delete, together with the deleted event, to all
     * cluster peers.
     */
    public void fireEventDeleted(@Nonnull GUID calendarId, @Nonnull CalendarEvent oldEvent,
            @Nullable Supplier<Boolean> visibilityCheck) {
        notifyEventDeleted(calendarId, oldEvent, visibilityCheck, true);
    }

    /**
     * Applies an event delete that arrived from another node (local listener notify only — no
     * rebroadcast).
     */
    void applyEventDeleted(@Nonnull GUID calendarId, @Nonnull CalendarEvent event,
            @Nullable Supplier<Boolean> visibilityCheck) {
        notifyEventDeleted(calendarId, event, visibilityCheck, false);
    }

    private void notifyEventDeleted(@Nonnull GUID calendarId, @Nonnull CalendarEvent event,
            @Nullable Supplier<Boolean> visibilityCheck, boolean broadcast) {
        for (CalendarEventListener l : listeners) {
            l.onEventDeleted(calendarId, event, visibilityCheck);
        }
        if (broadcast) {
            try {
                String eventData = Base64.getEncoder().encodeToString(binaryCodec.toBinary(event));
                Persistence.getInstance().sendEvent(new CalendarNodeEvent(CalendarEventType.EVENT_DELETED,
                        calendarId.toString(), event.getId().toString(), null, null, null, null, 0, eventData, NODE_ID));
            } catch (JsonException e) {
                CalendarServerPlugin.LOG.error(e);
            }
        }
    }

    /**
     * Notifies local listeners and broadcasts to all nodes that a calendar's events were cleared.
     */
    public void fireCalendarEventsCleared(@Nonnull GUID calendarId) {
        notifyEventsCleared(calendarId, true);
    }

    /**
     * Applies a cleared-events signal that arrived from another node (local listener notify only —
     * no rebroadcast).
     */
    void applyEventsCleared(@Nonnull GUID calendarId) {
        notifyEventsCleared(calendarId, false);
    }

    /**
     * Notifies local listeners and broadcasts a sync state change to all cluster peers.
     */
    public void fireSyncStatusChanged(@Nonnull GUID sourceId, @Nonnull JobState status,
            @Nullable Instant lastSync, @Nullable String lastError) {
        notifySyncStatus(sourceId, status, lastSync, lastError, true);
    }

    /**
     * Applies a sync state change that arrived from another node (local listener notify only — no
     * rebroadcast).
     */
    void applySyncStatus(@Nonnull GUID sourceId, @Nonnull JobState state,
            @Nullable Instant lastSync, @Nullable String lastError) {
        notifySyncStatus(sourceId, state, lastSync, lastError, false);
    }

    private void notifySyncStatus(@Nonnull GUID sourceId, @Nonnull JobState state,
            @Nullable Instant lastSync, @Nullable String lastError, boolean broadcast) {
        // Each listener call is guarded here, unlike the other notify methods, so one failing
        // listener does not stop the others or the broadcast.
        for (CalendarEventListener l : listeners) {
            try {
                l.onSyncStatusChanged(sourceId, state, lastSync, lastError);
            } catch (Exception e) {
                // a failing listener must not stop the other listeners
                CalendarServerPlugin.LOG.warn("Listener threw during sync status change for " + sourceId, e);
            }
        }
        if (broadcast) {
            // Only the source fields are set for a sync change; calendarId and eventId stay null
            // and lastProcessedTime stays 0.
            Persistence.getInstance().sendEvent(new CalendarNodeEvent(CalendarEventType.SYNC_STATUS_CHANGED,
                    null, null, sourceId.toString(), state.name(),
                    lastSync != null ? lastSync.toString() : null, lastError, 0, null, NODE_ID));
        }
    }

    private void notifyEventsCleared(@Nonnull GUID calendarId, boolean broadcast) {
        for (CalendarEventListener l : listeners) {
            l.onCalendarEventsCleared(calendarId);
        }
        if (broadcast) {
            Persistence.getInstance().sendEvent(new CalendarNodeEvent(CalendarEventType.EVENTS_CLEARED,
                    calendarId.toString(), null, null, null, null, null, 0, null, NODE_ID));
        }
    }

    private static @Nonnull String displayName(@Nonnull CalendarMeta cal) {
        // An empty name falls back to the remote name, and a missing remote name sorts as an empty
        // string.
        String name = cal.getName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String remoteName = cal.getRemoteName();
        return remoteName != null ? remoteName : "";
    }

    /**
     * Whether the calendar is shared with the user, directly or with one of the user's groups.
     */
    private boolean isSharedWithUser(@Nonnull CalendarMeta cal, @Nonnull GUID userId) {
        for (ShareEntry share : cal.getShares()) {
            if (userId.equals(share.getUserId())) {
                return true;
            }
            if (share.getGroupId() != null && isUserInGroup(userId, share.getGroupId())) {
                return true;
            }
        }
        return false;
    }

    /** @return {@code true} if a user is a member of a specific group. */
    private boolean isUserInGroup(@Nonnull GUID userId, @Nullable GUID groupId) {
        if (groupId == null) {
            return false;
        }
        try {
            // Any failure of the group lookup denies the group-based grant rather than
            // propagating.
            return UserGroupManager.getInstance().getGroupsForUser(userId).stream()
                    .anyMatch(group -> group.getID().equals(groupId));
        } catch (Exception e) {
            // group unavailable -> deny group-based grant
            return false;
        }
    }

    /** @return {@code true} when there is a direct user share for the given user. */
    private static boolean isDirectlyShared(@Nonnull CalendarMeta cal, @Nonnull GUID userId) {
        return cal.getShares().stream().anyMatch(share -> userId.equals(share.getUserId()));
    }

    /** Creates and stores the personal calendar of the given user, with the user as administrator. */
    private @Nonnull CalendarMeta createPersonalCalendar(@Nonnull GUID userId) {
        GUID id = GUID.generateNew();
        String name = CalendarServerPlugin.CLIENT_MSG.getMsg("calendar.personal.name");
        String remoteName = null;
        String remoteColor = null;
        String color = null;
        boolean readOnly = false;
        CalendarType type = CalendarType.PRIVATE;
        List<ShareEntry> shares = new ArrayList<>();
        // The user's direct ADMIN share lets loadCache find this calendar on later builds and
        // protects it from deleteCalendar while nobody else shares it.
        shares.add(new ShareEntry(userId, null, CalendarPermission.ADMIN));
        ExternalSourceConfig externalSource = null;
        boolean reminderDefault = true;
        try {
            CalendarStorage.CalendarStoreData data = new CalendarStorage.CalendarStoreData(
                    id, name, color, remoteName, remoteColor, readOnly, type,
                    shares != null ? new ArrayList<>(shares) : new ArrayList<>(),
                    externalSource, reminderDefault);
            CalendarStorage.INSTANCE.saveCalendarData(id, data);
        } catch (IOException | JsonException e) {
            throw new RuntimeException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.create.calendar.failed", name != null ? name : ""), e);
        }
        // The returned meta is built from these values instead of being read back from storage.
        CalendarMeta created = new CalendarMeta(id, name, color, type, shares, externalSource, reminderDefault);
        com.inet.calendar.eventlog.CalendarEventType.logCreated(created, "autoPersonalCalendar", userId);
        return created;
    }

    /** Loads one calendar's record directly, bypassing the per-user view. */
    private @Nullable CalendarMeta loadCalendarMeta(@Nonnull GUID calendarId) {
        try {
            return CalendarStorage.INSTANCE.getCalendarMeta(calendarId);
        } catch (CalendarException e) {
            CalendarServerPlugin.LOG.error(e);
            return null;
        }
    }

    /**
     * calendarsById is the effective view; searchMetadata maps the calendar id string to its name,
     * or to the remote name when the name is empty.
     */
    private record CalendarCache(@Nonnull Map<GUID, CalendarMeta> calendarsById, @Nonnull Map<String, String> searchMetadata) {}

    /** Types of the changes sent between cluster nodes. */
    public enum CalendarEventType {
        CALENDAR_CREATED,
        CALENDAR_UPDATED,
        CALENDAR_DELETED,
        EVENT_CREATED,
        EVENT_UPDATED,
        EVENT_DELETED,
        EVENTS_CLEARED,
        // sync state of an external source changed; carries the source id and the new state
        SYNC_STATUS_CHANGED,
        // a reminder batch was processed; carries the processed time
        REMINDER_PROCESSED
    }

    /**
     * Message sent to the other cluster nodes.
     *
     * @param originNodeId the id of the sending node, so the handler can ignore its own echo;
     *                     {@code null} when not set.
     */
    @JsonData
    public record CalendarNodeEvent(@Nonnull CalendarEventType type, @Nullable String calendarId,
            @Nullable String eventId, @Nullable String sourceId, @Nullable String syncStatus,
            @Nullable String lastSync, @Nullable String lastError, long lastProcessedTime, @Nullable String eventData, @Nullable String originNodeId) {

        /** Convenience for senders without an origin. */
        public CalendarNodeEvent(@Nonnull CalendarEventType type, @Nullable String calendarId,
                @Nullable String eventId, @Nullable String sourceId, @Nullable String syncStatus,
                @Nullable String lastSync, @Nullable String lastError, long lastProcessedTime, @Nullable String eventData) {
            // The origin id is null, so receiving handlers never treat the message as their own
            // echo.
            this(type, calendarId, eventId, sourceId, syncStatus, lastSync, lastError, lastProcessedTime, eventData, null);
        }
    }

    /**
     * Applies cluster broadcasts to this node and skips its own echo.
     */
    private class CalendarNodeEventHandler implements PersistenceListener<CalendarNodeEvent> {
        @Override
        public void eventReceived(@Nonnull Object o) {
            handleNodeEvent((CalendarNodeEvent)o);
        }

        public void handleNodeEvent(@Nonnull CalendarNodeEvent event) {
            // Senders that use the convenience constructor have no origin id, so their messages
            // are never skipped here.
            if (NODE_ID.equals(event.originNodeId())) {
                return; // already applied locally
            }
            switch (event.type()) {
                case CALENDAR_CREATED: handleCalendarCreated(event); break;
                case CALENDAR_UPDATED: handleCalendarUpdated(event); break;
                case CALENDAR_DELETED: handleCalendarDeleted(event); break;
                case EVENT_CREATED: handleEventCreated(event); break;
                case EVENT_UPDATED: handleEventUpdated(event); break;
                case EVENT_DELETED: handleEventDeleted(event); break;
                case EVENTS_CLEARED: handleEventsCleared(event); break;
                case SYNC_STATUS_CHANGED: handleSyncStatus(event); break;
                case REMINDER_PROCESSED: handleReminderProcessed(event); break;
            }
        }

        private void handleCalendarCreated(@Nonnull CalendarNodeEvent event) {
            // Calendar messages carry only the id. The cache is cleared and the record is re-read
            // from shared storage before local listeners run.
            calendarCache.clear();
            GUID calendarId = GUID.valueOf(event.calendarId());
            try {
                CalendarMeta cal = CalendarStorage.INSTANCE.getCalendarMeta(calendarId);
                if (cal != null) {
                    applyCalendarCreated(cal);
                }
            } catch (CalendarException e) {
                CalendarServerPlugin.LOG.error(e);
            }
        }

        private void handleCalendarUpdated(@Nonnull CalendarNodeEvent event) {
            calendarCache.clear();
            GUID calendarId = GUID.valueOf(event.calendarId());
            try {
                CalendarMeta cal = CalendarStorage.INSTANCE.getCalendarMeta(calendarId);
                if (cal != null) {
                    applyCalendarUpdated(cal);
                }
            } catch (CalendarException e) {
                CalendarServerPlugin.LOG.error(e);
            }
        }

        /**
         * No record is read for a delete; the cache is cleared and listeners get the id alone.
         */
        private void handleCalendarDeleted(@Nonnull CalendarNodeEvent event) {
            calendarCache.clear();
            applyCalendarDeleted(GUID.valueOf(event.calendarId()));
        }

        private void handleEventCreated(@Nonnull CalendarNodeEvent event) {
            // Event messages carry the full event. If it cannot be decoded, it is logged and local
            // listeners are not notified.
            CalendarEvent ev = deserializeEvent(event);
            if (ev != null) {
                applyEventCreated(GUID.valueOf(event.calendarId()), ev, null);
            }
        }

        private void handleEventUpdated(@Nonnull CalendarNodeEvent event) {
            CalendarEvent ev = deserializeEvent(event);
            if (ev != null) {
                applyEventUpdated(GUID.valueOf(event.calendarId()), ev, null);
            }
        }

        private void handleEventDeleted(@Nonnull CalendarNodeEvent event) {
            CalendarEvent ev = deserializeEvent(event);
            if (ev != null) {
                applyEventDeleted(GUID.valueOf(event.calendarId()), ev, null);
            }
        }

        private void handleEventsCleared(@Nonnull CalendarNodeEvent event) {
            calendarCache.clear();
            applyEventsCleared(GUID.valueOf(event.calendarId()));
        }

        private void handleSyncStatus(@Nonnull CalendarNodeEvent event) {
            // The state travels as its enum name and lastSync as Instant.toString(), which these
            // two parse calls reverse.
            JobState state = JobState.valueOf(event.syncStatus());
            Instant lastSync = event.lastSync() != null ? Instant.parse(event.lastSync()) : null;
            applySyncStatus(GUID.valueOf(event.sourceId()), state, lastSync, event.lastError());
        }

        /** Relays the processed time straight to the reminder service. */
        private void handleReminderProcessed(@Nonnull CalendarNodeEvent event) {
            CalendarReminderService.getInstance().onRemoteReminderProcessed(event.lastProcessedTime());
        }

        private @Nullable CalendarEvent deserializeEvent(@Nonnull CalendarNodeEvent nodeEvent) {
            try {
                byte[] data = Base64.getDecoder().decode(nodeEvent.eventData());
                // The data is Base64 text of the Bon binary form, as written by the notifyEvent
                // methods.
                return binaryCodec.fromBinary(data, CalendarEvent.class, Bon.NULL_MAP, null);
            } catch (JsonException | IllegalArgumentException e) {
                CalendarServerPlugin.LOG.error("Failed to deserialize CalendarEvent from cross-node event", e);
                return null;
            }
        }
    }
}
