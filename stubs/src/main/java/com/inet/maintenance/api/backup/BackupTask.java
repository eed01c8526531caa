// Stand-in for the host's maintenance plug-in: one part of a server backup.
package com.inet.maintenance.api.backup;

import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;

/**
 * Backs up and restores the data of one plug-in.
 */
public interface BackupTask {

    /**
     * @return the unique key
     */
    String getKey();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the icon
     */
    URL getIconURL();

    /**
     * Writes the backup.
     * @param pathToStoreBackup the backup folder
     * @param backupStatus the running backup
     * @param backupInfo receives details about the content
     * @param updater receives the progress in percent
     * @throws Throwable if the backup fails
     */
    void execute( Path pathToStoreBackup, BackupRunningStatus backupStatus, BackupContentInformation backupInfo, ProgressUpdater updater ) throws Throwable;

    /**
     * Restores a backup.
     * @param backupDir the backup folder
     * @param backupStatus the running restore
     * @param progress receives the progress in percent
     * @param version the server version the backup was made with
     * @throws Throwable if the restore fails
     */
    void restore( Path backupDir, BackupRunningStatus backupStatus, ProgressUpdater progress, Version version ) throws Throwable;

    /**
     * @param backupVersion the server version the backup was made with
     * @return true if this task can restore it
     */
    boolean isVersionSupportedForRestore( Version backupVersion );
}
