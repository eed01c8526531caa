// Stand-in for the host's search expression.
package com.inet.search.command;

import java.util.Map;

/**
 * A test on the tag values of one index entry.
 */
public interface SearchExpression {

    /**
     * @param values the values of an entry by tag name
     * @return true if the entry matches
     */
    boolean matches( Map<String, ?> values );
}
