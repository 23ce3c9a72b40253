/*
 * Adds and removes listeners that accept E or any supertype of it.
 */
package bamboo.core.event;

import java.util.EventObject;

public interface ListenerSupport<E extends EventObject> {

  public void addListener(Listener<? super E> listener);

  public void removeListener(Listener<? super E> listener);

}
