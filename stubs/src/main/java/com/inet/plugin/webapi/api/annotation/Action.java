// Stand-in for the host's web API annotation com.inet.plugin.webapi.api.annotation.Action.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.inet.plugin.webapi.api.ApiHttpMethod;

/**
 * Marks a method called by {@link #method()} on the resource's sub-path {@link #path()}.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface Action {

    ApiHttpMethod method();

    String path();
}
