// Stand-in for the host's com.inet.lib.util.StringFunctions.
package com.inet.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringFunctions {

    private static final Pattern HEADER_PARAM = Pattern.compile( "([\\w.-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,;\\s]*))" );

    private StringFunctions() {
    }

    /**
     * @param s a string or null
     * @return true for null or ""
     */
    public static boolean isEmpty( String s ) {
        return s == null || s.isEmpty();
    }

    /**
     * @param e an error
     * @return the first message found along the cause chain, else the simple class name of the error
     */
    public static String getUserFriendlyErrorMessage( Throwable e ) {
        for( Throwable t = e; t != null; t = t.getCause() ) {
            if( !isEmpty( t.getMessage() ) ) {
                return t.getMessage();
            }
        }
        return e.getClass().getSimpleName();
    }

    /**
     * Parses the parameters of an HTTP header value such as {@code realm="x", error="invalid_token"}.
     * @param header the header value (after the scheme)
     * @return the parameters in their order; quoted values without quotes and escapes
     */
    public static Map<String, String> parseHttpHeader( String header ) {
        Map<String, String> params = new LinkedHashMap<>();
        Matcher m = HEADER_PARAM.matcher( header );
        while( m.find() ) {
            params.put( m.group( 1 ), m.group( 2 ) != null ? m.group( 2 ).replaceAll( "\\\\(.)", "$1" ) : m.group( 3 ) );
        }
        return params;
    }

    /**
     * @param text plain text
     * @return the text with HTML special characters escaped
     */
    public static String encodeHTML( String text ) {
        return encodeHTML( text, false );
    }

    /**
     * @param text plain text
     * @param lineBreaks whether line breaks become {@code <br>}
     * @return the text with HTML special characters escaped
     */
    public static String encodeHTML( String text, boolean lineBreaks ) {
        if( text == null ) {
            return null;
        }
        String html = text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
        return lineBreaks ? html.replace( "\r\n", "\n" ).replace( "\n", "<br>" ) : html;
    }
}
