/*
 * Runs a subclass's _notify for each event, directly on the calling thread when the executor is
 * null, otherwise as a task handed to that executor.
 */
package bamboo.core.event;

import java.util.EventObject;
import java.util.concurrent.Executor;

public abstract class AbstractListenerAdapter<E extends EventObject> implements Listener<E> {

  private final Executor executor;

  /**
   * Passing null makes notify synchronous.
   */
  public AbstractListenerAdapter(Executor executor) {
    this.executor = executor;
  }

  @Override
  public final void notify(final E event) {
    if (executor == null) {
      _notify(event);
    } else {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          _notify(event);
        }
      });
    }
  }

  protected abstract void _notify(E event);

}
