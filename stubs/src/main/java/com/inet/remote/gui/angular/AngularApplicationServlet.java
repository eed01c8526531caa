// Stand-in for the host's com.inet.remote.gui.angular.AngularApplicationServlet: serves a module's pages.
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.util.HashMap;

import com.inet.http.PluginServlet;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves the GET requests below its path to {@link #handleGet}.
 */
public abstract class AngularApplicationServlet implements PluginServlet {

    private final String path;

    /**
     * @param path the path served, e.g. "/calendar"
     */
    public AngularApplicationServlet( String path ) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getPathSpec() {
        return path;
    }

    @Override
    public void init( ServletConfig config ) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        if( !"GET".equals( request.getMethod() ) ) {
            response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        String subPath = request.getPathInfo();
        subPath = subPath == null || subPath.length() < 2 ? null : subPath.substring( 1 );
        HashMap<String, String> params = new HashMap<>();
        request.getParameterMap().forEach( ( key, values ) -> params.put( key, values[0] ) );
        handleGet( request, response, subPath, params );
    }

    /**
     * @param request the request
     * @param response the response
     * @param path the path below the servlet's path without a leading "/", or null
     * @param params the request's parameters
     * @throws IOException if writing fails
     */
    public abstract void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> params ) throws IOException;
}
