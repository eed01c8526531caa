// Stand-in for the host's com.inet.thread.ServerLock: a held lock, released by close().
package com.inet.thread;

/**
 * A lock held until it is closed.
 */
public interface ServerLock extends AutoCloseable {

    /**
     * Releases the lock.
     */
    @Override
    void close();
}
