// Stand-in for the host's com.inet.plugin.NamedExtension.
package com.inet.plugin;

/**
 * An extension known by a name.
 */
public interface NamedExtension {

    String getExtensionName();
}
