// Stand-in for the host's com.inet.lib.io.FastXmlUtf8Writer: a streaming UTF-8 XML writer.
package com.inet.lib.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML as UTF-8. Names are written as given (prefixes included); text and attribute values are escaped.
 */
public class FastXmlUtf8Writer implements AutoCloseable {

    private final Writer out;

    private final Deque<String> open = new ArrayDeque<>();

    /** A start tag is written up to its attributes: 0 = none, 1 = element with content, 2 = empty element */
    private int pendingTag;

    /**
     * @param out the stream to write to
     */
    public FastXmlUtf8Writer( OutputStream out ) {
        this.out = new BufferedWriter( new OutputStreamWriter( out, StandardCharsets.UTF_8 ) );
    }

    /**
     * Writes the XML declaration.
     * @throws IOException if writing fails
     */
    public void writeStartDocument() throws IOException {
        out.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
    }

    /**
     * @param name the element name
     * @throws IOException if writing fails
     */
    public void writeStartElement( String name ) throws IOException {
        finishTag();
        out.write( '<' );
        out.write( name );
        open.push( name );
        pendingTag = 1;
    }

    /**
     * @param name the name of an element without content
     * @throws IOException if writing fails
     */
    public void writeEmptyElement( String name ) throws IOException {
        finishTag();
        out.write( '<' );
        out.write( name );
        pendingTag = 2;
    }

    /**
     * @param name the attribute name
     * @param value the attribute value
     * @throws IOException if writing fails
     */
    public void writeAttribute( String name, String value ) throws IOException {
        out.write( ' ' );
        out.write( name );
        out.write( "=\"" );
        escape( value, true );
        out.write( '"' );
    }

    /**
     * @param text the text content
     * @throws IOException if writing fails
     */
    public void writeCharacters( String text ) throws IOException {
        finishTag();
        escape( text, false );
    }

    /**
     * Ends the innermost open element.
     * @throws IOException if writing fails
     */
    public void writeEndElement() throws IOException {
        finishTag();
        out.write( "</" );
        out.write( open.pop() );
        out.write( '>' );
    }

    /**
     * Ends all open elements.
     * @throws IOException if writing fails
     */
    public void writeEndDocument() throws IOException {
        while( !open.isEmpty() ) {
            writeEndElement();
        }
        finishTag();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        finishTag();
        out.close();
    }

    private void finishTag() throws IOException {
        if( pendingTag != 0 ) {
            out.write( pendingTag == 2 ? "/>" : ">" );
            pendingTag = 0;
        }
    }

    private void escape( String text, boolean attribute ) throws IOException {
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '&' -> out.write( "&amp;" );
                case '<' -> out.write( "&lt;" );
                case '>' -> out.write( "&gt;" );
                case '"' -> out.write( attribute ? "&quot;" : "\"" );
                case '\n', '\r', '\t' -> out.write( attribute ? "&#" + (int)c + ';' : String.valueOf( c ) );
                default -> out.write( c );
            }
        }
    }
}
