package bamboo.web.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents one parameter of an API method. name has no default, so every use must give it.
 * itemType only applies to List parameters and defaults to String.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParam {
	/**
	 * Returns the name of the parameter.
	 */
	public abstract String name();

	/**
	 * Returns english documentation for the parameter (html accepted).
	 */
	public abstract String doc() default "";

	/**
	 * True if the parameter is required, or false otherwise. Defaults to false.
	 */
	public abstract boolean required() default false;

	/**
	 * Returns the class of items in the List parameter.
	 */
	public abstract Class<?> itemType() default String.class;

	/**
	 * True if the method can be called publicly, or false otherwise. False
	 * should be given if the purpose of the method is to extend the API. True
	 * should be given if the purpose of the method is to be part of the public
	 * API. Access does not necessarily indicate authorization level.
	 */
	public abstract ApiMethod.Access access() default ApiMethod.Access.PUBLIC;
}
