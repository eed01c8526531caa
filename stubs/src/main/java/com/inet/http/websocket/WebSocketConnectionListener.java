// Stand-in for the host's com.inet.http.websocket.WebSocketConnectionListener.
package com.inet.http.websocket;

/**
 * Is told when a web socket connection opens or closes.
 */
public interface WebSocketConnectionListener {

    void connectionOpened( String pollingID );

    void connectionClosed( String pollingID );
}
