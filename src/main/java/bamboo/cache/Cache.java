/*
 * Keeps key/value pairs in a concurrent map, each paired with a Validator made by the strategy
 * given at construction. Entries are marked valid when stored, checked on each read, and dropped
 * once found stale. With no strategy given, the default is explicit invalidation.
 */
package bamboo.cache;

import bamboo.cache.strategies.ExplicitInvalidation;
import bamboo.core.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<K,V> implements Invalidatable {

	/**
	 * Each entry carries its own Validator on the left and the value on the right.
	 */
	protected final Map<K, Pair<Validator, V>> values = new ConcurrentHashMap<K, Pair<Validator, V>>();
	private final ValidationStrategy strategy;

	public Cache(ValidationStrategy strategy) {
		this.strategy = strategy;
	}

	public Cache() {
		this(new ExplicitInvalidation());
	}

	public void put(K key, V value) {
		put(key, value, null);
	}

	public void put(K key, V value, Validator validator) {
		if (validator == null)
			validator = strategy.createValidator();
		validator.setValid(true);
		values.put(key, new Pair<Validator, V>(validator, value));
	}

	public V get(K key) {
		Pair<Validator, V> pair = values.get(key);
		if (pair != null) {
			if (pair.getLeftHand().isValid())
				return pair.getRightHand();
			// Removes only if the same pair is still mapped, so a fresh put made by another thread
			// meanwhile is kept.
			values.remove(key, pair);
		}
		return null;
	}

	public void invalidate(K key) {
		values.remove(key);
	}

	@Override
	public void invalidate() {
		values.clear();
	}

}
