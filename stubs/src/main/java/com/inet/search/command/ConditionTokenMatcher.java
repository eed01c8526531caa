// Stand-in for the host's handler of a "tag:value" search token.
package com.inet.search.command;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Turns the value of a "tag:value" token of a text search into a search expression.
 * @param <K> the key type of the index
 */
public interface ConditionTokenMatcher<K> {

    /**
     * @return the tag of the token, in lower case
     */
    String getTag();

    String getDisplayName();

    /**
     * @return true if the tag is offered as a search field
     */
    boolean isSuggestedTag();

    /**
     * @return true if free words of a text search are also given to this matcher
     */
    default boolean isUsedForFreeSearch() {
        return false;
    }

    default int getPriority() {
        return 0;
    }

    /**
     * @param value the token value (lower case, without quotes and operator)
     * @param operator Contains, or the operator that preceded the value (&gt;= &lt;= &gt; &lt; =)
     * @param quoted whether the value was quoted
     * @param generic whether the value is in a locale independent form
     * @return the expression
     */
    SearchExpression createSearchExpression( String value, SearchCondition.SearchTermOperator operator, boolean quoted, boolean generic );

    /**
     * @param startsWith the typed part of the value
     * @param filter the keys that may be used
     * @return values to suggest
     */
    Iterator<String> createDisplayValuesIterator( String startsWith, Predicate<K> filter );
}
