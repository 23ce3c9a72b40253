/*
 * Strategy that writes one attribute into a target; append asks to add to an existing value
 * instead of replacing it.
 */
package bamboo.core.attr.imp;

public interface AttributeSetter<T> {

	public void set(T target, String attribute, Object value, boolean append);

}
