// Stand-in for the host's com.inet.http.websocket.WebSocketEvent: a handler for one incoming event name.
package com.inet.http.websocket;

import java.io.IOException;

/**
 * Handles the incoming web socket frames of one event name.
 * @param <T> the type the frame's data is read into
 */
public abstract class WebSocketEvent<T> {

    /**
     * @return the event name the client sends
     */
    public abstract String getEventName();

    /**
     * @param handler the web socket handler
     * @param connection the connection the frame came from
     * @param request the frame's data, read into T
     * @throws IOException if answering fails
     */
    public abstract void handle( WebSocketEventHandler handler, WebsocketConnection connection, Object request ) throws IOException;
}
