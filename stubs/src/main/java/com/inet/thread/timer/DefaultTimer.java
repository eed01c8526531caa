// Stand-in for the host's com.inet.thread.timer.DefaultTimer: the shared server timer.
package com.inet.thread.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks after a delay on one daemon thread. A java.util.Timer is used because only it honours TimerTask.cancel().
 */
public final class DefaultTimer {

    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer timer = new Timer( "DefaultTimer", true );

    private DefaultTimer() {
    }

    /**
     * @return the shared timer
     */
    public static DefaultTimer getInstance() {
        return INSTANCE;
    }

    /**
     * @param task the task, run once; a {@link DefaultTimerTask} keeps the timer alive if it fails
     * @param delay the delay in ms
     */
    public void schedule( TimerTask task, long delay ) {
        timer.schedule( task, delay );
    }
}
