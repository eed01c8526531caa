// Stand-in for the host's web API annotation com.inet.plugin.webapi.api.annotation.ApiEndpoint.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a web API resource class served under {@link #path()}.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface ApiEndpoint {

    String path();
}
