// Stand-in for the host's com.inet.lib.ui.SelectOptionsRequest: asks for the next chunk of select options.
package com.inet.lib.ui;

/**
 * Asks for the next chunk of options matching a search term.
 */
public class SelectOptionsRequest {

    private final String searchTerm;

    private final int chunkSize;

    private final int currentSize;

    /**
     * @param searchTerm what the user typed
     * @param chunkSize how many options to send
     * @param currentSize how many options the client has already
     */
    public SelectOptionsRequest( String searchTerm, int chunkSize, int currentSize ) {
        this.searchTerm = searchTerm;
        this.chunkSize = chunkSize;
        this.currentSize = currentSize;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }
}
