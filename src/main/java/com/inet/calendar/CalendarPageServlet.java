/*
 * Answers GET requests under /calendar. Requests for an .html file are served as static content
 * from the client folder next to this class. Every other path gets the calendar.html template as
 * the application shell, titled with the localized module name and loading the calendar-angular.js
 * bundle that CalendarServerPlugin assembles.
 */
package com.inet.calendar;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * Servlet for the main calendar UI.
 * Serves the HTML pages of the calendar application.
 */
public class CalendarPageServlet extends AngularApplicationServlet
{

    /**
     * Create new servlet
     */
    public CalendarPageServlet()
    {
        super( "/calendar" );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> params ) throws IOException
    {
        // A null path, or any path not ending in .html (including the module root), falls through
        // to the application template.
        if( path != null && path.trim().endsWith( ".html" ) )
        {
            // getResource with a relative name resolves against this class's package, so
            // "html/x.html" becomes com/inet/calendar/client/html/x.html on the classpath.
            URL url = getClass().getResource( "client/" + path );
            AngularContentService.serveStaticContent( request, response, url, params, getPath(), false );
        }
        else
        {
            ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "client/html/calendar.html" ) );
            metaData.setTitle( CalendarServerPlugin.CLIENT_MSG.getMsg( "calendar.module.id" ) );
            metaData.addJsPath( "calendar-angular.js" );
            AngularContentService.serveTemplate( request, response, null, metaData );
        }
    }
}
