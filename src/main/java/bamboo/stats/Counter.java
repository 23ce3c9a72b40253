/*
 * Counts events as one integer that can be reset to zero and reported under the given prefix.
 */
package bamboo.stats;

import java.util.Map;

public class Counter implements StatsContainer {
	public static final Class<Counter> CLASS = Counter.class;
	
	private volatile int value;

	public Counter() {
	}

	@Override
	public void reset() {
		this.value = 0;
	}

	public synchronized void increment() {
		// Synchronized because ++ is a read-modify-write that volatile alone does not make atomic.
		this.value++;
	}

	public void collect(String prefix, Map<String, Number> container) {
		container.put(prefix, this.value);
	}
}
