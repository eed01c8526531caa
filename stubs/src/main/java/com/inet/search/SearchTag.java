// Stand-in for the host's search tag (a named field of the index).
package com.inet.search;

import java.util.function.Supplier;

import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * A named field of a search index. Collection values count with each element; tags with a
 * {@link TextSearchTokenizer} are the text tags that free words are searched in.
 */
public class SearchTag {

    private final String name;

    private final Object tokenizer;

    private final Supplier<String> displayName;

    private final boolean suggested;

    /**
     * @param name the tag name
     * @param type the value type
     * @param lowerCase accepted only; values are always compared ignoring case here
     * @param tokenizer GuidTokenizer, CollectionSearchTokenizer or TextSearchTokenizer
     * @param priority accepted only
     */
    public SearchTag( String name, SearchDataType type, boolean lowerCase, Object tokenizer, int priority ) {
        this( name, type, lowerCase, tokenizer, priority, null, false );
    }

    /**
     * Like the five-argument form, with a display name and whether the tag is suggested as a search field.
     */
    public SearchTag( String name, SearchDataType type, boolean lowerCase, Object tokenizer, int priority, Supplier<String> displayName, boolean suggested ) {
        this.name = name;
        this.tokenizer = tokenizer;
        this.displayName = displayName;
        this.suggested = suggested;
    }

    /**
     * A tag without tokenizer.
     */
    public SearchTag( String name, SearchDataType type, boolean lowerCase, int priority ) {
        this( name, type, lowerCase, null, priority );
    }

    /**
     * A text tag, suggested as a search field.
     */
    public SearchTag( String name, TextSearchTokenizer tokenizer, int priority, Supplier<String> displayName ) {
        this( name, SearchDataType.String, false, tokenizer, priority, displayName, true );
    }

    public String getName() {
        return name;
    }

    /**
     * @return the display name, or null if the tag has none
     */
    public String getDisplayName() {
        return displayName == null ? null : displayName.get();
    }

    /**
     * @return true if the tag is offered as a search field
     */
    public boolean isSuggested() {
        return suggested && displayName != null;
    }

    /**
     * @return true if free words are searched in this tag
     */
    public boolean isTextTag() {
        return tokenizer instanceof TextSearchTokenizer;
    }
}
