// Stand-in for the host's com.inet.remote.gui.angular.AngularContentService: writes pages and resources.
package com.inet.remote.gui.angular;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Writes resources and module pages; a text resource gets every "${key}" replaced by the map's value.
 */
public final class AngularContentService {

    private AngularContentService() {
    }

    /**
     * @param request the request
     * @param path the path of the page
     * @return a mutable map with "userid" (the current user or "") and "root_path" (the server root, ending in "/")
     */
    public static Map<String, String> buildReplaceMap( HttpServletRequest request, String path ) {
        Map<String, String> map = new HashMap<>();
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        map.put( "userid", user == null ? "" : user.toString() );
        map.put( "root_path", request.getContextPath() + "/" );
        return map;
    }

    /**
     * Like {@link #serveStaticContent(HttpServletRequest, HttpServletResponse, URL, Map, boolean)}.
     * @param path the path of the page
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL url, Map<String, String> replacements, String path, boolean flag ) throws IOException {
        serveStaticContent( request, response, url, replacements, flag );
    }

    /**
     * Writes the content at the URL with the content type its name implies; 404 for a null URL.
     * @param request the request
     * @param response the response
     * @param url the content, or null
     * @param replacements the placeholder values for a text resource, or null
     * @param flag accepted as the host takes it; the stand-in ignores it
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL url, Map<String, String> replacements, boolean flag ) throws IOException {
        if( url == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        byte[] content = read( url );
        String type = URLConnection.guessContentTypeFromName( url.getPath() );
        if( type == null ) {
            type = "application/octet-stream";
        } else if( type.startsWith( "text/" ) ) {
            content = replace( new String( content, UTF_8 ), replacements ).getBytes( UTF_8 );
            type += "; charset=utf-8";
        }
        write( response, type, content );
    }

    /**
     * Writes the module's HTML template with its title and script tags added to the head.
     * @param request the request
     * @param response the response
     * @param replacements the placeholder values, or null
     * @param metaData the page's template, title and scripts
     * @throws IOException if reading or writing fails
     */
    public static void serveTemplate( HttpServletRequest request, HttpServletResponse response, Map<String, String> replacements, ModuleMetaData metaData ) throws IOException {
        StringBuilder head = new StringBuilder( "<title>" ).append( metaData.title ).append( "</title>\n" );
        for( String js : metaData.jsPaths ) {
            head.append( "<script src=\"" ).append( request.getContextPath() ).append( "/remotegui/" ).append( js ).append( "\"></script>\n" );
        }
        String page = replace( new String( read( metaData.template ), UTF_8 ), replacements );
        int end = Math.max( page.indexOf( "</head>" ), 0 );
        write( response, "text/html; charset=utf-8", ( page.substring( 0, end ) + head + page.substring( end ) ).getBytes( UTF_8 ) );
    }

    private static byte[] read( URL url ) throws IOException {
        try( InputStream in = url.openStream() ) {
            return in.readAllBytes();
        }
    }

    private static String replace( String text, Map<String, String> replacements ) {
        if( replacements != null ) {
            for( Map.Entry<String, String> entry : replacements.entrySet() ) {
                text = text.replace( "${" + entry.getKey() + "}", Objects.toString( entry.getValue(), "" ) );
            }
        }
        return text;
    }

    private static void write( HttpServletResponse response, String contentType, byte[] content ) throws IOException {
        response.setContentType( contentType );
        response.setContentLength( content.length );
        response.getOutputStream().write( content );
    }
}
