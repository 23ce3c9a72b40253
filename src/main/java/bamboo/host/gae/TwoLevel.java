/*
 * Guice binding annotation, kept at runtime and allowed only on fields, that selects the two-level
 * MemCache binding.
 */
package bamboo.host.gae;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface TwoLevel {
}
