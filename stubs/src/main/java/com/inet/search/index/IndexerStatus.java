// Stand-in for the host's progress of a search reindex.
package com.inet.search.index;

/**
 * The state of the indexer at one moment.
 */
public class IndexerStatus {

    private final boolean running;

    private final long indexed;

    private final long toBeIndexed;

    private final long indexCount;

    /**
     * @param running whether a reindex runs
     * @param indexed the entries read by the current or last reindex
     * @param toBeIndexed the entries of the current or last reindex
     * @param indexCount the entries in the index
     */
    public IndexerStatus( boolean running, long indexed, long toBeIndexed, long indexCount ) {
        this.running = running;
        this.indexed = indexed;
        this.toBeIndexed = toBeIndexed;
        this.indexCount = indexCount;
    }

    public boolean isRunning() {
        return running;
    }

    public long getIndexed() {
        return indexed;
    }

    public long getToBeIndexed() {
        return toBeIndexed;
    }

    /**
     * @return the number of entries in the index
     */
    public long getStatistics() {
        return indexCount;
    }
}
