// Stand-in for the host's com.inet.theme.server.ThemeResource: a LESS style sheet added to a plug-in's theme.
package com.inet.theme.server;

import java.net.URL;

/**
 * A LESS style sheet that a plug-in adds to the theme of another plug-in.
 */
public class ThemeResource {

    /**
     * @param plugin the plug-in whose theme gets the style sheet, e.g. "remotegui"
     * @param url the style sheet, null if it does not exist
     */
    public ThemeResource( String plugin, URL url ) {
    }
}
