/*
 * Unpacks each delivered ChangeEvent into onChange(object, old value, new value), which subclasses
 * implement; the no-argument constructor delivers on the notifying thread.
 */
package bamboo.core.event;

import java.util.concurrent.Executor;

public abstract class ChangeEventListenerAdapter<T, V> extends AbstractListenerAdapter<ChangeEvent<T, V>> {

  public ChangeEventListenerAdapter() {
    this(null);
  }

  public ChangeEventListenerAdapter(Executor executor) {
    super(executor);
  }

  @Override
  protected void _notify(ChangeEvent<T, V> event) {
    onChange(event.getObject(), event.getOldValue(), event.getNewValue());
  }

  public abstract void onChange(T object, V oldValue, V newValue);

}
