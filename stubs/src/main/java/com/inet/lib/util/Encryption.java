// Stand-in for the host's com.inet.lib.util.Encryption: a reversible password encoding (Base64 with a marker), not real encryption.
package com.inet.lib.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes passwords for storage and decodes them again.
 */
public final class Encryption {

    private static final String MARKER = "enc:";

    private Encryption() {
    }

    /**
     * @param password the plain text
     * @return the encoded text
     * @throws IOException declared as by the host; not thrown by the stand-in
     */
    public static String encodePassword( String password ) throws IOException {
        return MARKER + Base64.getEncoder().encodeToString( password.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param encoded text returned by {@link #encodePassword(String)}
     * @return the plain text
     * @throws IOException if the text was not encoded by {@link #encodePassword(String)}
     */
    public static String decodePassword( String encoded ) throws IOException {
        if( encoded == null || !encoded.startsWith( MARKER ) ) {
            throw new IOException( "Not an encoded password" );
        }
        try {
            return new String( Base64.getDecoder().decode( encoded.substring( MARKER.length() ) ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException e ) {
            throw new IOException( "Not an encoded password", e );
        }
    }
}
