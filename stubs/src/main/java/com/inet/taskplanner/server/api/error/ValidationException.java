// Stand-in for the host's task planner validation error.
package com.inet.taskplanner.server.api.error;

/**
 * A definition is not valid; the message is shown to the user.
 */
public class ValidationException extends Exception {

    /**
     * @param message the text for the user
     */
    public ValidationException( String message ) {
        super( message );
    }
}
