// Stand-in for the host's com.inet.plugin.ServerPlugin: the entry point of a plug-in.
package com.inet.plugin;

/**
 * A plug-in as the server drives it: registerHelp, init, registerExtension.
 */
public interface ServerPlugin {

    void registerHelp( HelpProviderContainer helpContainer );

    void registerExtension( ServerPluginManager spm );

    void init( ServerPluginManager spm );

    void reset();

    void restart();
}
