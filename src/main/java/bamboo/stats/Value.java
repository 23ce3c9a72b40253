/*
 * Accumulates samples of a number as floats: the last value, count, sum, minimum and maximum, from
 * which the average is derived. Every sampling overload converts to float and goes through the
 * synchronized sample(float). While no sample has been taken, the getters return NaN for last,
 * min, max and average, and collect writes only the count.
 */
package bamboo.stats;

import java.util.Map;

public class Value implements StatsContainer {
	public static final Class<Value> CLASS = Value.class;

	private volatile float last;
	private volatile int count;
	private volatile float sum;
	private volatile float min;
	private volatile float max;
	
	public Value() {
		this.reset();
	}
	
	@Override
	public void reset() {
		this.count = 0;
		this.sum = 0;
		// min starts at the largest float and max at the most negative one, so the first sample
		// replaces both.
		this.min = Float.MAX_VALUE;
		this.max = -Float.MAX_VALUE;
	}

	public void increment() {
		// Holding the lock across reading last and sampling stops another thread from sampling in
		// between; for example, last 4 becomes a sample of 5.
		synchronized (this) {
			this.sample(this.last + 1);
		}
	}
	
	
	public void decrement() {
		synchronized (this) {
			this.sample(this.last - 1);
		}
	}
	
	public void sample(long value) {
		this.sample((float) value);
	}
	
	public void sample(int value) {
		this.sample((float) value);
	}
	
	public void sample(double value) {
		this.sample((float) value);
	}
	
	public synchronized void sample(float value) {
		this.last = value;
		this.count++;
		this.sum += value;
		if ( this.min > value ) this.min = value;
		if ( this.max < value ) this.max = value;
	}
	
	public float getLast() {
		return this.count == 0 ? Float.NaN : this.last;
	}
	
	public float getMin() {
		return this.count == 0 ? Float.NaN : this.min;
	}
	
	public float getMax() {
		return this.count == 0 ? Float.NaN : this.max;
	}
	
	public float getSum() {
		return this.sum;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public float getAverage() {
		return this.count == 0 ? Float.NaN : this.sum / this.count;
	}
	
	public void collect(String prefix, Map<String, Number> container) {
		container.put(prefix + ".count", this.count);
		if ( this.count != 0 ) {
			container.put(prefix + ".sum", this.sum);
			container.put(prefix + ".min", this.min);
			container.put(prefix + ".max", this.max);
			// Example: samples 2 and 4 give count 2, sum 6, min 2, max 4, avg 3 and last 4.
			container.put(prefix + ".avg", this.sum / this.count);
			container.put(prefix + ".last", this.last);
		}
	}
}
