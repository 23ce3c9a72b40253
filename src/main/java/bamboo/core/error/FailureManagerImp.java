/*
 * Keeps the last failure of an object and broadcasts each non-null failure as a FailureEvent. A
 * built-in logging listener is registered in the constructor and uses the LogPolicy to decide
 * whether to log each event. The listener count it checks therefore includes the logging listener
 * itself.
 */
package bamboo.core.error;

import bamboo.core.event.EventDispatcher;
import bamboo.core.event.Listener;
import bamboo.core.util.InternalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailureManagerImp<E extends Throwable> extends EventDispatcher<FailureEvent<E>> implements FailureManager<E> {
  private final Fallible<E> fallible;
  private final LogPolicy logPolicy;
  private final Logger log;
  private E lastException;
  
  FailureManagerImp() {
    this(null, null);
  }
  
  FailureManagerImp(Fallible<E> fallible) {
    this(fallible, LogPolicy.ALWAYS);
  }
  
  FailureManagerImp(Fallible<E> fallible, LogPolicy logPolicy) {
    this.fallible = fallible;
    // A null policy falls back to logging once, and only while no other listener is registered.
    this.logPolicy = logPolicy == null ? LogPolicy.FIRST_IF_NO_OTHER_LISTENER : logPolicy;
    this.log = LoggerFactory.getLogger(fallible == null ? getClass() : fallible.getClass());
    // Field initializers run before this constructor body, so loggingListener is already set here.
    addListener(loggingListener);
  }
  
  private final Listener<FailureEvent<E>> loggingListener = new Listener<FailureEvent<E>>() {
    // The flag is shared across all events of this manager, so the FIRST policies log at most one
    // event in the manager's lifetime.
    private boolean alreadyLogged;

    @Override
    public void notify(FailureEvent<E> event) {
      if (shallLog()) {
        log.error(event.getSource() + " failed", event.getException());
        alreadyLogged = true;
      }
    }
    
    private boolean shallLog() {
      boolean result = false;
      switch (logPolicy) {
      case NEVER:
        break;
      case FIRST:
        if (!alreadyLogged) result = true;
        break;
      case ALWAYS:
        result = true;
        break;
      case FIRST_IF_NO_OTHER_LISTENER:
        // A count of one means the logging listener is the only listener registered.
        if (getNumberOfListeners() == 1 && !alreadyLogged) result = true;
        break;
      case ALWAYS_IF_NO_OTHER_LISTENER:
        if (getNumberOfListeners() == 1) result = true;
        break;
      default:
        throw new InternalException("unknown logging policy");
      }
      return result;
    }
  };
  
  @Override
  public E getLastException() {
    return lastException;
  }
  
  @Override
  public void fail(E exception) {
    // A null exception is stored too, clearing the last failure, but nothing is broadcast for it.
    lastException = exception;
    if (exception != null) {
      broadcast(new FailureEvent<>(fallible == null ? this : fallible, exception));
    }
  }
  
  public enum LogPolicy {
    NEVER, FIRST, ALWAYS, FIRST_IF_NO_OTHER_LISTENER, ALWAYS_IF_NO_OTHER_LISTENER
  }
}
