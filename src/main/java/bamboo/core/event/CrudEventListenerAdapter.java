/*
 * Routes each CrudEvent to the hook named after its operation; the hooks do nothing by default, so
 * subclasses override only those they need.
 */
package bamboo.core.event;

import java.util.concurrent.Executor;

public class CrudEventListenerAdapter<T> extends AbstractListenerAdapter<CrudEvent<T>> {

  public CrudEventListenerAdapter(Executor executor) {
    super(executor);
  }

  public CrudEventListenerAdapter() {
    this(null);
  }

  @Override
  protected void _notify(CrudEvent<T> event) {
    T object = event.getObject();
    // A null operation makes this enum switch throw a NullPointerException.
    switch (event.getOp()) {
      case CREATE:
        created(object);
        break;
      case READ:
        read(object);
        break;
      case UPDATE:
        updated(object);
        break;
      case DELETE:
        deleted(object);
        break;
    }
  }

  public void created(T object) {}

  public void read(T object) {}

  public void updated(T object) {}

  public void deleted(T object) {}

}
