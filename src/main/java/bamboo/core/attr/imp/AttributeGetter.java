/*
 * Strategy that reads keys and typed values from one kind of source object.
 */
package bamboo.core.attr.imp;

public interface AttributeGetter<T> {

	Iterable<String> keys(T source);

	<V> V get(T source, String attribute, Class<V> clazz);
	
}
