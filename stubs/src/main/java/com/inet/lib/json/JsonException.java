// Stand-in for the host's com.inet.lib.json.JsonException: an unchecked JSON read/write failure.
package com.inet.lib.json;

/**
 * Thrown when data cannot be converted from or to JSON.
 */
public class JsonException extends RuntimeException {

    /**
     * @param cause the failure of the JSON library
     */
    public JsonException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
