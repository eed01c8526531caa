// Stand-in for the host's com.inet.thread.timer.DefaultTimerTask: a timer task whose failures are logged.
package com.inet.thread.timer;

import java.util.TimerTask;

import com.inet.logging.LogManager;

/**
 * A timer task; subclasses implement {@link #runImpl()}.
 */
public abstract class DefaultTimerTask extends TimerTask {

    @Override
    public final void run() {
        try {
            runImpl();
        } catch( Throwable e ) {
            LogManager.getApplicationLogger().error( e );
        }
    }

    /**
     * The work of the task.
     */
    public abstract void runImpl();
}
