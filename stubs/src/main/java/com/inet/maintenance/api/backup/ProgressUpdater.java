// Stand-in for the host's maintenance plug-in: receives the progress of a backup task.
package com.inet.maintenance.api.backup;

/**
 * Receives progress.
 */
@FunctionalInterface
public interface ProgressUpdater {

    /**
     * @param percent the progress, 0 to 100
     */
    void updateProgress( int percent );
}
