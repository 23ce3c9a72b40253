/*
 * Runtime-retained Guice binding annotation for fields, marked deprecated; qualifies which binding
 * an injected field receives.
 */
package bamboo.web;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation @Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME) @Deprecated
public @interface HttpUri { }
