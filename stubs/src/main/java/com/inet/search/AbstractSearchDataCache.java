// Stand-in for the host's data source of a search index.
package com.inet.search;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data of a search index: its keys (iterator) and the tag values of each key.
 * @param <K> the key type
 */
public abstract class AbstractSearchDataCache<K> implements Iterable<K> {

    private final List<SearchDataCacheChangeListener<K>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param key a key of this cache
     * @return the values by tag name, or null if there is no such entry
     */
    public abstract Map<String, Object> getCacheEntry( Object key );

    /**
     * @return the listeners that must be told about each change
     */
    public Iterable<SearchDataCacheChangeListener<K>> getListeners() {
        return listeners;
    }

    /**
     * @param listener told about each change from now on
     */
    public void addListener( SearchDataCacheChangeListener<K> listener ) {
        listeners.add( listener );
    }
}
