/*
 * Base builder that sends every Settable call to an AttributeSetter over one target. put and
 * putIfNotNull write with append false, append writes with append true, and the putAll and apply
 * variants loop over put.
 */
package bamboo.core.attr.imp;

import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;

import java.util.Map;

public class SettableImp<T, This extends Composer.Settable<?>> implements Composer.Settable<This> {

	private T target;
	private AttributeSetter<T> setter;

	protected SettableImp(T target, AttributeSetter<T> setter) {
		this.setter = setter;
		this.target = target;
	}

	protected T getTarget() {
		return target;
	}

	protected AttributeSetter<T> getSetter() {
		return setter;
	}

	/**
	 * Safe only while each subclass passes its own interface type as This, as ComposableImp and
	 * ComposableUrlImp do.
	 */
	@SuppressWarnings("unchecked")
	private This getThis() {
		return (This) this;
	}

	public This put(String param, Object value) {
		getSetter().set(target, param, value, false);
		return getThis();
	}

	/**
	 * A null map does nothing; each entry goes through put, so null values follow the setter's
	 * null rule.
	 */
	public This putAll(Map<String, ? extends Object> params) {
		if (params != null) {
			for (Map.Entry<String, ? extends Object> entry : params.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
		return getThis();
	}

	/**
	 * Copies each key that the source lists, reading its value by get.
	 */
	public This putAll(Decomposer.Attributes attributes) {
		if (attributes != null) {
			for (String key : attributes.keys()) {
				put(key, attributes.get(key));
			}
		}
		return getThis();
	}

	/**
	 * The changes call put or append back on this builder in recorded order.
	 */
	public This apply(Composer.Changes changes) {
		if (changes != null) {
			changes.apply(this);
		}
		return getThis();
	}

	/**
	 * Skips both a null key and a null value, so an existing entry is never removed by a null
	 * here.
	 */
	public This putIfNotNull(String param, Object value) {
		if (param != null && value != null) {
			put(param, value);
		}
		return getThis();

	}

	/**
	 * How append merges depends on the setter, as a JSON array, a list or text joined by ";".
	 */
	public This append(String param, Object value) {
		getSetter().set(target, param, value, true);
		return getThis();
	}

}
