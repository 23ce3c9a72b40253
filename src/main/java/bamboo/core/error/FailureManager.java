/*
 * Records failures of one kind and broadcasts them to listeners; Guice binds it to
 * FailureManagerImp by default.
 */
package bamboo.core.error;

import bamboo.core.event.ListenerSupport;

import com.google.inject.ImplementedBy;

@ImplementedBy(FailureManagerImp.class)
public interface FailureManager<E extends Throwable> extends ListenerSupport<FailureEvent<E>> {
  void fail(E exception);

  E getLastException();
}
