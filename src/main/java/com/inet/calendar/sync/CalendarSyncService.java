/*
 * Runs external-calendar syncs on one scheduled executor, periodically per calendar or on manual
 * request, handing provider work to a SyncDriver picked by the source's type string. start must be
 * called first: before it, scheduleSync does nothing and requestSync throws. Each run claims the
 * calendar in runningGuids, takes a named persistence lock, refreshes remote name, color and
 * read-only flag, calls runSync and records the outcome in states, listener events and the sync
 * event log. stopSync bumps a per-calendar generation and sets a cancelled flag, so older tasks
 * turn stale; requests arriving during an older-generation run are queued and rerun afterwards.
 */
package com.inet.calendar.sync;

import com.inet.annotations.JsonData;
import com.inet.calendar.CalendarException;
import com.inet.calendar.CalendarManager;
import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.eventlog.CalendarSyncEventType;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.calendar.model.JobState;
import com.inet.calendar.provider.CalendarStyle;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.calendar.storage.CalendarStorage;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.thread.ServerLock;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs sync jobs triggered by the scheduler or on manual request.
 */
public final class CalendarSyncService {

    /**
     * Drivers keyed by the provider type string from ExternalSourceConfig.getType; registering the
     * same type again replaces the earlier driver.
     */
    private final Map<String, SyncDriver> drivers = new ConcurrentHashMap<>();

    /**
     * Last known snapshot per calendar, replaced as a whole on each change; entries outlive runs
     * and feed calcInitialDelay.
     */
    private final Map<GUID, SyncState> states = new ConcurrentHashMap<>();

    /**
     * Future of the periodic task per calendar; scheduleSync and stopSync remove and cancel the
     * entry.
     */
    private final Map<GUID, ScheduledFuture<?>> scheduledSyncs = new ConcurrentHashMap<>();

    /**
     * Calendars with a run in flight; every path adds here before running, so add acts as a
     * test-and-set allowing one executing SyncTask per calendar until its finally block.
     */
    private final Set<GUID> runningGuids = ConcurrentHashMap.newKeySet();

    /**
     * Generation of the run currently holding the runningGuids claim, compared by requestSync to
     * decide whether a new request must be queued.
     */
    private final Map<GUID, Long> runGenerations = new ConcurrentHashMap<>();

    /**
     * Calendars whose manual request arrived during a run of an older generation; drained by
     * rescheduleIfPending when that run ends.
     */
    private final Set<GUID> pendingRequests = ConcurrentHashMap.newKeySet();

    /**
     * Calendars stopped via stopSync; the flag stays until the next scheduleSync or requestSync
     * clears it in beginGeneration.
     */
    private final Set<GUID> cancelled = ConcurrentHashMap.newKeySet();

    /**
     * Per-calendar counter raised by each stop, absent meaning 0; tasks keep the value from their
     * creation and become stale once it moves on.
     */
    private final Map<GUID, Long> generations = new ConcurrentHashMap<>();

