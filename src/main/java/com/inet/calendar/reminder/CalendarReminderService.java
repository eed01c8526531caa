package com.inet.calendar.reminder;

import com.inet.annotations.InternalApi;
import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarEventListener;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.CalendarType;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.calendar.provider.ProviderRegistry;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.calendar.storage.CalenderEventId;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.persistence.Persistence;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.thread.ServerLock;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central reminder service that schedules event reminders and fires them at the right time.
 * <p>
 * Maintains a {@link PriorityQueue} of upcoming {@link ReminderEntry} objects sorted by fire time.
 * A single {@link DefaultTimer} task fires when the earliest reminder is due.
 * <p>
 * <strong>Event monitoring:</strong> Receives event change callbacks as a {@link CalendarEventListener}.
 * When a {@code CalendarEvent} with reminders is saved or deleted, the corresponding
 * {@code ReminderEntry} instances are scheduled or removed accordingly.
 * <p>
 * <strong>Cluster-safe:</strong> Uses {@link Persistence#tryLock} so only one node
 * fires a reminder when multiple cluster nodes are active.
 * <p>
 * <strong>Reminder state:</strong> The last processed time is broadcast to all cluster
 * nodes via a {@code reminderProcessed} Persistence event and stored locally.
 * On startup, the local state is read to avoid re-sending reminders for past events.
 *
 * @see ReminderEntry
 * @see CalendarStorage.ReminderState
 */
@InternalApi
public final class CalendarReminderService implements CalendarEventListener {

    /**
     * The instance is created eagerly when the class loads, and the private constructor keeps it
     * the only one.
     */
    private final static CalendarReminderService instance = new CalendarReminderService();

    /**
     * The singleton instance of this {@link CalendarReminderService}.
     *
     * @return the instance
     */
    public static @Nonnull CalendarReminderService getInstance() {
        return instance;
    }

    /** Reminder entries sorted by fire time via {@link PriorityQueue}. */
    private final PriorityQueue<ReminderEntry> pendingReminders =
            new PriorityQueue<>(Comparator.comparingLong(ReminderEntry::getFireTime));

    /** Deduplication keys to avoid scheduling the same reminder twice. */
    private Set<String> scheduledKeys = new HashSet<>();

    /** The last time (epoch millis) reminders were processed up to. Broadcast across cluster. */
    private volatile long lastProcessedTime;

    /** The currently scheduled timer task — used to reschedule when the earliest entry changes. */
    private volatile ReminderTimerTask pendingTask;

    /** Whether the service is running. */
    private volatile boolean running;

    private CalendarReminderService() {
        // singleton
    }

    /**
     * Check if the service is running.
     *
     * @return true if started
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Start the reminder service. Loads reminder state, collects upcoming reminders,
     * and schedules the next due entry.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Replace the deduplication set under the queue lock
        synchronized (pendingReminders) {
            scheduledKeys = new HashSet<>(scheduledKeys);
        }

        // Load the stored reminder state
        CalendarStorage.ReminderState state = CalendarStorage.INSTANCE.loadReminderState();
        if (state != null) {
            // The stored watermark is resumed, so reminders that fell due while the service was
            // stopped are queued again by the refresh. Their delay is clamped to 0, so they fire
            // on the first check.
            lastProcessedTime = state.getLastProcessedTime();
        } else {
            // No stored state: mark "now" as the start of processing to not send old reminders
            lastProcessedTime = System.currentTimeMillis();
        }

        // Build the initial set of pending reminders for upcoming events
        refreshPendingReminders();
        scheduleNextCheck();
    }

    /**
     * Stop the reminder service and cancel pending timers.
     * Any reminder entries that are already overdue (fire time &le; now) are fired immediately so they
     * are not silently lost on shutdown.
     */
    public void stop() {
        // The timer is cancelled first so it does not pop the same overdue entries while they are
        // fired below.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        // Fire all overdue entries before clearing state.
        long now = System.currentTimeMillis();
        List<ReminderEntry> dueEntries = new ArrayList<>();
        // PriorityQueue and HashSet are not thread-safe, so every read or write of
        // pendingReminders and scheduledKeys holds this monitor.
        synchronized (pendingReminders) {
            ReminderEntry head;
            while ((head = pendingReminders.peek()) != null && head.getFireTime() <= now) {
                dueEntries.add(pendingReminders.poll());
                // head is the entry just polled, so its key leaves scheduledKeys together with it.
                scheduledKeys.remove(head.reminderKey());
            }
        }
        for (ReminderEntry entry : dueEntries) {
            fireReminder(entry);
        }

        // This must stay after the firing loop, because fireReminder returns at once while running
        // is false and would drop every overdue entry.
        running = false;

        // Persist the updated lastProcessedTime locally.
        lastProcessedTime = now;
        CalendarStorage.INSTANCE.saveReminderState(new CalendarStorage.ReminderState(lastProcessedTime));

        synchronized (pendingReminders) {
            pendingReminders.clear();
            scheduledKeys.clear();
        }
    }

    // --- CalendarEventListener implementation ---

    @Override
    public void onEventCreated(@Nonnull GUID calendarGuid, @Nonnull CalendarEvent event,
                               @Nullable Supplier<Boolean> hasVisibleOccurrence) {
        onEventChanged(calendarGuid, event);
    }

    @Override
    public void onEventUpdated(@Nonnull GUID calendarGuid, @Nonnull CalendarEvent event,
                               @Nullable Supplier<Boolean> hasVisibleOccurrence) {
        onEventChanged(calendarGuid, event);
    }

    @Override
    public void onEventDeleted(@Nonnull GUID calendarGuid, @Nonnull CalendarEvent oldEvent,
                               @Nullable Supplier<Boolean> hasVisibleOccurrence) {
        removeEventReminders(calendarGuid, oldEvent.getId());
        rescheduleTimer();
    }

    @Override
    public void onCalendarCreated(@Nonnull CalendarMeta meta) {
        // No reminders to schedule for a newly created empty calendar
    }

    @Override
    public void onCalendarUpdated(@Nonnull CalendarMeta meta) {
        // No reminders to schedule for calendar metadata changes
    }

    @Override
    public void onCalendarDeleted(@Nonnull GUID calendarGuid) {
        removeCalendarReminders(calendarGuid);
    }

    @Override
    public void onCalendarEventsCleared(@Nonnull GUID calendarGuid) {
        removeCalendarReminders(calendarGuid);
    }

    private void removeCalendarReminders(@Nonnull GUID calendarGuid) {
        String calStr = calendarGuid.toString();
        synchronized (pendingReminders) {
            // Calendar ids are compared by their string form, the same form used as the key prefix
            // below.
            pendingReminders.removeIf(e -> e.calendarId().toString().equals(calStr));
            scheduledKeys.removeIf(k -> k.startsWith(calStr + "|"));
        }
    }

    /**
     * Remove all pending reminders for a specific event from the queue and scheduledKeys.
     */
    private void removeEventReminders(@Nonnull GUID calendarId, @Nonnull GUID eventId) {
        String prefix = calendarId + "|" + eventId + "|";
        synchronized (pendingReminders) {
            // This uses the same id choice as the key's second field (recurrenceId, falling back
            // to eventId), so the queue and scheduledKeys stay in step.
            pendingReminders.removeIf(e ->
                    e.calendarId().equals(calendarId) &&
                    (e.getRecurrenceId() != null ? e.getRecurrenceId() : e.getEventId()).equals(eventId));
            scheduledKeys.removeIf(k -> k.startsWith(prefix));
        }
    }

    /**
     * Schedule reminders for a created/updated event.
     */
    private void onEventChanged(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
        // Changes made while stopped are ignored here; the refresh in start picks them up.
        if (!running) {
            return;
        }
        // Remove existing reminders for this event first
        removeEventReminders(calendarId, event.getId());

        // Schedule new reminders if enabled
        scheduleEventReminders(calendarId, event);

        // Reschedule timer in case the earliest entry changed
        rescheduleTimer();
    }

    /**
     * Process a calendar event and create {@link ReminderEntry} items for all configured reminders.
     */
    private void scheduleEventReminders(@Nonnull GUID calendarId, @Nonnull CalendarEvent event) {
        // A null or empty reminder list schedules nothing.
        if (event.getReminders() == null || event.getReminders().isEmpty()) {
            return;
        }
        if (event.getStatus() == CalendarEvent.Status.CANCELLED) {
            return;
        }

        boolean hasRecurrence = event.getRecurrence() != null;
        // For a recurring event every entry carries the master id as recurrenceId, so the whole
        // series is matched by one id in removeEventReminders and in the key prefix.
        GUID recurrenceId = hasRecurrence ? event.getId() : null;
        long now = System.currentTimeMillis();

        for (int reminderIdx = 0; reminderIdx < event.getReminders().size(); reminderIdx++) {
            CalendarEvent.Reminder reminder = event.getReminders().get(reminderIdx);
            // A lead time of 0 is allowed and fires at the occurrence start.
            if (reminder.getBefore() < 0) {
                continue; // invalid reminder
            }

            List<Long> occurrences = new ArrayList<>();
            if (hasRecurrence) {
                collectOccurrences(event, now, occurrences);
            } else {
                // A non-recurring event has one occurrence, its own start time, which may lie in
                // the past and is then dropped by the watermark check.
                occurrences.add(event.getStartTime());
            }

            for (long occurrenceStart : occurrences) {
                // For example, occurrence 1700000000000 with before 900000 (15 minutes) fires at
                // 1699999100000.
                long fireTime = occurrenceStart - reminder.getBefore();
                // Skip reminders in the past (already processed or overdue)
                if (fireTime <= lastProcessedTime) {
                    continue;
                }
                ReminderEntry entry = new ReminderEntry(
                        fireTime, calendarId, event.getId(), recurrenceId,
                        reminderIdx, reminder.getBefore(), occurrenceStart);
                String key = entry.reminderKey();
                // The same event can reach this method from the search scan, the storage scan and
                // listener callbacks. The key check under the monitor keeps it from being queued
                // twice.
                synchronized (pendingReminders) {
                    if (!scheduledKeys.contains(key)) {
                        scheduledKeys.add(key);
                        pendingReminders.add(entry);
                    }
                }
            }
        }
    }

    /**
     * Collect future occurrence start times for a recurring event, honoring
     * EXDATE exclusions and RDATE inclusions.
     */
    private void collectOccurrences(@Nonnull CalendarEvent event, long now, @Nonnull List<Long> outStartTimes) {
        // Look up to one year ahead, plus room for reminder lead time.
        long lookUpTo = now + 31536000000L + maxReminderOffset(event);
        // Use CalendarProvider.appendEvents to resolve recurrence rules
        List<CalendarEvent> occurrences = new ArrayList<>();
        // Occurrences that start before the watermark can be left out: before is never negative
        // here, so their fire time is also at or before the watermark and the fireTime check in
        // scheduleEventReminders would drop them anyway. Math.max clamps a negative watermark to 0.
        long lookBackFrom = Math.max(0, lastProcessedTime);
        CalendarProvider.appendEvents(occurrences, event, lookBackFrom, lookUpTo, 1000);
        for (CalendarEvent occurrence : occurrences) {
            // Skip the master event itself; collect only recurrence instances
            if (occurrence.getMasterId() != null) {
                addOccurrenceIfInRange(outStartTimes, event, occurrence.getStartTime(), lookBackFrom, lookUpTo);
            }
        }
        // The fallback uses the same range and EXDATE checks, so an excluded or out-of-window
        // master start is still left out.
        if (outStartTimes.isEmpty()) {
            // Fallback: if the rule produced no instances in the window,
            // include the master event's own start time if it falls in the look-ahead window.
            addOccurrenceIfInRange(outStartTimes, event, event.getStartTime(), lookBackFrom, lookUpTo);
        }
        // RDATE additions
        for (long rdate : event.getRecurrence().getRdate()) {
            addOccurrenceIfInRange(outStartTimes, event, rdate, lookBackFrom, lookUpTo);
        }
    }

    /**
     * Add {@code start} to {@code outStartTimes} if it is within [{@code lookBackFrom}, {@code lookUpTo}],
     * not excluded by EXDATE, and not already present. Unified helper used by both the rule-iterator loop
     * and the fallback.
     */
    private static void addOccurrenceIfInRange(@Nonnull List<Long> outStartTimes, @Nonnull CalendarEvent event,
                                               long start, long lookBackFrom, long lookUpTo) {
        // Both ends of the window are inclusive.
        if (start < lookBackFrom || start > lookUpTo) {
            return;
        }
        if (event.getRecurrence().isExcluded(start)) {
            return;
        }
        // contains compares by Long.equals, so duplicates are detected by value.
        if (!outStartTimes.contains(start)) {
            outStartTimes.add(start);
        }
    }

    /** Returns the maximum reminder "before" offset (ms) across all reminders on the event. */
    private static long maxReminderOffset(@Nonnull CalendarEvent event) {
        // Starting at 0 means negative offsets never shrink the window, and a null reminder list
        // yields 0.
        long max = 0;
        if (event.getReminders() != null) {
            for (CalendarEvent.Reminder r : event.getReminders()) {
                if (r.getBefore() > max) {
                    max = r.getBefore();
                }
            }
        }
        return max;
    }

    /**
     * Update the last processed time from a Persistence event (broadcast from another node).
     * Also persists the state.
     */
    public void onRemoteReminderProcessed(long processedTime) {
        // Math.max keeps the watermark from moving backwards when an older broadcast arrives.
        lastProcessedTime = Math.max(lastProcessedTime, processedTime);
        CalendarStorage.INSTANCE.saveReminderState(new CalendarStorage.ReminderState(lastProcessedTime));

        // Remove stale entries that are now in the past
        synchronized (pendingReminders) {
            // Entries are removed first, so findEntryByKey returns null for their keys and those
            // keys are dropped along with any key already lacking an entry.
            pendingReminders.removeIf(e -> e.getFireTime() <= lastProcessedTime);
            scheduledKeys.removeIf(key -> {
                ReminderEntry entry = findEntryByKey(key);
                return entry == null || entry.getFireTime() <= lastProcessedTime;
            });
        }
        // The refresh runs before scheduling, so the timer is based on the queue rebuilt against
        // the new watermark.
        refreshPendingReminders();
        scheduleNextCheck();
    }

    /**
     * Find a {@link ReminderEntry} by its deduplication key in the queue.
     *
     * @param key the reminder key to look up
     * @return the entry, or {@code null} if not found
     */
    private @Nullable ReminderEntry findEntryByKey(@Nonnull String key) {
        // This is a linear scan of the queue; callers hold the monitor.
        for (ReminderEntry entry : pendingReminders) {
            if (entry.reminderKey().equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Schedule a single timer task for the earliest entry.
     * If the queue is empty, schedule a 1-hour idle check.
     */
    private void scheduleNextCheck() {
        if (!running) {
            return;
        }
        ReminderTimerTask task = new ReminderTimerTask();
        long delay;
        synchronized (pendingReminders) {
            ReminderEntry next = pendingReminders.peek();
            if (next == null) {
                // No pending reminders — idle check in 1 hour
                delay = 3600000L;
            } else {
                // An overdue head gives delay 0 rather than a negative delay.
                delay = Math.max(0, next.getFireTime() - System.currentTimeMillis());
            }
        }
        // pendingTask is kept so rescheduleTimer and stop can cancel it; a task still waiting is
        // replaced, so only one timer task waits at a time.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = task;
        DefaultTimer.getInstance().schedule(task, delay);
    }

    /**
     * Cancel the current timer and reschedule for the new earliest entry.
     */
    private void rescheduleTimer() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        scheduleNextCheck();
    }

    /**
     * Refresh the set of pending reminders from the search index, the calendar storage and the API providers.
     */
    private void refreshPendingReminders() {
        long now = System.currentTimeMillis();
        long lookAhead = now + 31536000000L; // one year
        long fromTime = lastProcessedTime;

        // Search events with hasReminder=1 and overlapping the time window.
        // Skipped while a reindex is running.
        if (!CalendarSearch.INSTANCE.getSearch().isReindexRunning()) {
            scanSearchEvents(fromTime, lookAhead);
        }

        // Recurring events may have masters that start earlier but still have relevant future occurrences.
        scanRecurringStorage(lookAhead);

        // Future events may be backed by API providers instead of file storage.
        scanProviderEvents(fromTime, lookAhead);
    }

    /**
     * Scan file-stored events via the search index for reminders in the given time window.
     *
     * @param fromTime start of the window (epoch millis)
     * @param lookAhead end of the window (epoch millis)
     */
    private void scanSearchEvents(long fromTime, long lookAhead) {
        SearchCommand command = new SearchCommand(new SearchExpression[0]);
        AndSearchExpression expression = command.getSearchExpression();
        expression.add(new SearchCondition("hasReminder",
                SearchCondition.SearchTermOperator.Equals, Integer.valueOf(1)));
        // End at or after the start of the window and start at or before its end select events
        // that overlap the window.
        expression.add(new SearchCondition("end", SearchCondition.SearchTermOperator.GE, fromTime));
        expression.add(new SearchCondition("start", SearchCondition.SearchTermOperator.LE, lookAhead));

        Set<CalenderEventId> ids = CalendarSearch.INSTANCE.getSearch().simpleSearch(command);
        for (CalenderEventId id : ids) {
            if (!running) {
                return;
            }
            try {
                CalendarEvent event = CalendarStorage.INSTANCE.getEvent(id);
                if (event != null) {
                    scheduleEventReminders(id.getCalendarId(), event);
                }
            } catch (Exception e) {
                CalendarServerPlugin.LOG.error("Failed to load event for reminder scan: " + id, e);
            }
        }
    }

    /**
     * Scan recurring storage-backed events directly.
     * Master recurring events may start in the past while their next occurrences still need reminders.
     */
    private void scanRecurringStorage(long lookAhead) {
        for (GUID calendarGuid : CalendarStorage.INSTANCE.getCalendarIds()) {
            if (!running) {
                return;
            }
            try {
                CalendarMeta meta = CalendarStorage.INSTANCE.getCalendarMeta(calendarGuid);
                // API calendars are skipped here because scanProviderEvents covers them.
                if (meta == null || meta.getType() == CalendarType.API) {
                    continue;
                }
                Iterator<GUID> eventIds = CalendarStorage.INSTANCE.eventIds(calendarGuid);
                while (eventIds.hasNext()) {
                    GUID eventId = eventIds.next();
                    CalendarEvent event = CalendarStorage.INSTANCE.loadEvent(calendarGuid, eventId);
                    // Every stored event starting within the look-ahead is passed on, not only
                    // recurring ones. The key check keeps events already found by the search scan
                    // from being queued twice.
                    if (event != null && event.getStartTime() <= lookAhead) {
                        scheduleEventReminders(calendarGuid, event);
                    }
                }
            } catch (Exception e) {
                CalendarServerPlugin.LOG.warn(
                        "Reminder recurring storage scan failed for calendar " + calendarGuid, e);
            }
        }
    }

    /**
     * Scan API-backed calendars and schedule reminders for events with reminders in the time window.
     *
     * @param fromTime start of the window (epoch millis)
     * @param lookAhead end of the window (epoch millis)
     */
    private void scanProviderEvents(long fromTime, long lookAhead) {
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            for (CalendarProvider provider : ProviderRegistry.getInstance().getProviders()) {
                try {
                    for (CalendarMeta meta : provider.getContributedCalendars(UserManager.PRIVILEGED_ACCOUNT_ID)) {
                        // This return leaves all providers, and the privileged scope is still
                        // closed by try-with-resources.
                        if (!running) {
                            return;
                        }
                        try {
                            for (CalendarEvent event : provider.getEvents(meta.getId(), Instant.ofEpochMilli(fromTime),
                                    Instant.ofEpochMilli(lookAhead)).getEvents()) {
                                List<CalendarEvent.Reminder> reminders = event.getReminders();
                                // This repeats the reminder and status checks of
                                // scheduleEventReminders so cancelled or reminder-less provider
                                // events are skipped early.
                                if (reminders == null || reminders.isEmpty() ||
                                        event.getStatus() == CalendarEvent.Status.CANCELLED) {
                                    continue;
                                }
                                scheduleEventReminders(meta.getId(), event);
                            }
                        } catch (Exception e) {
                            CalendarServerPlugin.LOG.warn(
                                    "Reminder API scan failed for calendar " + meta.getId(), e);
                        }
                    }
                } catch (Exception e) {
                    CalendarServerPlugin.LOG.warn(
                            "Reminder API scan failed for provider " + provider.getProviderType(), e);
                }
            }
        }
    }

    /**
     * Fire a reminder notification for a due entry.
     * Loads the latest event data and creates a notification that is delivered by the calendar's provider.
     *
     * @param entry the due reminder entry
     */
    private void fireReminder(@Nonnull ReminderEntry entry) {
        // This return comes before the try block, so the finally block does not run and
        // lastProcessedTime is not advanced for an entry that was dropped here.
        if (!running) {
            return;
        }
        try {
            // Determine which meta info we need first
            CalendarMeta meta = findCalendarMeta(entry.calendarId());
            if (meta == null) {
                return; // calendar deleted since we registered the entry
            }

            // Load latest event data (may have been modified since we registered the reminder)
            GUID loadId = entry.getRecurrenceId() != null ? entry.getRecurrenceId() : entry.getEventId();
            CalendarEvent event = loadReminderEvent(meta, entry, loadId);
            if (event == null) {
                return; // event deleted
            }

            // If event was cancelled, skip silently
            if (event.getStatus() == CalendarEvent.Status.CANCELLED) {
                return;
            }
            // If the recurring occurrence is excluded, skip silently
            if (entry.getRecurrenceId() != null && event.getRecurrence() != null
                    && event.getRecurrence().isExcluded(entry.occurrenceStart())) {
                return;
            }
            // If the reminder config was removed, skip silently
            List<CalendarEvent.Reminder> reminders = event.getReminders();
            // The index and lead time must still match the stored entry. If the reminder list was
            // edited, the reminder is skipped here; the update callback has already queued entries
            // for the new settings.
            if (reminders == null || entry.getReminderIndex() >= reminders.size()) {
                return;
            }
            CalendarEvent.Reminder current = reminders.get(entry.getReminderIndex());
            if (current.getBefore() != entry.getBeforeMillis()) {
                return;
            }

            String summary = event.getSummary() != null ? event.getSummary() : "";
            String title = CalendarServerPlugin.SERVER_MSG.getMsg("calendar.reminder.title", summary);

            boolean allDay = event.isAllDay();
            String dateStr;
            if (allDay) {
                dateStr = formatDate(entry.occurrenceStart(), event.getTimezone());
            } else {
                dateStr = formatDateTime(entry.occurrenceStart(), event.getTimezone());
            }
            String msgKey = allDay ? "calendar.reminder.message.allday" : "calendar.reminder.message";
            String message = CalendarServerPlugin.SERVER_MSG.getMsg(msgKey, summary, dateStr);
            String description = event.getDescription();
            if (description != null && !description.isEmpty()) {
                message = message + "\n\n" + description;
            }

            Notification notification = new Notification(title, message);
            notification.setGroupingKey(CalendarReminderNotificationGroup.GROUPING_KEY);
            // The target is calendar/popover/<calendarId>/<eventId>/<occurrenceStart in epoch ms>.
            notification.setTargetUrl("calendar/popover/" + entry.calendarId().toString()
                    + "/" + event.getId().toString() + "/" + entry.occurrenceStart());
            notification.setCritical(false);
            notification.setPermanent(false);

            // Let the provider handle the reminder delivery
            String providerType = meta.getProviderType();
            CalendarProvider provider = ProviderRegistry.getInstance().getProvider(providerType);
            // Without a provider nothing is sent, but the finally block still advances the
            // watermark.
            if (provider != null) {
                provider.sendEventReminder(entry.calendarId(), event, notification,
                        CalendarReminderService::sendReminderNotification);
            }
        } catch (Exception e) {
            CalendarServerPlugin.LOG.warn("Failed to fire reminder for event " + entry.getEventId(), e);
        } finally {
            // The watermark advances even when the entry was skipped, was not delivered or threw,
            // so a failed reminder is never retried.
            advanceLastProcessed(entry);
        }
    }

    /**
     * Advance {@link #lastProcessedTime} to at least {@code entry.getFireTime()} and persist the updated state.
     * Called in the {@code finally} block of {@link #fireReminder}.
     *
     * @param entry the entry that was just processed (or skipped)
     */
    private void advanceLastProcessed(@Nonnull ReminderEntry entry) {
        lastProcessedTime = Math.max(lastProcessedTime, entry.getFireTime());
        CalendarStorage.INSTANCE.saveReminderState(new CalendarStorage.ReminderState(lastProcessedTime));
    }

    /**
     * Find the {@link CalendarMeta} for a calendar GUID. Checks storage-backed calendars first,
     * then falls back to API providers.
     *
     * @param calendarGuid the calendar GUID to look up
     * @return the meta, or {@code null} if not found
     */
    private static @Nullable CalendarMeta findCalendarMeta(@Nonnull GUID calendarGuid) throws Exception {
        // Fast path: storage-backed calendar (no privileges needed)
        CalendarMeta meta = CalendarStorage.INSTANCE.getCalendarMeta(calendarGuid);
        if (meta != null) {
            return meta;
        }
        // Slow path: search API providers
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            for (CalendarProvider p : ProviderRegistry.getInstance().getProviders()) {
                for (CalendarMeta m : p.getContributedCalendars(UserManager.PRIVILEGED_ACCOUNT_ID)) {
                    if (calendarGuid.equals(m.getId())) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Load the latest event data for a reminder.
     * For storage-backed events, loads from storage. For API events, searches via provider.
     *
     * @param meta the calendar's metadata
     * @param entry the reminder entry (contains occurrenceStart for API recurring event lookup)
     * @param loadId the event ID to load (master ID for recurring, event ID for single)
     * @return the loaded event, or {@code null} if not found
     */
    private static @Nullable CalendarEvent loadReminderEvent(@Nonnull CalendarMeta meta,
                                                              @Nonnull ReminderEntry entry,
                                                              @Nonnull GUID loadId) throws Exception {
        if (meta.getType() != CalendarType.API) {
            // Storage-backed: load directly by ID, no privileges needed
            return CalendarStorage.INSTANCE.loadEvent(entry.calendarId(), loadId);
        }
        // API-backed: search events in a tight window around occurrenceStart to find the change instance
        CalendarProvider provider = ProviderRegistry.getInstance().getProvider(meta.getProviderType());
        if (provider == null) {
            return null;
        }
        long from = entry.occurrenceStart();
        List<CalendarEvent> events;
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            // The window is 1 ms on each side of the occurrence start, so only instances starting
            // at exactly that time come back.
            events = provider.getEvents(entry.calendarId(), Instant.ofEpochMilli(from - 1),
                    Instant.ofEpochMilli(from + 1)).getEvents();
        }
        for (CalendarEvent e : events) {
            // A match on the entry's event id, on loadId, or on a master id equal to loadId
            // accepts either the single event or a changed instance of the series.
            if (entry.getEventId().equals(e.getId())
                    || loadId.equals(e.getId())
                    || loadId.equals(e.getMasterId())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Format a date for display in a reminder notification.
     *
     * @param epochMillis the date in UTC epoch millis
     * @param timezoneId the event's timezone (may be null for UTC)
     * @return formatted date string
     */
    private static String formatDate(long epochMillis, @Nullable String timezoneId) {
        ZoneId zone = resolveZone(timezoneId);
        return Instant.ofEpochMilli(epochMillis).atZone(zone)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    /**
     * Format a date-time for display in a reminder notification.
     *
     * @param epochMillis the date-time in UTC epoch millis
     * @param timezoneId the event's timezone (may be null for UTC)
     * @return formatted date-time string
     */
    private static String formatDateTime(long epochMillis, @Nullable String timezoneId) {
        ZoneId zone = resolveZone(timezoneId);
        return Instant.ofEpochMilli(epochMillis).atZone(zone)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    /**
     * Resolve a timezone ID to a {@link ZoneId}.
     *
     * @param timezoneId the IANA timezone ID (may be null)
     * @return the resolved zone, or UTC if null/invalid
     */
    private static @Nonnull ZoneId resolveZone(@Nullable String timezoneId) {
        if (timezoneId != null) {
            try {
                return ZoneId.of(timezoneId);
            } catch (Exception e) {
                CalendarServerPlugin.LOG.warn("Invalid timezone: " + timezoneId + ", falling back to UTC", e);
            }
        }
        // A null or unparsable zone id falls back to UTC; an unparsable one is logged first.
        return ZoneId.of("UTC");
    }

    /**
     * Timer task that fires reminders and reschedules.
     */
    class ReminderTimerTask extends DefaultTimerTask {

        @Override
        public void runImpl() {
            processDueEntries(System.currentTimeMillis());
        }

        /**
         * Process all reminder entries that are due at the given time.
         * Package-private for testing.
         *
         * @param now the effective current time (epoch millis)
         */
        void processDueEntries(long now) {
            if (!running) {
                return;
            }

            // Use tryLock so only one cluster node processes reminders
            try (ServerLock lock = Persistence.getInstance().tryLock("calendar-reminder")) {
                if (lock == null) {
                    // Another node holds the lock, try again in a bit
                    scheduleNextCheck();
                    return;
                }

                // Pop all due entries atomically to prevent duplicate firing from concurrent mutations
                List<ReminderEntry> dueEntries = new ArrayList<>();
                synchronized (pendingReminders) {
                    ReminderEntry head;
                    while ((head = pendingReminders.peek()) != null && head.getFireTime() <= now) {
                        dueEntries.add(pendingReminders.poll());
                        scheduledKeys.remove(head.reminderKey());
                    }
                }

                for (ReminderEntry entry : dueEntries) {
                    fireReminder(entry);
                }

                // This is read after firing, so the broadcast carries the watermark already
                // advanced by each fired entry.
                long currentLastProcessed = lastProcessedTime;
                // Nothing is broadcast when no entry was due, for example on the hourly idle
                // check.
                if (!dueEntries.isEmpty()) {
                    // Broadcast state update to other nodes
                    Persistence.getInstance().sendEvent(new CalendarManager.CalendarNodeEvent(
                            CalendarManager.CalendarEventType.REMINDER_PROCESSED, null, null, null, null, null, null,
                            currentLastProcessed, null));
                }

                // Refresh the pending reminders when the queue is empty or the next entry
                // is more than 30 minutes away.
                boolean needsExtension;
                synchronized (pendingReminders) {
                    ReminderEntry queueHead = pendingReminders.peek();
                    // 30 * 60_000 is 1800000 ms, so a refresh runs when the earliest entry is more
                    // than 30 minutes ahead or the queue is empty.
                    needsExtension = queueHead == null || queueHead.getFireTime() > now + 30 * 60_000L;
                }
                if (needsExtension) {
                    // Run the refresh off the timer thread
                    ForkJoinPool.commonPool().execute(() -> {
                        refreshPendingReminders();
                        scheduleNextCheck();
                    });
                } else {
                    scheduleNextCheck();
                }
            }
        }
    }

    /**
     * Internal record for a scheduled reminder entry.
     *
     * @param occurrenceStart epoch ms of the event instance this reminder belongs to (master start for non-recurring).
     *                        Used for reminderKey().
     */
    private record ReminderEntry(
            long fireTime,
            @Nonnull GUID calendarId,
            @Nonnull GUID eventId,
            @Nullable GUID recurrenceId,
            int reminderIndex,
            long beforeMillis,
            long occurrenceStart) {

        /**
         * Get the deduplication key for this reminder entry.
         *
         * @return unique key string
         */
        @Nonnull
        String reminderKey() {
            // The key is calendarId|seriesId|reminderIndex|beforeMillis|occurrenceStart, where
            // seriesId is recurrenceId when set and eventId otherwise. removeCalendarReminders
            // matches the "calendarId|" prefix and removeEventReminders matches
            // "calendarId|eventId|", so the first two fields must keep their order. For example,
            // reminder 0, 15 minutes before an occurrence at 1700000000000, gives
            // "cal|evt|0|900000|1700000000000".
            return calendarId + "|" + (recurrenceId != null ? recurrenceId : eventId)
                    + "|" + reminderIndex + "|" + beforeMillis + "|" + occurrenceStart;
        }

        public long getFireTime() {
            return fireTime;
        }

        public @Nonnull GUID calendarId() {
            return calendarId;
        }

        public @Nonnull GUID getEventId() {
            return eventId;
        }

        public @Nullable GUID getRecurrenceId() {
            return recurrenceId;
        }

        public int getReminderIndex() {
            return reminderIndex;
        }

        public long getBeforeMillis() {
            return beforeMillis;
        }

        public long occurrenceStart() {
            return occurrenceStart;
        }
    }

    // User view settings key
    private static final BinaryDataKey userSettingsKey = new BinaryDataKey("globalUserViewSettings", false, false);

    /**
     * Notification callback that sends the notification <em>only</em> when the user has reminder enabled
     * for the given calendar. Passed to {@link CalendarProvider#sendEventReminder} as the delivery callback.
     *
     * @param userId     the recipient user's GUID
     * @param calendarId the calendar GUID (used for per-calendar preference lookup)
     * @param n          the notification to send
     */
    public static void sendReminderNotification(@Nonnull GUID userId, @Nonnull GUID calendarId,
            @Nonnull Notification n) {
        if (isReminderEnabled(userId, calendarId)) {
            NotificationManager.getInstance().sendNotification(userId, n);
        }
    }

    /**
     * Determine whether the user has calendar reminders enabled for the given calendar.
     * <ol>
     *   <li>If the user has an explicit entry in {@code calendarNotificationsEnabled}, that value is returned.</li>
     *   <li>Otherwise, fall back to {@code CalendarMeta.reminderDefault}.</li>
     * </ol>
     *
     * @param userId     the recipient user's GUID
     * @param calendarId the calendar GUID
     * @return {@code true} if the reminder notification should be delivered to the user
     */
    static boolean isReminderEnabled(@Nonnull GUID userId, @Nonnull GUID calendarId) {
        Boolean pref = loadUserNotificationPref(userId, calendarId);
        if (pref != null) {
            return pref;
        }
        // No explicit user preference: fall back to the calendar's own reminderDefault.
        try {
            CalendarMeta meta = findCalendarMeta(calendarId);
            // A calendar whose meta is not found counts as disabled.
            return meta != null && meta.isReminderDefault();
        } catch (Exception e) {
            CalendarServerPlugin.LOG.warn(
                    "Failed to load reminder default for calendar " + calendarId, e);
            // When the default cannot be read, the notification is withheld.
            return false;
        }
    }

    private static @Nullable Boolean loadUserNotificationPref(@Nonnull GUID userId, @Nonnull GUID calendarId) {
        try (InputStream is = UserManager.getInstance().getBinaryData(userId, userSettingsKey)) {
            if (is == null) {
                return null; // no explicit preference stored
            }
            String json = IOFunctions.readString(is, StandardCharsets.UTF_8);
            if (json == null || json.isEmpty()) {
                return null; // no explicit preference stored
            }
            Json parser = new Json();
            @SuppressWarnings("unchecked")
            Map<String, Object> settings = (Map<String, Object>) parser.fromJson(json, HashMap.class);
            Object pref = settings.get("calendarNotificationsEnabled");
            // Only a Boolean stored under the calendar id counts as an explicit choice; any other
            // value falls back to the calendar default.
            if (pref instanceof Map<?, ?> map && map.get(calendarId.toString()) instanceof Boolean b) {
                return b; // explicit user preference
            }
        } catch (Exception e) {
            CalendarServerPlugin.LOG.warn(
                    "Failed to load user calendar notification pref for user " + userId, e);
        }
        // A read or parse failure is treated like a missing preference, so the calendar default
        // decides.
        return null; // no explicit user preference
    }
}
