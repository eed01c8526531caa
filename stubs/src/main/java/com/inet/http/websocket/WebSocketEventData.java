// Stand-in for the host's com.inet.http.websocket.WebSocketEventData: one outgoing event.
package com.inet.http.websocket;

/**
 * An event to send to a client: its name and its data.
 */
public class WebSocketEventData {

    final String event;

    final Object data;

    public WebSocketEventData( String event, Object data ) {
        this.event = event;
        this.data = data;
    }
}
