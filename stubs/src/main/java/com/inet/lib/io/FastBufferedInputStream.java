// Stand-in for the host's com.inet.lib.io.FastBufferedInputStream: a buffered input stream.
package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered input stream.
 */
public class FastBufferedInputStream extends BufferedInputStream {

    /**
     * @param in the stream to read
     */
    public FastBufferedInputStream( InputStream in ) {
        super( in );
    }
}
