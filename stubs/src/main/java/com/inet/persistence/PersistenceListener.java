// Stand-in for the host's listener of messages sent through the Persistence.
package com.inet.persistence;

/**
 * Receives the objects handed to {@link Persistence#sendEvent(Object)}.
 * @param <T> the type of the messages
 */
public interface PersistenceListener<T> {

    /**
     * @param event the message that was sent
     */
    void eventReceived( Object event );
}
