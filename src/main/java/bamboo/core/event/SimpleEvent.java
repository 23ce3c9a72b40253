/*
 * Wraps an object as the EventObject source and pairs it with a description; getObject hands the
 * source back typed as T.
 */
package bamboo.core.event;

import java.util.EventObject;

/**
 * An event that carries an object and a free-text description of what happened to it.
 */
public class SimpleEvent<T> extends EventObject {

  private static final long serialVersionUID = 1L;

  private final String description;

  public SimpleEvent(T object, String description) {
    // EventObject rejects a null source with IllegalArgumentException.
    super(object);
    this.description = description;
  }

  @SuppressWarnings("unchecked")
  public T getObject() {
    return (T) getSource();
  }

  public String getDescription() {
    return description;
  }

}
