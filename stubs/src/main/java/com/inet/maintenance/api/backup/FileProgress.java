// Stand-in for the host's maintenance plug-in: receives the progress of zipping or unzipping.
package com.inet.maintenance.api.backup;

/**
 * Receives file progress.
 */
@FunctionalInterface
public interface FileProgress {

    /**
     * @param percent the progress, 0 to 100
     * @param total the number of files
     */
    void progressUpdate( int percent, int total );
}
