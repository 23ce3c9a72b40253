/*
 * Keeps one process-wide registry of Stats groups keyed by name, often a class name, each created
 * on first request with the engine's default level FINE. reset clears every group and restarts the
 * start timestamp. collect flattens all groups into one map of dotted names to numbers. serialize
 * copies that map into a JSON object, and deserialize reads such an object back into a map.
 */
package bamboo.stats;

import bamboo.time.Timestamp;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsEngine implements StatsContainer {
	private final Map<String, Stats> statsByName = new ConcurrentHashMap<>();
	private Timestamp startTime;
	
	private Stats.Level defaultLevel = Stats.Level.FINE;

	/**
	 * Built eagerly when the class loads. The private constructor runs reset, so startTime is set
	 * before first use.
	 */
	private static final StatsEngine theInstance = new StatsEngine();
	
	public static StatsEngine getInstance() {
		return theInstance;
	}

	private StatsEngine() {
		this.reset();
	}
	
	public Stats getStats(Class<?> clazz) {
		return this.getStats(clazz.getName());
	}
	public Stats getStats(String name) {
		Stats result = this.statsByName.get(name);
		if (result == null) {
			result = new Stats(name);
			result.setLevel(this.defaultLevel);
			// Another thread may have added one first; that one is kept.
			Stats previous = this.statsByName.putIfAbsent(name, result);
			if (previous != null) {
				result = previous;
			}
		}
		return result;
	}
	
	@Override
	public void reset() {
		for (Stats stats : this.statsByName.values()) {
			stats.reset();
		}
		this.startTime = new Timestamp(Calendar.getInstance());
	}
	
	@Override
	public void collect(String prefix, Map<String, Number> container) {
		// A null prefix counts as empty, so top-level names begin with the group name: group
		// bamboo.X and key counter give bamboo.X.counter.
		if (prefix == null) prefix = "";
		
		for (String key : this.statsByName.keySet()) {
			StatsContainer entry = this.statsByName.get(key);
			entry.collect(prefix + key + ".", container);
		}
	}
	
	public Timestamp getStartTime() {
		return this.startTime;
	}
	
	public Map<String,Number> collect() {
		Map<String,Number> container = new HashMap<String,Number>();
		// Fills a fresh HashMap on each call, so callers get a snapshot that later sampling does
		// not change.
		this.collect(null, container);
		return container;
	}
	
	public JSONObject serialize() throws JSONException {
		JSONObject object = new JSONObject();
		for (Map.Entry<String, Number> entry : this.collect().entrySet()) {
			object.put(entry.getKey(), entry.getValue());
		}
		return object;
	}
	
	public static Map<String,Number> deserialize(JSONObject object) throws JSONException {
		HashMap<String,Number> result = new HashMap<String,Number>();
		for (Iterator<?> it = object.keys(); it.hasNext(); ) {
			String key = it.next().toString();
			// Every JSON value must be numeric; any other type makes this cast throw
			// ClassCastException.
			Number value = (Number) object.get(key);
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Shows the call pattern on a separate engine. A duration wraps a counter increment and two
	 * samples, and both samples look up the same key and reach the same Value.
	 */
	public static void main(String[] args) throws IOException {
		StatsEngine engine = new StatsEngine();
		final Stats stats = engine.getStats(StatsEngine.class);
		
		stats.get("duration", Duration.CLASS).start();
		stats.get("counter", Counter.CLASS).increment();
		stats.get("value", Value.CLASS).sample(Math.E);
		stats.get("value", Value.CLASS).sample(Math.PI);
		stats.get("duration", Duration.CLASS).stop();
	}
}
