// Stand-in for the host's com.inet.lib.util.EncodingFunctions: URL encoding.
package com.inet.lib.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding helpers.
 */
public final class EncodingFunctions {

    private EncodingFunctions() {
    }

    /**
     * @param value a query parameter value
     * @return the value percent-encoded as UTF-8 (space as '+')
     */
    public static String encodeUrlParameter( String value ) {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }

    /**
     * @param path a URL path with percent-encoded characters
     * @return the decoded path; '+' stays '+'
     */
    public static String decodeUrlPath( String path ) {
        return URLDecoder.decode( path.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
    }
}
