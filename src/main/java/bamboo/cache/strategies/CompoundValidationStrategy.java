/*
 * Combines several strategies into one, whose validators are valid only while all of their parts
 * are. The strategies are copied into a list when constructed. Each call makes one validator per
 * strategy and wraps them.
 */
package bamboo.cache.strategies;

import bamboo.cache.ValidationStrategy;
import bamboo.cache.Validator;

import java.util.ArrayList;
import java.util.List;

public class CompoundValidationStrategy implements ValidationStrategy {

	private final List<ValidationStrategy> strategies = new ArrayList<ValidationStrategy>();

	public CompoundValidationStrategy(ValidationStrategy[] strategies) {
		for (ValidationStrategy strategy : strategies)
			this.strategies.add(strategy);
	}

	@Override
	public Validator createValidator() {
		// Built once per call, so every compound validator owns a separate set of inner
		// validators.
		final Validator[] validators = new Validator[strategies.size()];
		for (int i=0; i<strategies.size(); i++)
			validators[i] = strategies.get(i).createValidator();

		return new Validator() {

			@Override
			public boolean isValid() {
				// With no strategies the loop is empty and the validator always counts as valid.
				for (Validator validator : validators) {
					if (!validator.isValid())
						return false;
				}
				return true;
			}

			@Override
			public void setValid(boolean b) {
				// Passes the flag to every part, so a set or clear reaches all of them.
				for (Validator validator : validators) {
					validator.setValid(b);
				}
			}

		};
	}

}
