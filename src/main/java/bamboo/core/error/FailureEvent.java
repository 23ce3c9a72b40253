/*
 * Carries a failure as an event, holding the failing source and the exception it raised. toString
 * shows the source followed by the exception text.
 */
package bamboo.core.error;

import java.util.EventObject;

public class FailureEvent<E extends Throwable> extends EventObject {
  private final E exception;
  
  public FailureEvent(Object source, E exception) {
    super(source);
    this.exception = exception;
  }
  
  public E getException() {
    return exception;
  }
  
  @Override
  public String toString() {
    return source + " failed with '" + exception.toString() + "'";
  }
}
