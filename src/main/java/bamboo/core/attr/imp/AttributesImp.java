/*
 * Read-only Attributes over one source object, with each lookup handed to an AttributeGetter
 * together with the class wanted. The convenience methods build on get and getString: defaults
 * stand in for null results, booleans are read from Boolean or text, and iterables are filtered by
 * type. getSection nests a new view over a map or JSONObject value.
 */
package bamboo.core.attr.imp;

import bamboo.core.attr.Decomposer;
import bamboo.core.helpers.StringHelpers;
import bamboo.time.Timestamp;

import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class AttributesImp<T> implements Decomposer.Attributes {

	private final AttributeGetter<T> getter;
	private final T target;

	public AttributesImp(T target, AttributeGetter<T> getter) {
		this.getter = getter;
		this.target = target;
	}

	public Iterable<String> keys() {
		return getter.keys(target);
	}

	public Object get(String param) {
		return getter.get(target, param, Object.class);
	}

	public <I> I get(String param, Class<I> clazz) {
		return getter.get(target, param, clazz);
	}

	/**
	 * Absent or empty values give null; anything else goes through isTrue, so "false" and "yes"
	 * both give false.
	 */
	public Boolean getBoolean(String param) {
		return isEmpty(param) //
				? null //
				: isTrue(param);
	}

	/**
	 * Empty means null, or a value whose string form is empty by StringHelpers.
	 */
	public boolean isEmpty(String parameter) {
		return get(parameter) == null || StringHelpers.isEmpty(getString(parameter));
	}

	public String getString(String attribute) {
		return getter.get(target, attribute, String.class);
	}

	/**
	 * The default is used only for null, so an empty string is returned as it is.
	 */
	public String getString(String attribute, String _default) {
		String result = getString(attribute);
		if (result == null) {
			result = _default;
		}
		return result;
	}

	public double getDouble(String attribute) {
		// NaN marks a missing value, since a double cannot be null.
		return getDouble(attribute, Double.NaN);
	}

	public double getDouble(String attribute, double _default) {
		// The getter is asked for a Double; only null triggers the default.
		Number result = getter.get(target, attribute, Double.class);
		return result != null //
				? result.doubleValue() //
				: _default;
	}

	public int getInt(String attribute, int _default) {
		Number result = getter.get(target, attribute, Integer.class);
		return result != null //
				? result.intValue() //
				: _default;
	}

	public long getLong(String attribute, long _default) {
		Number result = getter.get(target, attribute, Long.class);
		return result != null //
				? result.longValue() //
				: _default;
	}

	/**
	 * True only for Boolean.TRUE or the string "true" in any case; for example "TRUE" gives true,
	 * while 1 or "yes" give false.
	 */
	public boolean isTrue(String parameter) {
		Object value = get(parameter);
		return value != null && (value.equals(Boolean.TRUE) //
				|| (value instanceof String && "true".equalsIgnoreCase((String) value)));
	}

	public Timestamp getTime(String parameter) {
		return getter.get(target, parameter, Timestamp.class);
	}

	public Iterable<?> iterate(String attribute) {
		return getter.get(target, attribute, Iterable.class);
	}

	@SuppressWarnings("unchecked")
	public <I> Iterable<I> iterate(String attribute, Class<I> clazz) { // clazz can be an interface of an enum
		// A missing value gives an empty list; elements that are not instances of clazz are
		// dropped, for example [1, "a"] with String gives ["a"].
		Iterable<?> iterable = iterate(attribute);
		return iterable == null //
				? Collections.EMPTY_LIST //
				: Iterables.filter(iterate(attribute), clazz);
	}

	@SuppressWarnings("unchecked")
	public <E extends Enum<E>> E getEnum(String attribute, E _default) {
		// The default must not be null, because its declaring enum class is what the getter
		// converts to.
		E result = (E) getter.get(target, attribute, _default.getDeclaringClass());
		return result != null //
				? result //
				: _default;
	}

	public <E extends Enum<E>> E getEnum(String attribute, Class<E> clazz) {
		return (E) getter.get(target, attribute, clazz);
	}

	/**
	 * A null attribute returns this view; a nested Map or JSONObject gets its own view; any other
	 * value, including null, gives an empty view.
	 */
	@SuppressWarnings("unchecked")
	public Decomposer.Attributes getSection(String attribute) {
		Decomposer.Attributes attributes = this;
		if (attribute != null) {
			Object object = get(attribute);
			attributes = object instanceof Map //
					? Decomposer.attributes((Map<String, ? extends Object>) object, new MapGetter()) //
					: object instanceof JSONObject //
							? Decomposer.attributes((JSONObject) object, new JsonGetter()) //
							: Decomposer.attributes();
		}
		return attributes;
	}

	protected T getTarget() {
		return target;
	}

	/**
	 * For the empty view this is the placeholder Object's string.
	 */
	public String toString() {
		return getTarget().toString();
	}
}
