// Stand-in for the host's search value types.
package com.inet.search;

/**
 * The type of the values of a search tag.
 */
public enum SearchDataType {
    ID, String, Date, Integer
}
