/*
 * ActiveObject runs a STOPPED/STARTED/CLOSED state machine in which every transition goes through
 * setState. setState notifies the pre listeners, assigns the new state, then notifies the post
 * listeners. A shared post listener, registered in the constructor, wakes the waitForState callers
 * and runs the onStart/onStop/onClose hooks that subclasses override. StatePropagator instances,
 * kept per target in a map, are extra post listeners that copy this object's transitions onto
 * another Active. Once CLOSED, the object clears both listener lists and ignores further
 * transitions, except start, which throws.
 */
package bamboo.active;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveObject implements Active {
	private static final Logger log = LoggerFactory.getLogger(ActiveObject.class);
	
	/**
	 * One shared listener registered on every instance. It wakes every waitForState caller and then
	 * runs the matching onStart, onStop or onClose hook.
	 */
	private static final StateChangeListener postStateChangeListener = new StateChangeListener () {
		@Override
		public void notify(StateChangeEvent event) {
			// The cast holds because this listener is only ever registered by the ActiveObject
			// constructor, on that same instance.
			final ActiveObject activeObject = (ActiveObject)event.getSource();
			// notifyAll needs the monitor held, and waiters re-check the state in their loop, so a
			// wakeup for an unrelated state is harmless.
			synchronized (activeObject.stateMonitor) {
				activeObject.stateMonitor.notifyAll();
			}
			switch (event.getNewState()) {
				case STARTED:
					activeObject.onStart();
					break;
				case STOPPED:
					activeObject.onStop();
					break;
				case CLOSED:
					activeObject.onClose();
					break;
			}
		}
	};

	private Active.State state;
	private Object stateMonitor;
	private final List<StateChangeListener> preStateChangeListeners;
	private final List<StateChangeListener> postStateChangeListeners;
	private final Map<Active, StatePropagator> propagators;
	
	public ActiveObject() {
		state = Active.State.STOPPED;
		stateMonitor = new Object();
		preStateChangeListeners = new CopyOnWriteArrayList<StateChangeListener>();
		postStateChangeListeners = new CopyOnWriteArrayList<StateChangeListener>();
		propagators = new ConcurrentHashMap<Active, StatePropagator>();
		// This listener is added first, so the hooks run before any post listener added later,
		// including propagators.
		addPostStateChangeListener(postStateChangeListener);
	}

	@Override
	public final void start() {
		// On a closed object this throws AlreadyClosedException from setState.
		setState(Active.State.STARTED);
	}

	@Override
	public final void stop() {
		if (getState() != Active.State.CLOSED) {
			setState(Active.State.STOPPED);
		}
	}

	@Override
	public final void close() {
		// A started object passes through STOPPED first, so listeners see STARTED→STOPPED and then
		// STOPPED→CLOSED. A propagator therefore stops its target before closing it.
		if (getState() == Active.State.STARTED) {
			setState(Active.State.STOPPED);
		}
		setState(Active.State.CLOSED);
	}

	@Override
	public final Active.State getState() {
		return state;
	}

	@Override
	public final void addPreStateChangeListener(StateChangeListener listener) {
		preStateChangeListeners.add(listener);
	}

	@Override
	public final void removePreStateChangeListener(StateChangeListener listener) {
		preStateChangeListeners.remove(listener);
	}

	@Override
	public final void addPostStateChangeListener(StateChangeListener listener) {
		postStateChangeListeners.add(listener);
	}

	@Override
	public final void removePostStateChangeListener(StateChangeListener listener) {
		postStateChangeListeners.remove(listener);
	}
	
	private void setState(Active.State newState) {
		final Active.State oldState = state;
		
		// Repeated calls fire no events; for example, start() on an object that is already started
		// does nothing.
		if (oldState == newState) {
			return;
		}
		
		// CLOSED is terminal: stop or close returns silently, and start throws.
		if (oldState == Active.State.CLOSED) {
			if (newState == Active.State.STARTED) {
				throw new AlreadyClosedException();
			}
			return;
		}
		
		// Pre listeners still see the old state through getState. If one throws, the exception
		// propagates and the state is left unchanged.
		final StateChangeEvent event = new StateChangeEvent(this, oldState, newState);
		if (preStateChangeListeners.size() > 0) {
			for (final StateChangeListener listener : preStateChangeListeners) {
				listener.notify(event);
			}
		}
		state = newState;
		if (postStateChangeListeners.size() > 0) {
			for (final StateChangeListener listener : postStateChangeListeners) {
				listener.notify(event);
			}
		}
		// After CLOSED no event can fire again, so the listeners, including propagators and the
		// shared hook listener, are released.
		if (newState == Active.State.CLOSED) {
			preStateChangeListeners.clear();
			postStateChangeListeners.clear();
		}
	}
	
	@Override
	public final void waitForState(EnumSet<Active.State> targetStates) throws InterruptedException {
		synchronized (stateMonitor) {
			// This returns at once if the state is already a target. With an empty set it waits
			// until interrupted.
			while (!targetStates.contains(getState())) {
				stateMonitor.wait();
			}
		}
	}
	
	/**
	 * The hooks run on the thread that made the transition, after the state has been assigned.
	 */
	protected void onStart() {
		
	}
	
	protected void onStop() {
		
	}
	
	protected void onClose() {
		
	}
	
	@Override
	public void propagateState(Active target) {
		// The new propagator only reacts to later transitions; the current state is not pushed to
		// the target now.
		final StatePropagator newPropagator = new StatePropagator(target);
		final StatePropagator oldPropagator = propagators.put(target, newPropagator);
		if (oldPropagator != null) {
			// The old propagator's conditional remove leaves the new mapping in place, so the
			// target is driven exactly once.
			oldPropagator.cancel();
		}
	}

	@Override
	public boolean stopPropagation(Active target) {
		final StatePropagator oldPropagator = propagators.remove(target);
		if (oldPropagator != null) {
			oldPropagator.cancel();
		}
		return oldPropagator != null;
	}

	private class StatePropagator implements StateChangeListener {
		private final Active target;
		/**
		 * When the target closes on its own, the link is dropped so this object stops driving it.
		 */
		private final StateChangeListener targetClosed = new StateChangeListenerAdapter() {
			@Override
			public void closed(Active object) {
				cancel();
			}
		};

		public StatePropagator(Active target) {
			this.target = target;
			addPostStateChangeListener(this);
			target.addPostStateChangeListener(targetClosed);
		}

		public Active getTarget() {
			return target;
		}
		
		@Override
		public void notify(StateChangeEvent event) {
			propagate(event.getNewState());
		}
		
		public void propagate(Active.State state) {
			// A failure on the target is logged and not rethrown, so this object's transition and
			// its other listeners still complete. For example, starting a closed target throws
			// AlreadyClosedException and only logs it.
			try {
				switch (state) {
					case STARTED:
						getTarget().start();
						break;
					case STOPPED:
						getTarget().stop();
						break;
					case CLOSED:
						getTarget().close();
						break;
				}
			} catch (RuntimeException exc) {
				log.error("state " + state + " propagation from " + ActiveObject.this + " to " + target + " failed", exc);
			} finally {
				if (state == Active.State.CLOSED) {
					cancel();
				}
			}
		}
		
		/**
		 * Cancel can run twice: once when the target's close fires targetClosed, and again from
		 * the finally block. The repeated removals do nothing. The snapshot iteration of
		 * CopyOnWriteArrayList lets a listener remove itself during notify.
		 */
		private void cancel() {
			removePostStateChangeListener(this);
			getTarget().removePostStateChangeListener(targetClosed);
			// only drop the mapping while it still points to this propagator
			propagators.remove(getTarget(), this);
		}
        
    }
}
