package com.inet.calendar.taskplanner.server.trigger;

import com.inet.calendar.CalendarException;
import com.inet.calendar.taskplanner.server.series.CalendarSeries;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.time.AbstractTimeTrigger;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Trigger} that triggers when an event of a calendar starts
 *
 */
public class CalendarTrigger extends AbstractTimeTrigger {

    /**
     * Replaced as a whole on every refresh and after every run, never changed in place.
     * calculateNextExecutionTime picks the next event from this list.
     */
    private List<Map<String, String>> events = new ArrayList<>();

    private URL sourceUrl;

    private GUID calendarId;

    private long offsetMinutes;

    private boolean relativeToEnd;

    private CalendarEventFilter filter;

    /**
     * Set by calculateNextExecutionTime to the event that the scheduled time belongs to, and
     * handed to the action in runAction. It is null when no upcoming event was found.
     */
    private Map<String, String> nextEvent = new HashMap<>();

    /**
     * Static and not final, so one value applies to every calendar trigger. 30 * 1000 = 30,000 ms
     * between reloads of the events.
     */
    static long refreshIntervalMillis = 30 * 1000L; //30 seconds

    private Timer refreshTimer;

    private GUID ownerId;

    /**
     * Creates CalendarTrigger, which triggers when an event of a calendar starts
     *
     * @param source to read from
     * @param offsetMinutes minutes to substract from start time
     * @param relativeToEnd if the trigger time counts from the end of an event instead of its start
     * @param filter filter for calendar events
     */
    public CalendarTrigger( final String source,
                            long offsetMinutes,
                            boolean relativeToEnd,
                            @Nonnull CalendarEventFilter filter ) {
        this.sourceUrl = IOFunctions.getURLFromString( source );
        this.calendarId = null;
        this.offsetMinutes = offsetMinutes;
        this.relativeToEnd = relativeToEnd;
        this.filter = Objects.requireNonNull( filter );
    }

    /**
     * Creates CalendarTrigger for an internal calendar, which triggers when an event of a calendar starts
     *
     * @param calendarId to read from
     * @param offsetMinutes minutes to substract from start time
     * @param relativeToEnd if the trigger time counts from the end of an event instead of its start
     * @param filter filter for calendar events
     */
    public CalendarTrigger( @Nullable GUID calendarId,
                            long offsetMinutes,
                            boolean relativeToEnd,
                            @Nonnull CalendarEventFilter filter ) {
        this.sourceUrl = null;
        this.calendarId = calendarId;
        this.offsetMinutes = offsetMinutes;
        this.relativeToEnd = relativeToEnd;
        this.filter = Objects.requireNonNull( filter );
    }

    /**
     * Fetch all CalendarEvents between now and the end of the time period we analyze
     *
     * @param now the current time
     * @return list of CalendarEvents
     */
    protected List<Map<String, String>> fetchEvents( Instant now ) {
        // from: now + offset
        // to: now + fetch window
        Instant from = now.plusSeconds( offsetMinutes * 60 );
        // The range is [now + offset, now + 10 min + max(0, offset)]. With an offset of 15 this
        // fetches events starting 15 to 25 minutes from now, whose trigger times (start - 15) fall
        // in the next 10 minutes.
        Instant to = now.plusMillis( getFetchWindowMillis() );

        List<Map<String, String>> result;
        if( calendarId != null ) {
            try {
                result = CalendarEventSupport.loadEvents( calendarId, from, to );
            } catch( CalendarException | RuntimeException e ) {
                LogManager.getApplicationLogger().error( e );
                // Logged, then rethrown unchecked so the caller sees the failure. The refresh task
                // and runAction both call this method.
                throw new RuntimeException( e.getMessage(), e );
            }
        } else {
            result = CalendarSeries.readEventsWithDuration( sourceUrl, from, to,
                    relativeToEnd );
        }
        return filter.filterEvents( result );
    }

    /**
     * Returns the fetch window length in milliseconds with an additional 10 minute safety margin.
     *
     * @return the fetch window length in milliseconds
     */
    private long getFetchWindowMillis() {
        // For an offset of 15 minutes: 10 + 15 = 25 minutes = 1,500,000 ms. A negative offset adds
        // nothing, so the window is always at least 600,000 ms.
        return TimeUnit.MINUTES.toMillis( 10 ) + Math.max( 0, offsetMinutes ) * 60 * 1000L;
    }

