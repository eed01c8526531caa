// Stand-in for the host's com.inet.http.PluginServlet: a servlet a plug-in registers under a path.
package com.inet.http;

import java.io.IOException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A servlet served under {@link #getPathSpec()}; every HTTP method reaches {@link #service}.
 */
public interface PluginServlet {

    /**
     * @return the path the servlet is served under, e.g. "/caldav"
     */
    String getPathSpec();

    void init( ServletConfig config ) throws ServletException;

    void destroy();

    void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;
}
