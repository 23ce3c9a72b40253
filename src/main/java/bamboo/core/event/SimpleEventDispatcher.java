/*
 * Builds a SimpleEvent from an object and a description and broadcasts it.
 */
package bamboo.core.event;

public class SimpleEventDispatcher<T> extends EventDispatcher<SimpleEvent<T>> {

  public void broadcast(T object, String eventDescription) {
    broadcast(new SimpleEvent<T>(object, eventDescription));
  }

}
