/*
 * Builds read-only Attributes views over maps, JSONObjects, beans and XML elements. Each source is
 * paired with an AttributeGetter in an AttributesImp, and the typed accessors delegate to that
 * getter. A null source, or a DOM node that is not an Element, gives an empty view whose lookups
 * return null and whose keys are empty.
 */
package bamboo.core.attr;

import bamboo.core.attr.imp.AttributeGetter;
import bamboo.core.attr.imp.AttributesImp;
import bamboo.core.attr.imp.BeanGetter;
import bamboo.core.attr.imp.JsonGetter;
import bamboo.core.attr.imp.MapGetter;
import bamboo.core.attr.imp.NullGetter;
import bamboo.core.attr.imp.XmlElementGetter;
import bamboo.time.Timestamp;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Decomposer {

	public static Attributes attributes() {
		return none();
	}

	public static Attributes attributes(Map<String, ? extends Object> source) {
		return attributes(source, new MapGetter());
	}

	public static Attributes attributes(JSONObject source) {
		return attributes(source, new JsonGetter());
	}

	public static Attributes beanAttributes(Object source) {
		return attributes(source, new BeanGetter());
	}

	/**
	 * Text, comment and other non-element nodes give the empty view instead of failing.
	 */
	public static Attributes attributes(Node source) {
		return source instanceof Element //
				? attributes((Element) source, new XmlElementGetter()) //
				: none();
	}

	/**
	 * Reads from the root element of the document.
	 */
	public static Attributes attributes(Document doc) {
		return attributes(doc.getDocumentElement(), new XmlElementGetter());
	}

	/**
	 * A plain Object stands in as the source so AttributesImp never holds null; NullGetter ignores
	 * it and answers null for every key.
	 */
	private static Attributes none() {
		return attributes(new Object(), new NullGetter());
	}

	/**
	 * This is the single point where a null source turns into the empty view.
	 */
	public static <T> Attributes attributes(T source, AttributeGetter<T> getter) {
		return source == null //
				? none() //
				: new AttributesImp<T>(source, getter);
	}

	/**
	 * Read side of the attribute API; typed accessors return null or the given default when a key
	 * is absent.
	 */
	public static interface Attributes {

		Iterable<String> keys();

		Object get(String attribute);

		<T> T get(String attribute, Class<T> clazz);

		boolean isEmpty(String attribute);

		String getString(String attribute);

		String getString(String attribute, String _default);

		Boolean getBoolean(String param); // true, false or null

		boolean isTrue(String param); // null is false

		<E extends Enum<E>> E getEnum(String attribute, E _default);

		<E extends Enum<E>> E getEnum(String attribute, Class<E> clazz);

		int getInt(String attribute, int _default);

		long getLong(String attribute, long _default);

		Timestamp getTime(String attribute);

		Iterable<?> iterate(String attribute);

		<T> Iterable<T> iterate(String attribute, Class<T> target);

		/**
		 * Gives a nested view for a map or JSON value; any other value gives an empty view.
		 */
		Attributes getSection(String attribute);

		double getDouble(String attribute);

		double getDouble(String attribute, double _default);

	}
}
