// Stand-in for the host's com.inet.plugin.ServerPluginManager: the registry of plug-in extensions.
package com.inet.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps every registered extension in a list per type and knows which plug-ins are loaded.
 */
public class ServerPluginManager {

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private final DynamicExtensionManager extensions = new DynamicExtensionManager();

    private final Set<String> loadedPlugins = ConcurrentHashMap.newKeySet();

    private ServerPluginManager() {
    }

    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    public <T> void register( Class<T> type, T extension ) {
        extensions.register( type, extension );
    }

    /**
     * @param type the extension type
     * @return a copy of the extensions registered for the type, in order of registration
     */
    public <T> List<T> get( Class<T> type ) {
        return extensions.get( type );
    }

    /**
     * @param type the extension type
     * @return the first extension registered for the type, or null
     */
    public <T> T getSingleInstance( Class<T> type ) {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Marks plug-ins as loaded; called by the server before the plug-in registers.
     * @param pluginIds the ids of the loaded plug-ins
     */
    public void addLoadedPlugins( String... pluginIds ) {
        Collections.addAll( loadedPlugins, pluginIds );
    }

    public boolean isPluginLoaded( String pluginId ) {
        return loadedPlugins.contains( pluginId );
    }

    /**
     * Runs the work now if the plug-in is loaded.
     * @param pluginId the plug-in id
     * @param executable the work
     */
    public void runIfPluginLoaded( String pluginId, Executable executable ) {
        if( isPluginLoaded( pluginId ) ) {
            executable.execute();
        }
    }
}
