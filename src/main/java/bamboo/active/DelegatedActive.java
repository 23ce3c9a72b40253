/*
 * DelegatedActive forwards every Active call unchanged to the wrapped delegate, so subclasses can
 * override only the operations they need. Listeners registered through the wrapper are attached to
 * the delegate. Events therefore carry the delegate, not the wrapper, as their source. Propagation
 * set up through the wrapper is driven by the delegate's own transitions.
 */
package bamboo.active;

import java.util.EnumSet;

public class DelegatedActive<T extends Active> implements Active {
	private final T delegate;

	/**
	 * The delegate is stored as given, with no null check.
	 */
	protected DelegatedActive(T delegate) {
		this.delegate = delegate;
	}
	
	protected T getDelegate() {
		return delegate;
	}

	@Override
	public void addPostStateChangeListener(StateChangeListener listener) {
		delegate.addPostStateChangeListener(listener);
	}

	@Override
	public void addPreStateChangeListener(StateChangeListener listener) {
		delegate.addPreStateChangeListener(listener);
	}

	@Override
	public void close() {
		delegate.close();
	}

	@Override
	public State getState() {
		return delegate.getState();
	}

	@Override
	public void removePostStateChangeListener(StateChangeListener listener) {
		delegate.removePostStateChangeListener(listener);
	}

	@Override
	public void removePreStateChangeListener(StateChangeListener listener) {
		delegate.removePreStateChangeListener(listener);
	}

	@Override
	public void start() throws AlreadyClosedException {
		delegate.start();
	}

	@Override
	public void stop() {
		delegate.stop();
	}

	@Override
	public void waitForState(EnumSet<State> targetStates) throws InterruptedException {
		delegate.waitForState(targetStates);
	}

	@Override
	public void propagateState(Active target) {
		delegate.propagateState(target);
	}

	@Override
	public boolean stopPropagation(Active target) {
		return delegate.stopPropagation(target);
	}
}
