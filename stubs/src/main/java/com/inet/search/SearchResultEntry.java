// Stand-in for the host's search result line.
package com.inet.search;

/**
 * One hit of a search with its two display lines.
 */
public class SearchResultEntry {

    private final Object id;

    private final String firstResultLine;

    private final String secondResultLine;

    public SearchResultEntry( Object id, String firstResultLine, String secondResultLine ) {
        this.id = id;
        this.firstResultLine = firstResultLine;
        this.secondResultLine = secondResultLine;
    }

    public Object getId() {
        return id;
    }

    public String getFirstResultLine() {
        return firstResultLine;
    }

    public String getSecondResultLine() {
        return secondResultLine;
    }
}
