// Stand-in for the host's com.inet.editor.HtmlConverter: HTML to plain text.
package com.inet.editor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts HTML to plain text.
 */
public final class HtmlConverter {

    private static final Pattern ENTITY = Pattern.compile( "&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);" );

    private HtmlConverter() {
    }

    /**
     * @param html the HTML text
     * @return the text without markup: line and block ends become line breaks, entities are decoded
     */
    public static String html2text( String html ) {
        if( html == null ) {
            return null;
        }
        String text = html.replaceAll( "(?is)<(script|style)\\b.*?</\\1\\s*>", "" ).replaceAll( "(?s)<!--.*?-->", "" );
        text = text.replaceAll( "(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])\\s*>", "\n" ).replaceAll( "<[^>]*>", "" );
        Matcher m = ENTITY.matcher( text );
        StringBuilder sb = new StringBuilder();
        while( m.find() ) {
            String e = m.group( 1 );
            String c = switch( e ) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                case "nbsp" -> " ";
                default -> Character.toString( e.charAt( 1 ) == 'x' ? Integer.parseInt( e.substring( 2 ), 16 ) : Integer.parseInt( e.substring( 1 ) ) );
            };
            m.appendReplacement( sb, Matcher.quoteReplacement( c ) );
        }
        m.appendTail( sb );
        return sb.toString().replaceAll( "[ \\t]*\\n[ \\t]*", "\n" ).replaceAll( "\\n{3,}", "\n\n" ).trim();
    }
}
