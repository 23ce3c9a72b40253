/*
 * Static factories that wrap Attributes, and optionally a Settable, as Context or MutableContext.
 */
package bamboo.core.attr;

import org.json.JSONObject;

public class Contexts {

	public static Context context(final Decomposer.Attributes attributes) {
		return new Context() {
			public Decomposer.Attributes getAttributes() {
				return attributes;
			}
		};
	}

	/**
	 * Reads and writes are kept apart; the context only hands out the two objects it was given.
	 */
	public static MutableContext context(final Decomposer.Attributes attributes, final Composer.Settable<?> target) {
		return new MutableContext() {

			public Decomposer.Attributes getAttributes() {
				return attributes;
			}

			public Composer.Settable<?> setAttributes() {
				return target;
			}

		};
	}

	/**
	 * Reads and writes both work on the same JSONObject, so a put is visible through
	 * getAttributes; if object is null, reads come from an empty view while writes go to a fresh
	 * JSONObject.
	 */
	public static MutableContext context(JSONObject object) {
		return context(Decomposer.attributes(object), Composer.json(object));
	}
}
