// Stand-in for the host's com.inet.http.ClientMessageException: an error whose message is shown to the user.
package com.inet.http;

/**
 * An error whose message is meant for the client.
 */
public class ClientMessageException extends RuntimeException {

    public ClientMessageException( String message ) {
        super( message );
    }

    public ClientMessageException( String message, Throwable cause ) {
        super( message, cause );
    }
}
