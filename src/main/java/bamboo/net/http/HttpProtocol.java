/*
 * Guice binding annotation, kept at runtime so injectors can read it, for qualifying bindings.
 */
package bamboo.net.http;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpProtocol {
}
