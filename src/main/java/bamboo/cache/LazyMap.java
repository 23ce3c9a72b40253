/*
 * Cache that computes missing or stale values through resolve on demand and stores them.
 */
package bamboo.cache;

import bamboo.core.util.Pair;

public abstract class LazyMap<K,V> extends Cache<K,V> {

	public LazyMap() {
		super();
	}

	public LazyMap(ValidationStrategy strategy) {
		super(strategy);
	}

	@Override
	public V get(K key) {
		// Locks the whole map, so one lookup and its resolve run at a time.
		synchronized (this) {
			Pair<Validator, V> pair = values.get(key);
			if (pair != null) {
				if (pair.getLeftHand().isValid())
					return pair.getRightHand();
				values.remove(key);
			}
			V value = resolve(key);
			put(key, value);
			return value;
		}
	}

	/**
	 * Dropping the entry first makes the inner get call resolve again.
	 */
	public V get(K key, boolean forceRefresh) {
		if (forceRefresh)
			values.remove(key);
		return get(key);
	}

	public abstract V resolve(K key);

}
