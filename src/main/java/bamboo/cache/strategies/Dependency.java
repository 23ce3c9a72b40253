/*
 * Validates a cached item by comparing a stamp taken at store time with the current one from
 * getStamp. A subclass supplies getStamp, such as a version or modification marker.
 */
package bamboo.cache.strategies;

import bamboo.cache.ValidationStrategy;
import bamboo.cache.Validator;
import bamboo.core.helpers.Safe;

import java.io.Serializable;

public abstract class Dependency implements ValidationStrategy {

	protected Dependency() {}

	@Override
	public Validator createValidator() {
		return new DependencyValidator();
	}

	protected abstract Object getStamp();

	private class DependencyValidator implements Validator, Serializable {

		private static final long serialVersionUID = -3728331689416210724L;
		private transient Object stamp;

		@Override
		public boolean isValid() {
			// A null stamp means invalid, so if getStamp returns null, setValid(true) stores null
			// and the item never becomes valid.
			return stamp != null && Safe.equals(stamp, getStamp());
		}

		@Override
		public void setValid(boolean b) {
			// Clearing sets the stamp to null, which isValid treats as stale.
			stamp = b ? getStamp() : null;
		}

	}

}
