package bamboo.core.attr.imp;

import bamboo.core.helpers.ReflectionHelpers;
import bamboo.core.util.InternalException;

/**
 * Reads bean properties by name through reflection.
 */
public class BeanGetter extends TolerantGetter<Object> {

	public Iterable<String> keys(Object source) {
		throw new InternalException("no yet supported");
	}

	@Override
	protected Object get(Object source, String attribute) {
		try {
			// TolerantGetter converts the value to the class the caller asks for.
			return ReflectionHelpers.getValue(source, attribute);
		} catch (ReflectionHelpers.ReflectException exc) {
			throw new InternalException("cannot get value", exc);
		}
	}

}
