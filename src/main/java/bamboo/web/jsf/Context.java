/*
 * Declares a JSF-package context type that adds nothing to the core attribute context.
 */
package bamboo.web.jsf;

public interface Context extends bamboo.core.attr.Context {
}
