// Stand-in for the host's com.inet.http.websocket.WebsocketConnection: one open web socket of a user.
package com.inet.http.websocket;

import java.io.IOException;

import com.inet.id.GUID;

/**
 * One open web socket; the server subclasses it to write the frames.
 */
public abstract class WebsocketConnection {

    private final String pollingID;

    private final GUID userID;

    /**
     * @param pollingID the id of this connection
     * @param userID the user who opened it
     */
    protected WebsocketConnection( String pollingID, GUID userID ) {
        this.pollingID = pollingID;
        this.userID = userID;
    }

    public String getPollingID() {
        return pollingID;
    }

    public GUID getUserID() {
        return userID;
    }

    /**
     * Sends an event to the client.
     * @param eventName the event name
     * @param data the event's data, written as JSON
     * @throws IOException if the socket fails
     */
    public abstract void sendEvent( String eventName, Object data ) throws IOException;
}
