// Stand-in for the host's parser of a text search phrase.
package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

/**
 * Builds the search command for a phrase typed into a search box; see
 * {@link IndexSearchEngine#createTextSearchCommand(String)}.
 */
public class TextSearchCommandBuilder {

    private final IndexSearchEngine<?> engine;

    private final String phrase;

    public TextSearchCommandBuilder( IndexSearchEngine<?> engine, String phrase ) {
        this.engine = engine;
        this.phrase = phrase;
    }

    public SearchCommand build() {
        return engine.createTextSearchCommand( phrase );
    }
}
