// Stand-in for the host's com.inet.plugin.webapi.api.ApiHttpMethod.
package com.inet.plugin.webapi.api;

/**
 * The HTTP method of a web API action.
 */
public enum ApiHttpMethod {
    POST
}
