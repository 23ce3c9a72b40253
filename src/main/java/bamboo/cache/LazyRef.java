/*
 * Holds one lazily computed value, resolving it through resolve whenever its validator reports it
 * stale. setValue stores a value and marks the validator valid, and invalidate marks it stale.
 */
package bamboo.cache;

import bamboo.cache.strategies.ExplicitInvalidation;
import bamboo.core.util.Ref;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LazyRef<T> implements Ref<T>, Invalidatable {

	private static Logger log = LoggerFactory.getLogger(LazyRef.class);
	private transient T value;
	private final Validator validator;
	private final String name;

	public LazyRef(String name, Validator validator) {
		this.validator = validator;
		this.name = name;
	}

	public LazyRef(String name, ValidationStrategy strategy) {
		// A null strategy gives a null validator, so isValid is always false and every getValue
		// call resolves again.
		this(name, strategy == null ? null : strategy.createValidator());
	}

	public LazyRef(String name) {
		this(name, new ExplicitInvalidation());
	}

	public LazyRef() {
		this("lazy reference");
	}

	public boolean isValid() {
		return validator != null && validator.isValid();
	}

	@Override
	public final void invalidate() {
		if (validator != null)
			validator.setValid(false);
	}

	@Override
	public final T getValue() {
		if (!isValid()) {
			if (log.isDebugEnabled())
				log.debug(this+" miss");
			// Goes through setValue, so the fresh value also re-arms the validator.
			setValue(resolve());
		}
		return value;
	}

	public String getName() {
		return name;
	}

	@Override
	public void setValue(T value) {
		// The value is stored even without a validator, but it then never counts as valid.
		this.value = value;
		if (validator != null)
			validator.setValid(true);
	}

	@Override
	public String toString() { return name+" cache"; }

	protected abstract T resolve();

}
