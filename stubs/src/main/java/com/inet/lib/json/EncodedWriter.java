// Stand-in for the host's com.inet.lib.json.EncodedWriter: passes the bytes on unchanged.
package com.inet.lib.json;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Writes encoded storage data; the stand-in's encoding is the identity. Closing closes the wrapped stream.
 */
public class EncodedWriter extends FilterOutputStream {

    /**
     * @param out the stream to write to
     */
    public EncodedWriter( OutputStream out ) {
        super( out );
    }
}
