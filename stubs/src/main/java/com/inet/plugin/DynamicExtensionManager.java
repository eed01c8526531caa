// Stand-in for the host's com.inet.plugin.DynamicExtensionManager: extensions that may come at any time.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every registered extension in a list per type and tells the {@link DynamicExtension}s of that type.
 */
public class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private final List<DynamicExtension<?>> watchers = new CopyOnWriteArrayList<>();

    DynamicExtensionManager() {
    }

    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    public <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, key -> new CopyOnWriteArrayList<>() ).add( extension );
        watchers.stream().filter( watcher -> watcher.type == type ).forEach( DynamicExtension::refresh );
    }

    /**
     * @param type the extension type
     * @return a copy of the extensions registered for the type, in order of registration
     */
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> type ) {
        return new ArrayList<>( (List<T>)extensions.getOrDefault( type, List.of() ) );
    }

    void watch( DynamicExtension<?> watcher ) {
        watchers.add( watcher );
    }
}
