package bamboo.web.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to document methods in an ApiAction.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiMethod {
	/**
	 * True if the method does not alter the state of the system.
	 */
	public abstract boolean idempotent() default false;

	/**
	 * Returns the status of the method (alpha, beta, final).
	 */
	public abstract Status status() default Status.BETA;

	/**
	 * Describes under what conditions the user needs to be logged in for the
	 * command (required, optional, or ignored).
	 */
	public abstract LoginMode login() default LoginMode.REQUIRED;

	/**
	 * Returns english documentation for the method (html accepted).
	 */
	public abstract String doc() default "";

	/**
	 * Returns english documentation for the contents of the "result" JSONObject.
	 */
	public abstract String returns() default "";

	/**
	 * True if the method can be called publicly, or false otherwise. False
	 * should be given if the purpose of the method is to extend the API. True
	 * should be given if the purpose of the method is to be part of the public
	 * API. Access does not necessarily indicate authorization level.
	 */
	public abstract Access access() default Access.PUBLIC;

	/**
	 * How mature a method is. BETA is the default for status().
	 */
	public static enum Status {
		ALPHA, BETA, FINAL;
	}

	/**
	 * PUBLIC marks part of the public API and is the default. PRIVATE marks an extension. Neither
	 * is an authorization level.
	 */
	public static enum Access {
		PUBLIC, PRIVATE;
	}

	/**
	 * Login requirement of a method. REQUIRED is the default for login().
	 */
	public static enum LoginMode {
		/**
		 * The user must be logged in for the method to execute.
		 */
		REQUIRED,

		/**
		 * The method executes whether or not the user is logged in.
		 */
		OPTIONAL,

		/**
		 * The method executes regardless of login state.
		 */
		IGNORE;
	}
}
