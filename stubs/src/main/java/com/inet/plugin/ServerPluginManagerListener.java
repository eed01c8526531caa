// Stand-in for the host's com.inet.plugin.ServerPluginManagerListener.
package com.inet.plugin;

import com.inet.plugin.veto.VetoType;

/**
 * Is told when the server's start has finished.
 */
public interface ServerPluginManagerListener {

    /**
     * @param vetoType why the start was vetoed, or null after a normal start
     */
    void vetoFinished( VetoType vetoType );
}
