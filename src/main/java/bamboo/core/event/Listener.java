/*
 * Callback that receives one event of type E per notification.
 */
package bamboo.core.event;

import java.util.EventObject;

public interface Listener<E extends EventObject> {

  public void notify(E event);

}
