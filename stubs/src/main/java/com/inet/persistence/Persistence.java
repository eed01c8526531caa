// Stand-in for the host's Persistence: a file-per-key store under the folder in system property calendar.data.
package com.inet.persistence;

import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.thread.ServerLock;

/**
 * The root of the hierarchical store, the node messages and the node locks.
 */
public final class Persistence {

    private static final Persistence INSTANCE = new Persistence();

    private final PersistenceEntry root = new PersistenceEntry( Paths.get( System.getProperty( "calendar.data", "data/" ) ).toAbsolutePath(), "" );

    private final List<PersistenceListener<?>> listeners = new CopyOnWriteArrayList<>();

    private final Set<String> locks = ConcurrentHashMap.newKeySet();

    private Persistence() {
    }

    /**
     * @return the store
     */
    public static Persistence getInstance() {
        return INSTANCE;
    }

    /**
     * @return the store that backups and restores use; the same data as {@link #getInstance()}
     */
    public static Persistence getRecoveryEnabledInstance() {
        return INSTANCE;
    }

    /**
     * @param path a key path, relative or starting with "/"
     * @return the entry for the path
     */
    public PersistenceEntry resolve( String path ) {
        return root.resolve( path );
    }

    /**
     * @param listener gets every object handed to {@link #sendEvent(Object)}
     */
    public void registerListener( PersistenceListener<?> listener ) {
        listeners.add( listener );
    }

    /**
     * Hands a message to the registered listeners (on this single node, the sender's own ones).
     * @param event the message
     */
    public void sendEvent( Object event ) {
        listeners.forEach( listener -> listener.eventReceived( event ) );
    }

    /**
     * @param name the lock name
     * @return the lock, released on close, or null while it is held
     */
    public ServerLock tryLock( String name ) {
        return locks.add( name ) ? () -> locks.remove( name ) : null;
    }
}
