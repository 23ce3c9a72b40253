/*
 * Writes a bean property by reflection; append always fails with InternalException, and reflection
 * failures are wrapped in InternalException.
 */
package bamboo.core.attr.imp;

import bamboo.core.helpers.ReflectionHelpers;
import bamboo.core.util.InternalException;

public class BeanSetter implements AttributeSetter<Object> {

	public void set(Object target, String attribute, Object value, boolean append) {
		try {
			if (append) {
				throw new InternalException("append not supported yet");
			} else {
				ReflectionHelpers.setValue(target, attribute, value);
			}
		} catch (ReflectionHelpers.ReflectException exc) {
			throw new InternalException("cannot set value", exc);
		}
	}

}
