// Stand-in for the host's com.inet.shared.servlet.ServletUtils.
package com.inet.shared.servlet;

import java.io.IOException;
import java.io.InputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet response helpers.
 */
public final class ServletUtils {

    private ServletUtils() {
    }

    /**
     * Answers 404.
     * @param req the request
     * @param resp the response
     * @throws IOException if sending fails
     */
    public static void sendFileNotExist( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * Answers 200 with the content.
     * @param contentType the content type
     * @param lastModified the modification time in ms
     * @param length the content length
     * @param content the content
     * @param req the request
     * @param resp the response
     * @throws IOException if sending fails
     */
    public static void sendStaticContent( String contentType, long lastModified, int length, InputStream content, HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        resp.setStatus( HttpServletResponse.SC_OK );
        resp.setContentType( contentType );
        resp.setContentLength( length );
        resp.setDateHeader( "Last-Modified", lastModified );
        content.transferTo( resp.getOutputStream() );
    }
}
