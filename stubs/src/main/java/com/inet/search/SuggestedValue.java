// Stand-in for the host's search suggestion.
package com.inet.search;

/**
 * A suggestion for the search box: a field (key = tag) or a value (key = the "tag:value" token).
 */
public class SuggestedValue {

    /** The kind of suggestion. */
    public enum Type {
        FIELD, FIELDVALUE, VALUE
    }

    private final Type type;

    private final String key;

    private final String displayName;

    public SuggestedValue( Type type, String key, String displayName ) {
        this.type = type;
        this.key = key;
        this.displayName = displayName;
    }

    public Type getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
}
