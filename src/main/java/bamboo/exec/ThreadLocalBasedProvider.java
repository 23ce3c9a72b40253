/*
 * Provides a per-thread value that falls back to a default, plus execution filters that set the
 * value while a command runs and put the previous value back afterward. same captures the caller's
 * current value, so a command run on another thread sees it.
 */
package bamboo.exec;

import bamboo.core.util.Ref;
import bamboo.core.util.Variable;

import com.google.inject.Provider;

public class ThreadLocalBasedProvider<T> implements Provider<T> {

    private final ThreadLocal<T> currentValue = new ThreadLocal<T>();

    public final T get() {
        T result = currentValue.get();
        // A stored null counts as unset, so the default is returned instead.
        if (result == null) {
            result = getDefault();
        }
        return result;
    }

    protected T getDefault() {
        return null;
    }

    @Deprecated
    public void set(T value) {
        currentValue.set(value);
    }

    public ExecutionFilter setter(T value) {
        return new Setter(new Variable<T>(value));
    }

    /**
     * The Ref is read again before each run, so its value can change between runs.
     */
    public ExecutionFilter setter(Ref<T> valueRef) {
        return new Setter(valueRef);
    }

    public ExecutionFilter same() {
        return setter(get());
    }

    private class Setter extends ExecutionFilterAdapter {

        // Kept per thread, as the same Setter may run on several threads at once.
        private final ThreadLocal<T> oldValue = new ThreadLocal<T>();

        private final Ref<T> newValueRef;

        public Setter(Ref<T> valueRef) {
            newValueRef = valueRef;
        }

        @Override
        protected void before() {
            final T newValue = newValueRef.getValue();
            // Saved per thread so after can restore whatever value the running thread had, even
            // null.
            oldValue.set(currentValue.get());
            currentValue.set(newValue);
        }

        @Override
        protected void after() {
            currentValue.set(oldValue.get());

        }

    }

}
