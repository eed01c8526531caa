// Stand-in for the host's com.inet.error.BaseErrorCode.
package com.inet.error;

/**
 * Basic error codes.
 */
public enum BaseErrorCode {
    /** The request needs a signed-in user. */
    UserLoginRequired
}
