/*
 * Offers one broadcast method per operation, each wrapping the object in a CrudEvent tagged with
 * that operation and sending it to every registered listener.
 */
package bamboo.core.event;

public class CrudEventDispatcher<T> extends EventDispatcher<CrudEvent<T>> {

  public void broadcastCreate(T object) {
    broadcast(new CrudEvent<T>(object, CrudEvent.Operation.CREATE));
  }

  public void broadcastRead(T object) {
    broadcast(new CrudEvent<T>(object, CrudEvent.Operation.READ));
  }

  public void broadcastUpdate(T object) {
    broadcast(new CrudEvent<T>(object, CrudEvent.Operation.UPDATE));
  }

  public void broadcastDelete(T object) {
    broadcast(new CrudEvent<T>(object, CrudEvent.Operation.DELETE));
  }
}
