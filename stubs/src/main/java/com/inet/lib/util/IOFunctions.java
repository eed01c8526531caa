// Stand-in for the host's com.inet.lib.util.IOFunctions.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Stream and URL helpers.
 */
public final class IOFunctions {

    private IOFunctions() {
    }

    /**
     * Reads the whole stream; the stream is not closed.
     * @param in the stream
     * @param charset the charset of the text
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readString( InputStream in, Charset charset ) throws IOException {
        return new String( in.readAllBytes(), charset );
    }

    /**
     * @param url the text of a URL, e.g. http:, https: or file:
     * @return the URL, or null if the text is no URL
     */
    public static URL getURLFromString( String url ) {
        try {
            return url == null ? null : new URL( url );
        } catch( MalformedURLException e ) {
            return null;
        }
    }
}
