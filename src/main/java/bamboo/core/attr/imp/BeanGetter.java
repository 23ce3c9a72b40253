package bamboo.core.attr.imp;

import bamboo.core.helpers.ReflectionHelpers;
import bamboo.core.util.InternalException;

/**
 * Reads bean properties by name through reflection.
 */
public class BeanGetter implements AttributeGetter<Object> {

	public Iterable<String> keys(Object source) {
		throw new InternalException("no yet supported");
	}

	public <V> V get(Object source, String attribute, Class<V> valueClass) {
		try {
			// cast throws ClassCastException when the property has another type.
			return valueClass.cast(ReflectionHelpers.getValue(source, attribute));
		} catch (ReflectionHelpers.ReflectException exc) {
			throw new InternalException("cannot get value", exc);
		}
	}

}
