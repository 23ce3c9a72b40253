/*
 * Immutable event pairing an object with the create, read, update or delete operation applied to
 * it; the object also serves as source.
 */
package bamboo.core.event;

import java.util.EventObject;

public class CrudEvent<T> extends EventObject {

  public static enum Operation {

    CREATE, READ, UPDATE, DELETE;

  }

  private final T object;
  private final Operation op;

  public CrudEvent(T object, Operation op) {
    super(object);
    this.object = object;
    this.op = op;
  }

  public T getObject() {
    return object;
  }

  public Operation getOp() {
    return op;
  }

}
