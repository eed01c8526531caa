// Stand-in for the host's com.inet.lib.json.EncodedReader: returns the bytes unchanged, the inverse of EncodedWriter.
package com.inet.lib.json;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads data written by {@link EncodedWriter}; read() gives -1 at the end. Closing closes the wrapped stream.
 */
public class EncodedReader extends FilterInputStream {

    /**
     * @param in the stream to read
     */
    public EncodedReader( InputStream in ) {
        super( in );
    }
}
