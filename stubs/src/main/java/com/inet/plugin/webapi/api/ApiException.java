// Stand-in for the host's com.inet.plugin.webapi.api.ApiException: a web API error with HTTP status and code.
package com.inet.plugin.webapi.api;

/**
 * A web API error, answered with its status and {code, message}.
 */
public class ApiException extends RuntimeException {

    private final int status;

    private final String code;

    private String location;

    private String field;

    /**
     * @param status the HTTP status
     * @param code the machine-readable error code
     * @param message the text for the caller
     */
    public ApiException( int status, String code, String message ) {
        super( message );
        this.status = status;
        this.code = code;
    }

    public static ApiException forbidden( String code, String message ) {
        return new ApiException( 403, code, message );
    }

    public static ApiException notFound( String code, String message ) {
        return new ApiException( 404, code, message );
    }

    /**
     * @param code the error code
     * @param message the text for the caller
     * @param location where the bad value is, e.g. "body"
     * @param field the name of the bad value
     * @return a 400 error
     */
    public static ApiException badRequest( String code, String message, String location, String field ) {
        ApiException e = new ApiException( 400, code, message );
        e.location = location;
        e.field = field;
        return e;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return where the bad value is, or null
     */
    public String getLocation() {
        return location;
    }

    /**
     * @return the name of the bad value, or null
     */
    public String getField() {
        return field;
    }
}
