/*
 * Wraps object, old and new value in a ChangeEvent and broadcasts it.
 */
package bamboo.core.event;

public class ChangeEventDispatcher<T, S> extends EventDispatcher<ChangeEvent<T, S>> {

  public void broadcastChange(T object, S oldValue, S newValue) {
    broadcast(new ChangeEvent<T, S>(object, oldValue, newValue));
  }

}
