/*
 * Factory methods that build a Composable, a write builder whose put, append and putAll calls go
 * through an AttributeSetter into a target, which get() then returns. The target can be a map of
 * strings, a map of objects, a JSONObject, an Attributes view or a Changes recorder. The Changes
 * recorder keeps the calls so they can be replayed later onto any other Settable.
 */
package bamboo.core.attr;

import bamboo.core.attr.imp.ChangesImp;
import bamboo.core.attr.imp.ComposableAttributesImp;
import bamboo.core.attr.imp.ComposableImp;
import bamboo.core.attr.imp.JsonSetter;
import bamboo.core.attr.imp.MapOfObjectsSetter;
import bamboo.core.attr.imp.MapOfStringsSetter;

import com.google.common.base.Supplier;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Composer {

	/**
	 * Write side of the attribute API; every method returns This so calls can be chained on the
	 * concrete builder type.
	 */
	public static interface Settable<This extends Settable<?>> {

		public This put(String param, Object value);

		public This putAll(Map<String, ? extends Object> values);

		public This putAll(Decomposer.Attributes attributes);

		public This apply(Changes changes);

		public This putIfNotNull(String attribute, Object value);

		/**
		 * Key can be a dot separated key. value can be a single value or a list
		 */
		public This append(String attribute, Object value);
	}

	/**
	 * A Settable whose get() hands back the composed result, usually the target it was built over.
	 */
	public static interface Composable<T> extends Settable<Composable<T>>, Supplier<T> {
	}

	public static Composable<Map<String, String>> mapOfStrings() {
		return mapOfStrings(new LinkedHashMap<String, String>());
	}

	/**
	 * The given map is filled in place, so the caller sees each put on it as it happens.
	 */
	public static Composable<Map<String, String>> mapOfStrings(Map<String, String> target) {
		return new ComposableImp<>(target, new MapOfStringsSetter());
	}

	public static Composable<Map<String, Object>> mapOfObjects() {
		return mapOfObjects(new LinkedHashMap<String, Object>());
	}

	public static Composable<Map<String, Object>> mapOfObjects(Map<String, Object> target) {
		return new ComposableImp<>(target, new MapOfObjectsSetter());
	}

	public static Composable<JSONObject> json() {
		return json(null);
	}

	/**
	 * A null target is replaced by a new JSONObject; a non-null target is changed in place.
	 */
	public static Composable<JSONObject> json(JSONObject target) {
		return new ComposableImp<>(target != null ? target : new JSONObject(), new JsonSetter());
	}

	/**
	 * get() on the result wraps the collected map in a read view rather than returning the map.
	 */
	public static Composable<Decomposer.Attributes> attributes() {
		return new ComposableAttributesImp(new LinkedHashMap<String, Object>());
	}

	@Deprecated
	public static interface Changes {

		public <T extends Settable<?>> void apply(Settable<T> target);

	}

	/**
	 * The result records put and append calls instead of applying them; pass its get() to
	 * Settable.apply to replay them.
	 */
	public static Composable<Changes> changes() {
		return new ComposableImp<Changes>(new ChangesImp(), ChangesImp.SETTER);
	}

	/**
	 * The target must be a ChangesImp, because ChangesImp.SETTER casts to it.
	 */
	public static Composable<Changes> changes(Changes target) {
		return new ComposableImp<Changes>(target, ChangesImp.SETTER);
	}

}
