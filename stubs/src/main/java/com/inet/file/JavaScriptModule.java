// Stand-in for the host's com.inet.file.JavaScriptModule: a client script registered with the plug-in manager.
package com.inet.file;

import java.net.URL;

import com.inet.plugin.ServerPluginManager;

/**
 * A client script module.
 */
public class JavaScriptModule {

    private final String path;

    private final URL url;

    private JavaScriptModule( String path, URL url ) {
        this.path = path;
        this.url = url;
    }

    /**
     * Registers a script module.
     * @param spm the plug-in manager
     * @param anchor the class that loads the script
     * @param path the resource path of the script
     */
    public static void registerJavaScriptModule( ServerPluginManager spm, Class<?> anchor, String path ) {
        spm.register( JavaScriptModule.class, new JavaScriptModule( path, anchor.getResource( path ) ) );
    }

    /**
     * @return the resource path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the script, or null if the resource does not exist
     */
    public URL getUrl() {
        return url;
    }
}
