/*
 * Keeps reusable objects grouped by key: lease takes a pooled object or builds one with the
 * factory, and free puts it back in that key's queue.
 */
package bamboo.core.util;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Queues;

import java.util.Queue;

public class Pool<K, V> {
	/**
	 * Per-key queues are created on first access and never evicted; concurrent queues let lease
	 * and free run on different threads.
	 */
	private LoadingCache<K, Queue<V>> cache = CacheBuilder.newBuilder().build(new CacheLoader<K, Queue<V>>() {
		@Override
		public Queue<V> load(K key) {
			return Queues.newConcurrentLinkedQueue();
		}
	});
	
	private final Function<K, V> factory;
	public Pool(Function<K, V> factory) {
		this.factory = factory;
	}
	
	public static <K, V> Pool<K, V> create(Function<K, V> factory) {
		return new Pool<>(factory);
	}
	
	public V lease(K key) {
    	V result = cache.getUnchecked(key).poll();
    	if (result == null) {
    		result = factory.apply(key);
    	}
    	return result;
	}
	
	public void free(K key, V value) {
		cache.getUnchecked(key).add(value);
	}
	
}