    /**
     * Null until start; scheduleSync, requestSync and rescheduleIfPending use the null check as
     * the not-started test.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Starts the synchronization service.
     */
    public void start() {
        // A second call keeps the existing executor and its threads.
        if (executor != null) {
            return;
        }
        // Initialize the calendar search/indexing
        CalendarSearch.INSTANCE.getSearch();

        // One core thread; threads are daemon so queued syncs do not keep the JVM alive.
        ScheduledThreadPoolExecutor newExecutor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "CalendarSyncService");
            thread.setDaemon(true);
            return thread;
        });

        newExecutor.setMaximumPoolSize(5);
        newExecutor.setKeepAliveTime(60, TimeUnit.SECONDS);
        this.executor = newExecutor;
    }

    /**
     * Registers a sync driver for a provider type.
     *
     * @param type   provider type identifier
     * @param driver driver implementation
     */
    public void registerDriver(@Nonnull String type, @Nonnull SyncDriver driver) {
        drivers.put(Objects.requireNonNull(type), Objects.requireNonNull(driver));
    }

    /**
     * Returns true when a sync driver exists for the given type identifier.
     *
     * @param type driver type identifier
     * @return true when a driver is registered
     */
    public boolean hasDriver(@Nonnull String type) {
        return drivers.containsKey(type);
    }

    /**
     * Schedules or reschedules periodic sync for a calendar.
     *
     * @param guid   calendar identifier
     * @param config external source configuration
     */
    public void scheduleSync(@Nonnull GUID guid, @Nonnull ExternalSourceConfig config) {
        if (executor == null) {
            return;
        }

        // The earlier periodic task is cancelled without interrupting a run in progress;
        // cancelling before validation means an invalid interval also leaves no schedule behind.
        ScheduledFuture<?> existing = scheduledSyncs.remove(guid);
        if (existing != null) {
            existing.cancel(false);
        }

        if (!ExternalSourceConfig.isValidSyncInterval(config.getSyncIntervalSeconds())) {
            CalendarServerPlugin.LOG.warn("Ignoring invalid synchronization interval for external calendar " + guid);
            return;
        }

        // Clears a previous stop but leaves the generation unchanged, so the new task is not stale
        // and a run already in flight is not invalidated.
        long generation = beginGeneration(guid);
        // Seconds to milliseconds in long arithmetic, e.g. 900 s gives 900000 ms.
        long intervalMillis = config.getSyncIntervalSeconds() * 1000L;
        long initialDelay = calcInitialDelay(guid, intervalMillis);
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(
                new SyncTask(guid, generation),
                initialDelay,
                intervalMillis,
                TimeUnit.MILLISECONDS);
        scheduledSyncs.put(guid, future);

        // Keeps lastRun and lastError from the earlier snapshot, records nextRun as now plus the
        // initial delay, and sets IDLE even while a run is active.
        SyncState previous = states.get(guid);
        states.put(guid, new SyncState(guid, JobState.IDLE,
                previous != null ? previous.getLastRun() : null,
                Instant.now().plusMillis(initialDelay),
                previous != null ? previous.getLastError() : null));
    }

    /**
     * Calculates initial delay for scheduled sync execution.
     */
    private long calcInitialDelay(@Nonnull GUID guid, long intervalMillis) {
        SyncState previous = states.get(guid);
        // Without a recorded last run the first sync waits one full interval.
        if (previous == null || previous.getLastRun() == null) {
            return intervalMillis;
        }

        // Otherwise the rest of the interval since the last run, clamped at zero: with 900000 ms
        // and a run 300000 ms ago the delay is 600000; a run 1000000 ms ago gives 0, an immediate
        // start.
        long elapsed = Instant.now().toEpochMilli() - previous.getLastRun().toEpochMilli();
        return Math.max(0, intervalMillis - elapsed);
    }

    /**
     * Stops scheduled synchronization for a calendar.
     *
     * @param guid calendar identifier
     */
    public void stopSync(@Nonnull GUID guid) {
        // Marking cancelled first bumps the generation, so a task already running sees itself as
        // stale at its next check, independent of the future below.
        markCancelled(guid);
        ScheduledFuture<?> existing = scheduledSyncs.remove(guid);
        if (existing != null) {
            // Interrupts a periodic run in progress; a manual run has no entry here and is stopped
            // only through its stale checks.
            existing.cancel(true);
        }
    }

    /**
     * Stops scheduled synchronization and removes cached state for a calendar.
     */
    public void resetSync(@Nonnull GUID guid) {
        stopSync(guid);
        // Dropping the snapshot makes getState report a fresh IDLE state and makes the next
        // scheduleSync wait a full interval, as calcInitialDelay then finds no last run.
        states.remove(guid);
        // -1 marks an event without a duration, so logSyncEvent omits durationMillis.
        logSyncEvent(CalendarSyncEventType.SyncResetRequested, guid, null, null, null, -1);
    }

    /**
     * Returns whether synchronization was cancelled for the calendar.
     *
     * @param guid calendar identifier
     * @return true if cancelled
     */
    public boolean isCancelled(@Nonnull GUID guid) {
        return cancelled.contains(guid);
    }

    /**
     * Triggers an immediate manual sync.
     *
     * @param guid calendar identifier
     */
    public void requestSync(@Nonnull GUID guid) {
        if (executor == null) {
            throw new IllegalStateException(CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.sync.not.started"));
        }

        // Clears a previous stop, so a manual request runs for a stopped calendar without
        // restoring its periodic schedule.
        long generation = beginGeneration(guid);
        // Logged before the running check, so requests that get merged into an active run are
        // recorded too.
        logSyncEvent(CalendarSyncEventType.SyncRequested, guid, null, null, null, -1);
        // Claim failed because another run is active. If that run has the current generation the
        // request is dropped as already covered; if it started before a stop, the request is
        // queued for rescheduleIfPending.
        if (!runningGuids.add(guid)) {
            Long runningGeneration = runGenerations.get(guid);
            if (runningGeneration != null && runningGeneration.longValue() != generation) {
                pendingRequests.add(guid);
            }
            return;
        }

        // Stored before submission so a request arriving before the task starts already sees this
        // generation.
        runGenerations.put(guid, generation);
        try {
            // Passing true tells execute that the runningGuids claim is already held.
            executor.execute(() -> new SyncTask(guid, generation).execute(true));
        } catch (RuntimeException e) {
            runGenerations.remove(guid);
            runningGuids.remove(guid);
            throw e;
        }
    }

    /**
     * Reads the name, color and read-only flag of the calendar of the specified external source.
     */
    public @Nonnull CalendarStyle fetchCalendarStyle(@Nonnull ExternalSourceConfig config) throws CalendarException {
        // Direct driver lookup outside the task machinery; an unknown type throws
        // IllegalStateException with a localized message instead of CalendarException.
        SyncDriver driver = drivers.get(config.getType());
        if (driver == null) {
            throw new IllegalStateException(
                    CalendarServerPlugin.SERVER_MSG.getMsg("calendar.error.sync.no.driver", config.getType()));
        }
        return driver.fetchCalendarStyle(config);
    }

    /**
     * Returns the current sync state.
     *
     * @param guid calendar identifier
     * @return sync state
     */
    public @Nonnull SyncState getState(@Nonnull GUID guid) {
        // An unknown calendar yields a new IDLE snapshot without times or error, which is not
        // stored.
        return states.getOrDefault(guid, new SyncState(guid, JobState.IDLE, null, null, null));
    }

    /**
     * Loads external source configuration for a calendar.
     */
    private @Nullable ExternalSourceConfig loadExternalSource(@Nonnull GUID guid) {
        CalendarMeta meta = loadMeta(guid);
        // Missing metadata and a missing external source both come back as null, which SyncTask
        // reports as an ERROR run.
        if (meta == null) {
            return null;
        }

        return meta.getExternalSource();
    }

    /**
     * Loads calendar metadata for a calendar.
     */
    private @Nullable CalendarMeta loadMeta(@Nonnull GUID guid) {
        try {
            return CalendarStorage.INSTANCE.getCalendarMeta(guid);
        } catch (CalendarException e) {
            // Storage failures are logged and reduced to null, so callers cannot tell them from a
            // missing calendar.
            CalendarServerPlugin.LOG.error(e);
            return null;
        }
    }

    /**
     * Sync task executed by scheduler or manual trigger.
     */
    private class SyncTask implements Runnable {

        private final GUID guid;

        /**
         * Value of generations when the task was created; a later stop makes it differ and the
         * task stale.
         */
        private final long generation;

        /**
         * Count of thrown failures. A periodic task reuses one instance for every tick, so the
         * count spans runs; each manual request builds a new instance that starts at zero.
         */
        private int retryCount;

        /**
         * Creates a sync task for the supplied calendar.
         *
         * @param guid       calendar identifier
         * @param generation reset generation this task belongs to
         */
        SyncTask(@Nonnull GUID guid, long generation) {
            this.guid = guid;
            this.generation = generation;
        }

        @Override
        public void run() {
            // Periodic ticks come through here and must claim runningGuids themselves.
            execute(false);
        }

        void execute(boolean manual) {
            // Start time for the durationMillis of every logged outcome.
            long startMillis = System.currentTimeMillis();
            if (!manual) {
                // Returns here skip the finally block, as nothing has been claimed yet that would
                // need releasing.
                if (isStale()) {
                    return;
                }
                // A tick that finds another run active is skipped; the next tick tries again.
                if (!runningGuids.add(guid)) {
                    return;
                }
            }
            // For manual runs this repeats the value the submitter already stored.
            runGenerations.put(guid, generation);

            // From here every exit, early returns included, passes the finally block that releases
            // the claim and drains pending requests.
            try {
                // Checked again after claiming, since a stop may have come between the first check
                // and the claim or while a manual task waited in the queue.
                if (isStale()) {
                    return;
                }
                // Skip sync if search index reindex is running
                if (CalendarSearch.INSTANCE.getSearch().isReindexRunning()) {
                    // Skipped silently: no state, notification or log entry is written and
                    // retryCount is untouched.
                    return;
                }

                // Lock named after the calendar, held for the whole sync; a null lock ends the run
                // without any state change, and try-with-resources skips close for a null
                // resource.
                try (ServerLock lock = Persistence.getInstance().tryLock("calendar-sync-" + guid)) {
                    if (lock == null) {
                        return;
                    }
                    // RUNNING keeps the previous times but clears lastError.
                    SyncState previous = states.get(guid);
                    states.put(guid, new SyncState(guid, JobState.RUNNING,
                            previous != null ? previous.getLastRun() : null,
                            previous != null ? previous.getNextRun() : null, null));
                    CalendarManager.getInstance().fireSyncStatusChanged(guid, JobState.RUNNING, null, null);
                    ExternalSourceConfig config = loadExternalSource(guid);
                    logSyncEvent(CalendarSyncEventType.SyncStarted, guid, config, JobState.RUNNING.name(), null, -1);
                    // Stale checks follow each step that may block, so a stop during that step
                    // keeps the task from writing state afterwards.
                    if (isStale()) {
                        return;
                    }

                    // A missing config is reported as ERROR without counting a retry, because the
                    // run returns instead of throwing.
                    if (config == null) {
                        String msg = "External source config not found: " + guid;
                        updateState(JobState.ERROR, null, msg);
                        SyncState state = states.get(guid);
                        CalendarManager.getInstance().fireSyncStatusChanged(guid, JobState.ERROR,
                                state != null ? state.getLastRun() : null, msg);
                        logSyncEvent(CalendarSyncEventType.SyncFailed, guid, null, JobState.ERROR.name(), msg,
                                System.currentTimeMillis() - startMillis);
                        return;
                    }

                    SyncDriver driver = drivers.get(config.getType());
                    if (isStale()) {
                        return;
                    }
                    // An unknown type gets the same ERROR reporting as a missing config, with the
                    // config included in the log entry.
                    if (driver == null) {
                        String msg = "No driver registered for type " + config.getType();
                        updateState(JobState.ERROR, null, msg);
                        SyncState state = states.get(guid);
                        CalendarManager.getInstance().fireSyncStatusChanged(guid, JobState.ERROR,
                                state != null ? state.getLastRun() : null, msg);
                        logSyncEvent(CalendarSyncEventType.SyncFailed, guid, config, JobState.ERROR.name(), msg,
                                System.currentTimeMillis() - startMillis);
                        return;
                    }

                    // Read the calendar style via driver
                    try {
                        // Style errors end the run before runSync; as a CalendarException they are
                        // reported without counting a retry.
                        CalendarStyle style = driver.fetchCalendarStyle(config);
                        if (isStale()) {
                            return;
                        }

                        // Update calendar metadata from provider (name, color, read-only)
                        CalendarMeta meta = loadMeta(guid);
                        if (meta != null) {
                            final String providerName = style.getName();
                            final String providerColor = style.getColorWithoutAlpha();
                            final boolean providerReadOnly = style.isReadOnly();

                            // Only remote name, remote color and read-only flag are compared, so
                            // unchanged provider data causes no write.
                            boolean dataChanged = !Objects.equals(meta.getRemoteName(), providerName)
                                    || !Objects.equals(meta.getRemoteColor(), providerColor)
                                    || meta.isReadOnly() != providerReadOnly;

                            if (dataChanged) {
                                // Rebuilt keeping the calendar's own name and color, with only the
                                // three provider fields replaced.
                                meta = new CalendarMeta(meta.getId(), meta.getName(), meta.getColor(),
                                        providerName, providerColor, providerReadOnly,
                                        meta.getType(), meta.getShares(), meta.getExternalSource(),
                                        meta.isReminderDefault());
                                CalendarManager.getInstance().updateCalendar(guid, meta);
                            }
                        }
                    } catch (CalendarException e) {
                        if (isStale()) {
                            return;
                        }
                        // Also reached by a CalendarException from updateCalendar.
                        updateState(JobState.ERROR, null, e.getMessage());
                        SyncState state = states.get(guid);
                        CalendarManager.getInstance().fireSyncStatusChanged(guid, JobState.ERROR,
                                state != null ? state.getLastRun() : null, e.getMessage());
                        logSyncEvent(CalendarSyncEventType.SyncFailed, guid, config, JobState.ERROR.name(),
                                e.getMessage(), System.currentTimeMillis() - startMillis);
                        return;
                    }

                    // A driver failure can come back as a result with ERROR status rather than an
                    // exception.
                    SyncResult result = driver.runSync(config);
                    if (isStale()) {
                        return;
                    }
                    // lastRun is set even when the driver reports ERROR, because a non-null time
                    // is passed to updateState.
                    Instant lastRun = Instant.now();
                    String message = result.getError();
                    updateState(result.getStatus(), lastRun, message);
                    CalendarManager.getInstance().fireSyncStatusChanged(
                            guid,
                            result.getStatus(),
                            lastRun,
                            message);
                    // Any status other than ERROR is logged as SyncFinished.
                    logSyncEvent(result.getStatus() == JobState.ERROR
                            ? CalendarSyncEventType.SyncFailed
                            : CalendarSyncEventType.SyncFinished,
                            guid, config, result.getStatus().name(), message,
                            System.currentTimeMillis() - startMillis);
                    // Any completed runSync call, even one reporting ERROR, resets the counter, so
                    // only consecutive thrown failures reach the limit.
                    retryCount = 0;
                }
            } catch (Throwable t) {
                // A stale task swallows the failure without touching state.
                if (isStale()) {
                    return;
                }
                retryCount++;
                String msg = t.getMessage();
                // Messageless exceptions are reported by class name, e.g. a bare
                // NullPointerException gives NullPointerException.
                if (msg == null || msg.isEmpty()) {
                    msg = t.getClass().getSimpleName();
                }
                // The fourth consecutive failure of a periodic task (count 4 > 3) stops the
                // calendar, cancelling this future and invalidating the generation; the error
                // state below is still written because staleness was checked earlier.
                if (retryCount > 3) {
                    stopSync(guid);
                    msg = "Max retries exceeded: " + msg;
                }
                updateState(JobState.ERROR, null, msg);
                SyncState state = states.get(guid);
                CalendarManager.getInstance().fireSyncStatusChanged(
                        guid,
                        JobState.ERROR,
                        state != null ? state.getLastRun() : null,
                        msg);
                logSyncEvent(CalendarSyncEventType.SyncFailed, guid, null, JobState.ERROR.name(), msg,
                        System.currentTimeMillis() - startMillis);
            } finally {
                // Releasing the claim before rescheduleIfPending lets that call claim the calendar
                // for the queued request.
                runGenerations.remove(guid);
                runningGuids.remove(guid);
                rescheduleIfPending();
            }
        }

        /**
         * Schedules another manual sync if one was requested while this run was active.
         */
        private void rescheduleIfPending() {
            // remove both tests and consumes the pending mark, so one queued request triggers at
            // most one rerun; a stop or a missing executor drops it.
            if (!pendingRequests.remove(guid) || cancelled.contains(guid) || executor == null) {
                return;
            }

            // Uses the current generation, not this task's, so the rerun is not stale after the
            // stop that caused the request to be queued.
            long nextGeneration = getGeneration(guid);
            // Another run claimed the calendar in between; the mark is put back so that run's
            // finally block handles it.
            if (!runningGuids.add(guid)) {
                pendingRequests.add(guid);
                return;
            }

            runGenerations.put(guid, nextGeneration);
            try {
                executor.execute(() -> new SyncTask(guid, nextGeneration).execute(true));
            } catch (RuntimeException e) {
                runGenerations.remove(guid);
                runningGuids.remove(guid);
                throw e;
            }
        }

        /**
         * Returns whether this task has been superseded by a scheduling reset.
         *
         * @return {@code true} if the task should not update state or sync data
         */
        private boolean isStale() {
            // Stale if stopped now, or if any stop happened since creation even when a later
            // schedule or request cleared the cancelled flag.
            return cancelled.contains(guid) || generation != getGeneration(guid);
        }

        /**
         * Updates cached state while preserving existing schedule information.
         */
        private void updateState(@Nonnull JobState status, @Nullable Instant lastRun, @Nullable String lastError) {
            SyncState previous = states.get(guid);
            Instant nextRun = previous != null ? previous.getNextRun() : null;
            // Errors without a run time keep the previous lastRun; nextRun is always carried over,
            // so runs never move it themselves.
            if (lastRun == null && previous != null && status == JobState.ERROR) {
                lastRun = previous.getLastRun();
            }
            states.put(guid, new SyncState(guid, status, lastRun, nextRun, lastError));
        }
    }

    /**
     * Clears the cancelled flag and returns the current reset generation for the supplied calendar.
     */
    private long beginGeneration(@Nonnull GUID guid) {
        // Only clears the flag; the generation stays, so tasks invalidated by earlier stops remain
        // stale.
        cancelled.remove(guid);
        return getGeneration(guid);
    }

    /**
     * Advances the reset generation and marks the calendar as cancelled.
     */
    private void markCancelled(@Nonnull GUID guid) {
        cancelled.add(guid);
        // Absent counts as 0, so the first stop stores 1 and the next 2.
        generations.merge(guid, 1L, Long::sum);
    }

    /**
     * Returns the current reset generation for the supplied calendar.
     */
    private long getGeneration(@Nonnull GUID guid) {
        return generations.getOrDefault(guid, 0L).longValue();
    }

    /**
     * Writes a calendar sync event log entry.
     */
    private void logSyncEvent(@Nonnull CalendarSyncEventType eventType, @Nonnull GUID guid,
                              @Nullable ExternalSourceConfig config, @Nullable String status, @Nullable String error,
                              long durationMillis) {
        try {
            // Metadata is loaded for every entry, even when a config is given, because
            // eventType.log takes it as well; a null result is passed on.
            CalendarMeta meta = loadMeta(guid);
            ExternalSourceConfig externalSource = config;
            if (externalSource == null && meta != null) {
                externalSource = meta.getExternalSource();
            }
            // Settings start from the source configuration; status, error and duration are added
            // only when present.
            Map<String, Object> settings = CalendarSyncEventType.syncSettings(externalSource);
            if (status != null) {
                settings.put("status", status);
            }
            if (error != null && !error.isEmpty()) {
                // The error text passes through redactSecrets before storing, since messages come
                // from driver and exception texts.
                settings.put("error", CalendarSyncEventType.redactSecrets(error));
            }
            // Callers pass -1 to omit the duration, while 0 is still recorded.
            if (durationMillis >= 0) {
                settings.put("durationMillis", durationMillis);
            }
            eventType.log(meta, guid, settings);
        } catch (Throwable t) {
            // Logging failures only produce a warning, so they never abort or alter a sync run.
            CalendarServerPlugin.LOG.warn("Couldn't add calendar sync event log entry for " + guid, t);
        }
    }

    /**
     * Result of a sync driver execution.
     */
    @JsonData
    public static final class SyncResult {
        /**
         * Becomes the cached status and chooses between SyncFailed and SyncFinished in execute.
         */
        @Nonnull
        private final JobState status;
        /**
         * Becomes lastError and the notification message; may be null on success.
         */
        @Nullable
        private final String error;

        /**
         * Creates a sync result.
         *
         * @param status sync status
         * @param error  optional error message
         */
        public SyncResult(@Nonnull JobState status, @Nullable String error) {
            this.status = status;
            this.error = error;
        }

        /**
         * @return sync status
         */
        public @Nonnull JobState getStatus() {
            return status;
        }

        /**
         * @return optional error message
         */
        public @Nullable String getError() {
            return error;
        }
    }

    /**
     * Immutable sync state snapshot for a calendar.
     */
    public static final class SyncState {
        @Nonnull
        private final GUID guid;
        @Nonnull
        private final JobState status;
        /**
         * Set by each completed driver run and kept through error outcomes that carry no run time.
         */
        @Nullable
        private final Instant lastRun;
        /**
         * Set only by scheduleSync to now plus the initial delay and carried over by every later
         * snapshot.
         */
        @Nullable
        private final Instant nextRun;
        /**
         * Cleared when a run starts and set by error outcomes or a driver message.
         */
        @Nullable
        private final String lastError;

        /**
         * Creates a sync state snapshot.
         *
         * @param guid      calendar identifier
         * @param status    current sync status
         * @param lastRun   timestamp for the last sync completion
         * @param nextRun   timestamp for the next scheduled sync
         * @param lastError last error message
         */
        public SyncState(@Nonnull GUID guid, @Nonnull JobState status,
                         @Nullable Instant lastRun, @Nullable Instant nextRun, @Nullable String lastError) {
            this.guid = guid;
            this.status = status;
            this.lastRun = lastRun;
            this.nextRun = nextRun;
            this.lastError = lastError;
        }

        /**
         * @return calendar identifier
         */
        public @Nonnull GUID getGuid() {
            return guid;
        }

        /**
         * @return current sync status
         */
        public @Nonnull JobState getStatus() {
            return status;
        }

        /**
         * @return timestamp for the last sync completion
         */
        public @Nullable Instant getLastRun() {
            return lastRun;
        }

        /**
         * @return timestamp for the next scheduled sync
         */
        public @Nullable Instant getNextRun() {
            return nextRun;
        }

        /**
         * @return last error message
         */
        public @Nullable String getLastError() {
            return lastError;
        }
    }
}
