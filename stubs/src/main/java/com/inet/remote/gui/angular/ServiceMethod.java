// Stand-in for the host's com.inet.remote.gui.angular.ServiceMethod: a named method the web client calls.
package com.inet.remote.gui.angular;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A method the web client calls by name. Type 1 reads the JSON body into I and answers O as JSON;
 * type 2 is a GET whose handler writes the answer itself.
 * @param <I> the request type
 * @param <O> the response type
 */
public abstract class ServiceMethod<I, O> {

    public abstract O invoke( HttpServletRequest request, HttpServletResponse response, I input ) throws IOException;

    public abstract String getMethodName();

    public abstract short getMethodType();
}
