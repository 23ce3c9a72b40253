/*
 * Read-only access to one Attributes view.
 */
package bamboo.core.attr;

public interface Context {

	public Decomposer.Attributes getAttributes();

}
