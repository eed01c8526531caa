/*
 * Packs the calendar folder of the recovery-enabled persistence into calendar.zip inside the
 * backup target, and unpacks it from there on restore. After restoring, it has the calendar search
 * rebuild its index from the extracted data. Both directions pass per-file progress to the updater
 * and then report 100 when done. A restore is offered only for backups from version 26.10 up to
 * the version of the running application.
 */
package com.inet.calendar.integration.maintenance;

import com.inet.calendar.CalendarServerPlugin;
import com.inet.calendar.storage.CalendarSearch;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@link BackupTask} implementation for the calendar plugin.
 */
@SuppressWarnings("unused")
public class CalendarBackupTask implements BackupTask {

  @Override
  public String getKey() {
    // The same key is used in execute to file the task details into backupInfo, so both places
    // stay tied to one value.
    return "calendar";
  }

  @Override
  public String getTitle() {
    return CalendarServerPlugin.MSG.getMsg("backup.task.calendar.title");
  }

  @Override
  public String getDescription() {
    return CalendarServerPlugin.MSG.getMsg("backup.task.calendar.description");
  }

  @Override
  public URL getIconURL() {
    return CalendarBackupTask.class.getResource("/com/inet/calendar/images/calendar_48.png");
  }

  @Override
  public void execute(Path pathToStoreBackup,
                      BackupRunningStatus backupStatus,
                      BackupContentInformation backupInfo,
                      ProgressUpdater updater) throws Throwable {
    // The folder name "calendar" and the file name "calendar.zip" must match what restore reads,
    // or a restore would find no archive.
    new BackupHelper().createZipFromFolderContent(Persistence.getRecoveryEnabledInstance().resolve("calendar"),
                                                  pathToStoreBackup.resolve("calendar.zip"), new FileProgress() {
        @Override
        public void progressUpdate(int p, int total) {
          // Each callback rebuilds the detail text from the current total and replaces this task's
          // details with a new one-entry mutable list.
          String detail = CalendarServerPlugin.MSG.getMsg("backup.task.calendar.taskdetail", total);
          backupInfo.putTaskDetails(getKey(), new ArrayList<>(List.of(detail)));
          // Only p is forwarded; total is used just for the detail message.
          updater.updateProgress(p);
        }
      });

    // Reports completion after the zip is written, whatever the last p from the callback was.
    updater.updateProgress(100);
  }

  @Override
  public void restore(Path backupDir,
                      BackupRunningStatus backupStatus,
                      ProgressUpdater progress,
                      @Nonnull Version version)
    throws Throwable {
    BackupHelper backupHelper = new BackupHelper();
    Persistence persistence = Persistence.getRecoveryEnabledInstance();
    backupHelper.extractZipIntoFolder(backupDir.resolve("calendar.zip"), persistence.resolve("calendar"), true,
                                      (p, total) -> progress.updateProgress(p));

    // The re-index is triggered only after extraction, so the search index is built from the
    // restored files instead of the replaced data.
    CalendarSearch.INSTANCE.getSearch().reIndexAsync();

    progress.updateProgress(100);
  }

  /**
   * Both bounds must hold. A backup made with version 26.10 and restored on 26.10 passes both
   * comparisons, because equal versions count as higher-or-equal. A backup from a version above
   * the running application fails the second check.
   */
  @Override
  public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
    // not compatible with backups older than 26.10
    return backupVersion.isHigherOrEquals(new Version("26.10"))
      // not compatible with backups from newer versions
      && ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
  }
}
