// Stand-in for the host's com.inet.cache.MemoryStoreMap: a plain thread-safe in-memory map; entries do not expire.
package com.inet.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory map. The expiry settings of the host are accepted and not applied.
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> extends ConcurrentHashMap<K, V> {

    /**
     * @param expireSeconds time to live of an entry in the host (not applied)
     * @param resetOnAccess whether an access renews an entry in the host (not applied)
     */
    public MemoryStoreMap( int expireSeconds, boolean resetOnAccess ) {
    }
}
