/*
 * Keeps listeners in registration order and hands each broadcast event to every one of them.
 */
package bamboo.core.event;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDispatcher<E extends EventObject> implements ListenerSupport<E> {

  private static final Logger log = LoggerFactory.getLogger(EventDispatcher.class);

  /**
   * Copy-on-write, so broadcast walks a snapshot and listeners added or removed meanwhile do not
   * disturb it.
   */
  private final List<Listener<? super E>> listeners = new CopyOnWriteArrayList<Listener<? super E>>();

  @Override
  public final void addListener(Listener<? super E> listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  @Override
  public final void removeListener(Listener<? super E> listener) {
    listeners.remove(listener);
  }

  public void broadcast(E event) {
    for (Listener<? super E> listener : listeners) {
      // A listener throwing a RuntimeException is logged and skipped so later ones still get the
      // event.
      try {
        listener.notify(event);
      } catch (RuntimeException exc) {
        log.error("broadcasting of " + event + " failed", exc);
      }
    }
  }

  protected int getNumberOfListeners() {
    return listeners.size();
  }

}
