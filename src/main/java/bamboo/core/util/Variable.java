/*
 * A mutable single-value holder for the Ref interface; it starts null unless a value is given, and
 * has no locking of its own.
 */
package bamboo.core.util;

/** A plain holder of a value. */
public class Variable<T> implements Ref<T> {
    private T value;

    public Variable() {
    }

    public Variable(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
    }
}
