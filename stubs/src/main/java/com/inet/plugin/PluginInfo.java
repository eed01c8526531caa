// Stand-in for the host's com.inet.plugin.PluginInfo: the description of a plug-in.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a plug-in; lists are separated by ';'.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {

    String id();

    String version();

    String group();

    String dependencies();

    String optionalDependencies();

    String external();

    String internal();

    String initAfter();

    String packages();

    String icon();

    String flags();
}
