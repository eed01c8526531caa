// Stand-in for the SpotBugs annotation the host ships as javax.annotation.SuppressFBWarnings.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses static analysis warnings.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    String[] value() default {};

    String justification() default "";
}
