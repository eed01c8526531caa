// Stand-in for the host's javax.annotation.Nonnull, which (unlike jsr305's) may also stand on type uses such as List<@Nonnull T>.
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Nullness marker for static analysis.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE } )
public @interface Nonnull {
}
