// Stand-in for the host's com.inet.remote.gui.AngularModule: a web UI module with an Angular page.
package com.inet.remote.gui;

/**
 * A web UI module whose page is an Angular application.
 */
public abstract class AngularModule implements IModule {
}
