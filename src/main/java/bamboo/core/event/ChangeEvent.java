/*
 * Immutable event carrying an object together with the value it held before and after a change;
 * the object also serves as the EventObject source.
 */
package bamboo.core.event;

import java.util.EventObject;

public class ChangeEvent<T, V> extends EventObject {

  private final T object;
  private final V oldValue;
  private final V newValue;

  public ChangeEvent(T object, V oldValue, V newValue) {
    super(object);
    this.object = object;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public T getObject() {
    return object;
  }

  public V getNewValue() {
    return newValue;
  }

  public V getOldValue() {
    return oldValue;
  }

}
