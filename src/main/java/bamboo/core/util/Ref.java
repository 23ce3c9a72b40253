/*
 * Mutable holder contract: getValue reads the value, setValue replaces it.
 */
package bamboo.core.util;

public interface Ref<T> {
    T getValue();

    void setValue(T val);
}
