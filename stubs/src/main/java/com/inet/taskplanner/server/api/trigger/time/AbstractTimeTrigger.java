// Stand-in for the host's task planner: a trigger that fires at computed times.
package com.inet.taskplanner.server.api.trigger.time;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the action at the time {@link #calculateNextExecutionTime} gives, then plans the next run.
 */
public abstract class AbstractTimeTrigger implements Trigger {

    private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool( 2, runnable -> {
        Thread thread = new Thread( runnable, "time trigger" );
        thread.setDaemon( true );
        return thread;
    } );

    private TriggerAction action;

    private ScheduledFuture<?> planned;

    /**
     * @param lastExecutionTime the time of the last run, or null
     * @return the next time to run at, or empty for none
     */
    protected abstract Optional<ZonedDateTime> calculateNextExecutionTime( ZonedDateTime lastExecutionTime );

    /**
     * @return what the trigger waits for, for the log
     */
    protected abstract String getTriggerDescribingStringForLog();

    /**
     * @param action the action to run now
     */
    protected abstract void runAction( TriggerAction action );

    @Override
    public synchronized void activate( GUID taskId, TriggerAction action ) {
        this.action = action;
        schedule( null );
    }

    @Override
    public synchronized void deactivate() {
        action = null;
        schedule( null );
    }

    /**
     * Replaces the planned run with one at the next execution time.
     * @param lastExecutionTime the time of the last run, or null
     */
    protected synchronized void schedule( ZonedDateTime lastExecutionTime ) {
        if( planned != null ) {
            planned.cancel( false );
            planned = null;
        }
        TriggerAction current = action;
        if( current == null ) {
            return;
        }
        calculateNextExecutionTime( lastExecutionTime ).ifPresent( time -> {
            long delay = Math.max( 0, Duration.between( ZonedDateTime.now(), time ).toMillis() );
            planned = TIMER.schedule( () -> run( current, time ), delay, TimeUnit.MILLISECONDS );
        } );
    }

    private void run( TriggerAction current, ZonedDateTime time ) {
        try {
            runAction( current );
        } catch( RuntimeException e ) {
            LogManager.getApplicationLogger().error( "Trigger failed: " + getTriggerDescribingStringForLog(), e );
        }
        synchronized( this ) {
            if( action == current ) {
                schedule( time );
            }
        }
    }
}
