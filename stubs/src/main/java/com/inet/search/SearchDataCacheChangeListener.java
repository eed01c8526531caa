// Stand-in for the host's listener on search data changes.
package com.inet.search;

import java.util.Map;

/**
 * Told about each change of the entries of an {@link AbstractSearchDataCache}.
 * @param <K> the key type
 */
public interface SearchDataCacheChangeListener<K> {

    void entryAdded( K key, Map<String, Object> values );

    void entryChanged( K key, Map<String, Object> oldValues, Map<String, Object> newValues );

    void entryRemoved( K key, Map<String, Object> values );
}
