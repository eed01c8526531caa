// Stand-in for the host's com.inet.remote.gui.angular.ModuleMetaData: what the page of a module loads.
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The template, title and scripts of a module's page.
 */
public class ModuleMetaData {

    final URL template;

    String title = "";

    final List<String> jsPaths = new ArrayList<>();

    /**
     * @param path the module's path
     * @param template the page's HTML template
     */
    public ModuleMetaData( String path, URL template ) {
        this.template = template;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @param jsPath the name of a registered script, e.g. "calendar-angular.js"
     */
    public void addJsPath( String jsPath ) {
        jsPaths.add( jsPath );
    }
}
