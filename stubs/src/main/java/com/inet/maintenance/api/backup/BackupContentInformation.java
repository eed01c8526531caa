// Stand-in for the host's maintenance plug-in: what a backup holds.
package com.inet.maintenance.api.backup;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The details each backup task reports about its part of the backup; read by the JSON layer.
 */
public class BackupContentInformation {

    private final Map<String, List<String>> taskDetails = new ConcurrentHashMap<>();

    /**
     * @param taskKey the key of the backup task
     * @param details the lines describing its content
     */
    public void putTaskDetails( String taskKey, List<String> details ) {
        taskDetails.put( taskKey, details );
    }
}
