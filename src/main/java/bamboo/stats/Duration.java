/*
 * Times operations on top of Value. start records the wall-clock start for the calling thread, and
 * stop samples the elapsed milliseconds. running counts starts that have not yet been stopped, and
 * collect adds it beside Value's statistics.
 */
package bamboo.stats;

import java.util.Map;

public class Duration extends Value {
	public static final Class<Duration> CLASS = Duration.class;
	
	private int running;
	/**
	 * Each thread keeps its own start time, so timings that overlap on different threads do not
	 * overwrite each other.
	 */
	private final ThreadLocal<Long> currentStartTime = new ThreadLocal<>();

	public Duration() {
	}
	
	public int getRunning() {
		return this.running;
	}
	
	@Override
	public void reset() {
		super.reset();
		if (this.currentStartTime != null) {
			this.currentStartTime.set(null);
		}
		this.running = 0;
	}

	public synchronized void start() {
		this.currentStartTime.set(System.currentTimeMillis());
		this.running++;
	}

	public synchronized void stop() {
		this.running--;
		long stopTime = System.currentTimeMillis();
		Long startTime = this.currentStartTime.get();
		// If this thread recorded no start, stop only lowers running and takes no sample.
		if (startTime != null) {
			this.sample(stopTime - startTime);
			this.currentStartTime.set(null);
		}
	}

	public void collect(String prefix, Map<String, Number> store) {
		super.collect(prefix, store);
		store.put(prefix + ".running", this.running);
	}
}
