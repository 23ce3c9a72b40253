/*
 * Turns failure events into calls to the failed hook, which does nothing unless a subclass
 * overrides it.
 */
package bamboo.core.error;

import bamboo.core.event.Listener;

import java.util.concurrent.Executor;

public class FailureEventListenerAdapter<E extends Throwable> implements Listener<FailureEvent<E>> {
  private final Executor executor;
  
  public FailureEventListenerAdapter() {
    this(null);
  }
  
  public FailureEventListenerAdapter(Executor executor) {
    this.executor = executor;
  }
  
  @Override
  public final void notify(final FailureEvent<E> event) {
    // Without an executor the hook runs on the thread that broadcasts the event. With one, it runs
    // wherever the executor schedules it.
    if (executor == null) {
      failed(event.getException());
    }
    else {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          failed(event.getException());
        }
      });
    }
  }
  
  public void failed(E exception) {
  }
}
