// Stand-in for the host's maintenance plug-in: the state of a running backup or restore.
package com.inet.maintenance.api.backup;

/**
 * A running backup or restore.
 */
public class BackupRunningStatus {
}
