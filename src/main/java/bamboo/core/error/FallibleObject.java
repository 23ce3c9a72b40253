/*
 * Base object that owns a failure manager, naming itself as the failure source and using the given
 * log policy.
 */
package bamboo.core.error;

public class FallibleObject<E extends Throwable> implements Fallible<E> {
  private final FailureManager<E> failureManager;

  public FallibleObject(FailureManagerImp.LogPolicy logPolicy) {
    failureManager = new FailureManagerImp<>(this, logPolicy);
  }
  
  @Override
  public FailureManager<E> getFailureManager() {
    return failureManager;
  }
}
