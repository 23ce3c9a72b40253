package bamboo.web.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to document details of an ApiAction that don't relate to
 * a specific method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiClass {
	/**
	 * Returns english documentation for the Api (html accepted).
	 */
	public abstract String doc() default "";

	/**
	 * The human-friendly name of the Api.
	 */
	public abstract String title() default "";
}
