// Stand-in for the host's task planner: the summary of a trigger or series.
package com.inet.taskplanner.server.api.common;

import java.util.List;

/**
 * The summary lines of a definition.
 */
public class SummaryInfo {

    private final List<SummaryEntry> entries;

    /**
     * @param entries the lines
     */
    public SummaryInfo( List<SummaryEntry> entries ) {
        this.entries = entries;
    }
}
