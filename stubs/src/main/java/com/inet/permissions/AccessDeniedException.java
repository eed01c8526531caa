// Stand-in for the host's com.inet.permissions.AccessDeniedException: unchecked.
package com.inet.permissions;

import com.inet.error.BaseErrorCode;

/**
 * Thrown when the current user may not do something.
 */
public class AccessDeniedException extends RuntimeException {

    /**
     * @param code the reason
     */
    public AccessDeniedException( BaseErrorCode code ) {
        super( code.name() );
    }
}
