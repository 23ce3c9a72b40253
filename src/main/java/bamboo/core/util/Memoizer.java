/*
 * Computes a value once: the first get() runs create() through Guava's memoizing supplier, and
 * later calls return that same result.
 */
package bamboo.core.util;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public abstract class Memoizer<T> implements Supplier<T> {

    private final Supplier<T> implementation = Suppliers.memoize(new Supplier<T>() {

        public T get() {
            return create();
        }

    });

    public T get() {
        return implementation.get();
    }

    public abstract T create();

}
