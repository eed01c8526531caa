// Stand-in for the host's com.inet.http.websocket.WebSocketEventHandler: the open connections and pushes to them.
package com.inet.http.websocket;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Keeps the open connections by polling id and pushes events to them.
 */
public class WebSocketEventHandler {

    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    private final List<WebSocketConnectionListener> listeners = new CopyOnWriteArrayList<>();

    private final Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();

    private final ExecutorService sender = Executors.newSingleThreadExecutor( task -> {
        Thread thread = new Thread( task, "websocket-push" );
        thread.setDaemon( true );
        return thread;
    } );

    private WebSocketEventHandler() {
    }

    public static WebSocketEventHandler getInstance() {
        return INSTANCE;
    }

    public void addConnectionListener( WebSocketConnectionListener listener ) {
        listeners.add( listener );
    }

    /**
     * Called by the server when a socket has opened.
     * @param connection the new connection
     */
    public void connectionOpened( WebsocketConnection connection ) {
        connections.put( connection.getPollingID(), connection );
        listeners.forEach( listener -> listener.connectionOpened( connection.getPollingID() ) );
    }

    /**
     * Called by the server when a socket has closed.
     * @param connection the closed connection
     */
    public void connectionClosed( WebsocketConnection connection ) {
        if( connections.remove( connection.getPollingID() ) != null ) {
            listeners.forEach( listener -> listener.connectionClosed( connection.getPollingID() ) );
        }
    }

    /**
     * Builds the event later, in order, as the connection's user, and sends it unless the supplier gives null.
     * @param pollingId the connection
     * @param event builds the event
     */
    public void sendEvent( String pollingId, Supplier<WebSocketEventData> event ) {
        WebsocketConnection connection = connections.get( pollingId );
        if( connection == null ) {
            return;
        }
        sender.execute( () -> {
            try( UserAccountScope scope = UserAccountScope.create( connection.getUserID() ) ) {
                WebSocketEventData data = event.get();
                if( data != null ) {
                    connection.sendEvent( data.event, data.data );
                }
            } catch( IOException e ) {
                connectionClosed( connection );
            }
        } );
    }
}
