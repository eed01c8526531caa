// Stand-in for the host's com.inet.plugin.HelpProviderContainer: collects the online help of the plug-ins.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Collects help providers; one tied to a plug-in counts only when that plug-in is loaded.
 */
public class HelpProviderContainer {

    private final List<HelpProviderImpl> providers = new ArrayList<>();

    public void add( HelpProviderImpl provider ) {
        providers.add( provider );
    }

    public void add( HelpProviderImpl provider, String pluginId ) {
        if( ServerPluginManager.getInstance().isPluginLoaded( pluginId ) ) {
            add( provider );
        }
    }

    public List<HelpProviderImpl> getProviders() {
        return providers;
    }
}
