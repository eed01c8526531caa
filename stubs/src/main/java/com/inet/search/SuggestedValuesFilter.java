// Stand-in for the host's limit and filter of search suggestions.
package com.inet.search;

import java.util.function.Predicate;

/**
 * Limits the suggestions and the keys whose values may be suggested.
 * @param <K> the key type
 */
public interface SuggestedValuesFilter<K> {

    int getMaxValues();

    Predicate<K> getCondition();
}
