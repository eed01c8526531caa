// Stand-in for the host's com.inet.plugin.webapi.api.ApiEndpointRegistration: registers a web API endpoint class.
package com.inet.plugin.webapi.api;

/**
 * Registers a class annotated with {@link com.inet.plugin.webapi.api.annotation.ApiEndpoint}.
 */
public class ApiEndpointRegistration {

    private final Class<?> endpointClass;

    public ApiEndpointRegistration( Class<?> endpointClass ) {
        this.endpointClass = endpointClass;
    }

    public Class<?> getEndpointClass() {
        return endpointClass;
    }
}
