/*
 * Gives access to the failure manager that records an object's failures.
 */
package bamboo.core.error;

public interface Fallible<E extends Throwable> {
  FailureManager<E> getFailureManager();
}