    /**
     * Calculate the start time of an event, but without the offset, as this is
     * the actual time when an event is triggering.
     *
     * @param event which start time should be determined
     * @return the startTime of the event
     */
    private Instant getEventStartTime( Map<String, String> event ) {
        // Events whose start cannot be parsed yield null and are never scheduled.
        Instant eventInstant = CalendarTriggerFactory.parseEventInstant( event, relativeToEnd );
        if (eventInstant == null)
            return null;
        // A positive offset fires early: an event at 10:00 with an offset of 15 fires at 9:45. A
        // negative offset fires after the event starts.
        return eventInstant.minusSeconds( offsetMinutes * 60 );
    }

    /**
     * Calculate the next time when a {@link com.inet.calendar.CalendarEvent} from the source
     * in the given time period occurs and triggers.
     *
     * @param lastExecutiontime the time when the last execution of a task was
     */
    @Override
    protected Optional<ZonedDateTime> calculateNextExecutionTime( ZonedDateTime lastExecutiontime ) {
        if (lastExecutiontime == null) {
            lastExecutiontime = ZonedDateTime.now();
        }
        final ZonedDateTime lastExecution = lastExecutiontime;
        Optional<Map<String, String>> earliest = events.stream().map( event -> {
            Instant eventStartTime = getEventStartTime( event );
            if( eventStartTime == null ) {
                return null;
            }
            // Strictly after, so an event whose trigger time equals the last execution is not
            // picked again and cannot fire twice.
            if( ZonedDateTime.ofInstant( eventStartTime, ZoneId.systemDefault() ).isAfter( lastExecution ) ) {
                return event;
            }
            return null;

        } ).filter( Objects::nonNull ).min( ( e1, e2 ) -> {
            Instant start1 = getEventStartTime( e1 );
            Instant start2 = getEventStartTime( e2 );
            return start1.compareTo( start2 );
        } );
        nextEvent = earliest.orElse( null );
        return earliest.map( event -> ZonedDateTime.ofInstant( getEventStartTime( event ), ZoneId.systemDefault() ) );
    }

    @Override
    protected String getTriggerDescribingStringForLog() {
        if( calendarId != null )
            return "trigger at next calendar entry from internal calendar " + calendarId;
        return "trigger at next calendar entry from " + sourceUrl;
    }

    @Override
    protected void runAction( TriggerAction action ) {
        // The action and the reload both run under the owner's account. ownerId is only set by
        // activate.
        try (
            UserAccountScope ignore = UserAccountScope.create( ownerId )) {
            action.execute( nextEvent );
            // Reloaded after the action so the next calculation sees current events. If the reload
            // throws, the action has already run.
            events = fetchEvents( Instant.now() );
        }
    }

    @Override
    public void activate( GUID guid, TriggerAction action ) {
        super.activate( guid, action );
        TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( guid );
        if( taskExecution != null )
            this.ownerId = taskExecution.getOwnerId();
        else
            throw new IllegalStateException( "Must have a valid user-account" );
        // The refresh chain starts only after the owner is known, because each refresh opens a
        // scope for ownerId.
        scheduleRefresh( guid );
    }

    @Override
    public synchronized void deactivate() {
        super.deactivate();
        if(refreshTimer != null) {
            refreshTimer.cancel();
            // Clearing the field makes an already queued refresh task do nothing when it runs.
            refreshTimer = null;
        }
    }

    /**
     * Schedules a reload of the calendar events, which reschedules the trigger and then schedules the next reload.
     *
     * @param taskId to process
     */
    synchronized void scheduleRefresh( final GUID taskId ) {
        // Each refresh runs once on its own Timer. The task cancels that Timer and then calls this
        // method again to create the next one.
        refreshTimer = new Timer( "refresh calendar " + taskId );
        refreshTimer.schedule( new DefaultTimerTask() {
            @Override
            public void runImpl() {
                // Holds the trigger's monitor, so deactivate waits for a running refresh and then
                // cancels the Timer that this run scheduled.
                synchronized( CalendarTrigger.this ) {
                    if( refreshTimer != null ) {
                        try (
                            UserAccountScope ignore = UserAccountScope.create( ownerId )) {
                            // Cancelling from inside the running task lets the current run finish but
                            // prevents any further runs on this Timer.
                            refreshTimer.cancel();
                            try {
                                events = fetchEvents( Instant.now() );
                                // Recomputes the next execution from the freshly loaded events.
                                CalendarTrigger.super.schedule( null );
                            } finally {
                                // A failed load is retried with the next refresh.
                                scheduleRefresh( taskId );
                            }
                        }
                    }
                }
            }
        }, refreshIntervalMillis );
    }
}
