// Stand-in for the host's task planner: a series gives one value map per task run.
package com.inet.taskplanner.server.api.series;

import java.util.Map;

/**
 * The items of a series; each map holds the placeholder values of one run.
 */
public interface Series extends Iterable<Map<String, String>> {

    /**
     * Called after the runs.
     * @param previewOnly true if the items were only shown, not processed
     * @throws Exception if cleaning up fails
     */
    void cleanUp( boolean previewOnly ) throws Exception;
}
