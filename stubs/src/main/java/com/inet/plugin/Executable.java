// Stand-in for the host's com.inet.plugin.Executable.
package com.inet.plugin;

/**
 * A piece of work, run e.g. when a plug-in is loaded.
 */
@FunctionalInterface
public interface Executable {

    void execute();
}
