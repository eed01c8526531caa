// Stand-in for the host's word tokenizer.
package com.inet.search.tokenizers;

import java.util.Arrays;

/**
 * Splits text into words; tags using it are the text tags of an index.
 */
public class TextSearchTokenizer {

    /** The shared instance. */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    /**
     * @param text the text
     * @param minLength the shortest word returned
     * @return the words: runs of letters and digits
     */
    public Iterable<String> tokens( String text, int minLength ) {
        return Arrays.stream( text.split( "[^\\p{L}\\p{N}]+" ) ).filter( word -> !word.isEmpty() && word.length() >= minLength ).toList();
    }
}
