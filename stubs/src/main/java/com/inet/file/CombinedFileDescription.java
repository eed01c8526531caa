// Stand-in for the host's com.inet.file.CombinedFileDescription: a combined file registered under a name.
package com.inet.file;

import com.inet.file.FileCombiner.CombinedFile;

/**
 * Registers a combined file under a name of a plug-in.
 */
public class CombinedFileDescription {

    private final String name;

    private final CombinedFile file;

    /**
     * @param plugin the plug-in that serves the file
     * @param name the file name
     * @param file the content
     */
    public CombinedFileDescription( String plugin, String name, CombinedFile file ) {
        this.name = name;
        this.file = file;
    }

    /**
     * @param plugin the plug-in that serves the file
     * @param position the order among the parts of the same name
     * @param name the file name
     * @param file the content
     */
    public CombinedFileDescription( String plugin, int position, String name, CombinedFile file ) {
        this( plugin, name, file );
    }

    /**
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the content
     */
    public CombinedFile getFile() {
        return file;
    }
}
