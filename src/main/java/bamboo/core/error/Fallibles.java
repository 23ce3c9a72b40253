/*
 * Static helpers: check rethrows the last recorded failure, and createFailureManager builds a
 * manager with the default log policy.
 */
package bamboo.core.error;

public class Fallibles {
  /**
   * fail(null) clears the last exception, so check throws only if the latest call to fail passed a
   * non-null exception.
   */
  public static <E extends Throwable> void check(Fallible<E> fallible) throws E {
    E exc = fallible.getFailureManager().getLastException();
    if (exc != null) {
      throw exc;
    }
  }
  
  public static <E extends Throwable> FailureManager<E> createFailureManager(Fallible<E> source) {
    return new FailureManagerImp<>(source, null);
  }
}
