/*
 * Unpacks each SimpleEvent into the two-argument notify(object, description) that subclasses
 * implement; without an executor, delivery happens on the notifying thread.
 */
package bamboo.core.event;

import java.util.concurrent.Executor;

public abstract class SimpleEventListenerAdapter<T> extends AbstractListenerAdapter<SimpleEvent<T>> {

  public SimpleEventListenerAdapter() {
    this(null);
  }

  public SimpleEventListenerAdapter(Executor executor) {
    super(executor);
  }

  @Override
  public void _notify(SimpleEvent<T> event) {
    notify(event.getObject(), event.getDescription());
  }

  public abstract void notify(T object, String description);

}
