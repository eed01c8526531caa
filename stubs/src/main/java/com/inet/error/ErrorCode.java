// Stand-in for the host's com.inet.error.ErrorCode (only its sneaky rethrow is used).
package com.inet.error;

/**
 * Error helpers.
 */
public final class ErrorCode {

    private ErrorCode() {
    }

    /**
     * Throws the given throwable unchanged, checked or not, without declaring it.
     * @param t the throwable
     * @return never returns; the return type allows {@code throw ErrorCode.throwAny( e )}
     */
    public static RuntimeException throwAny( Throwable t ) {
        throw ErrorCode.<RuntimeException>sneaky( t );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> T sneaky( Throwable t ) throws T {
        throw (T)t;
    }
}
