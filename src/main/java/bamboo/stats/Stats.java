/*
 * Holds a named group of statistics, each a StatsContainer kept under a string key and created on
 * first lookup from the requested class. reset and collect pass through to every entry, and
 * collect hands each one prefix plus key. The level sets how much detail is enabled: COARSE is
 * always enabled, FINE only when the group's level is FINE.
 */
package bamboo.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Stats implements StatsContainer {
	public enum Level {FINE, COARSE};
	
	private final Map<String, StatsContainer> entryByName = new ConcurrentHashMap<>();
	private Level level;
	private final String name;

	Stats(String name) {
		this.name = name;
	}
	
	/**
	 * Example: with level COARSE, isLevelEnabled(FINE) is false and isLevelEnabled(COARSE) is
	 * true; with no level set, FINE is also false.
	 */
	public boolean isLevelEnabled(Level level) {
		boolean enabled = false;
		
		switch(level) {
		case FINE:
			if ( this.level == Level.FINE )
				enabled = true;
			break;
		default:
			enabled = true;
			break;
		}
		
		return enabled;
	}

	public Level getLevel() {
		return this.level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
	
	public String getName() {
		return this.name;
	}

	@SuppressWarnings("unchecked")
	public <T extends StatsContainer> T get(String key, Class<? extends T> clazz) {
		StatsContainer result = this.entryByName.get(key);
		if (result == null) {
			result = this.createEntry(clazz);
			// Another thread may have added one first; that one is kept.
			StatsContainer previous = this.entryByName.putIfAbsent(key, result);
			if (previous != null) {
				result = previous;
			}
		}

		// A key created as one class and later requested as an incompatible class fails here.
		// Asking for a superclass succeeds, such as Value for a stored Duration.
		if (!clazz.isAssignableFrom(result.getClass())) 	
			throw new ClassCastException("cannot cast " + this.name + "." + key + " to " + clazz.getName());
		
		return (T) result;
	}
	
	private <T extends StatsContainer> T createEntry(Class<? extends T> clazz) {
		try {
			// Needs an accessible no-argument constructor; reflection failures are rethrown as
			// unchecked exceptions.
			return clazz.newInstance();
		} catch (InstantiationException exc) {
			throw new RuntimeException(exc);
		} catch (IllegalAccessException exc) {
			throw new RuntimeException(exc);
		}
	}
	
	@Override
	public void reset() {
		for (StatsContainer entry : this.entryByName.values()) {
			entry.reset();
		}
	}

	@Override
	public void collect(String prefix, Map<String, Number> container) {
		for (String key : this.entryByName.keySet()) {
			StatsContainer entry = this.entryByName.get(key);
			// No separator is added here. StatsEngine passes a prefix ending in a dot, so a Value
			// under key "value" yields names like group.value.count.
			entry.collect(prefix + key, container);
		}
	}
	
}
