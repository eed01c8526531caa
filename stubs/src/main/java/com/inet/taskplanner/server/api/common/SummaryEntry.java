// Stand-in for the host's task planner: one line of a summary.
package com.inet.taskplanner.server.api.common;

/**
 * A line of a summary, with an optional label.
 */
public class SummaryEntry {

    private final String label;

    private final String value;

    /**
     * @param label the label, or null
     * @param value the text
     */
    public SummaryEntry( String label, String value ) {
        this.label = label;
        this.value = value;
    }
}
