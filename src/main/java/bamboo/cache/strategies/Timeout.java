/*
 * Treats a cached item as valid for a fixed number of milliseconds after it was last set valid.
 * Each validator keeps its own timestamp and compares it with the current time.
 */
package bamboo.cache.strategies;

import bamboo.cache.ValidationStrategy;
import bamboo.cache.Validator;

import java.io.Serializable;

public class Timeout implements ValidationStrategy {

	private final long timeoutMillis;

	public Timeout(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public Validator createValidator() {
		return new TimeoutValidator(timeoutMillis);
	}

	private static class TimeoutValidator implements Validator, Serializable {

		private static final long serialVersionUID = -2677555400997215082L;
		/**
		 * Starts at 0, so before setValid(true) the elapsed time is the whole epoch offset and
		 * ordinary timeouts count as expired.
		 */
		private transient long timestamp;
		private final long timeoutMillis;

		TimeoutValidator(long timeoutMillis) {
			this.timeoutMillis = timeoutMillis;
		}

		@Override
		public boolean isValid() {
			// With a timeout of 1000 set at 5000, reads up to 6000 inclusive are valid and 6001 is
			// not.
			return System.currentTimeMillis()-timestamp <= timeoutMillis;
		}

		@Override
		public void setValid(boolean b) {
			// Clearing resets to 0, which expires the item the same way as a validator never set.
			timestamp = b ? System.currentTimeMillis() : 0;
		}

		@Override
		public String toString() {
			return (isValid() ? "valid" : "invalid")+" "+(System.currentTimeMillis()-timestamp)+" millis of max "+timeoutMillis;
		}

	}

}
