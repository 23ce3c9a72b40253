/*
 * Each call to createValidator hands out a new, independent validator whose flag starts false and
 * changes only through setValid.
 */
package bamboo.cache.strategies;

import bamboo.cache.ValidationStrategy;
import bamboo.cache.Validator;

import java.io.Serializable;

/** Valid once set valid, until it is invalidated. */
public class ExplicitInvalidation implements ValidationStrategy {

	@Override
	public Validator createValidator() {
		return new ExplicitValidator();
	}

	private static class ExplicitValidator implements Validator, Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Transient, so a deserialized validator reads invalid.
		 */
		private transient boolean valid;

		@Override
		public boolean isValid() {
			return valid;
		}

		@Override
		public void setValid(boolean b) {
			// No expiry is checked: isValid returns exactly the last value passed here, until the
			// object is serialized.
			valid = b;
		}

	}

}
