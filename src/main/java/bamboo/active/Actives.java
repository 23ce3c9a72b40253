/*
 * Actives offers static helpers over Active: null-tolerant close, state assertions that throw
 * InternalException, and a start that reports whether STARTED was reached. It also forwards
 * propagation calls to the trigger. The rest attach post listeners that close a target or run a
 * callback when the trigger stops or closes.
 */
package bamboo.active;

import bamboo.core.util.Closeable;
import bamboo.core.util.InternalException;

public class Actives {
	public static <T extends Closeable> T safeClose(T closeable) {
		if (closeable != null) {
			closeable.close();
		}
		return closeable;
	}
	
	public static void assertStarted(Active active) {
		if (active.getState() != Active.State.STARTED) {
			throw new InternalException(active + " not started or already stopped");
		}
	}

	public static void assertStopped(Active active) {
		if (active.getState() != Active.State.STOPPED) {
			throw new InternalException("already started");
		}
	}
	
	public static boolean trySafeStart(Active active) {
		switch (active.getState()) {
			case STARTED:
				return true;
			case STOPPED:
				active.start();
				// The state is re-read rather than assuming start succeeded.
				return active.getState() == Active.State.STARTED;
			case CLOSED:
				return false;
		}
		// Only reached for a state outside the three handled ones.
		throw new InternalException("unknown state");
	}

	public static void propagateState(Active trigger, Active target){
		trigger.propagateState(target);
	}
	
	public static boolean stopPropagation(Active trigger, Active target){
		return trigger.stopPropagation(target);
	}
	
	/**
	 * The target is closed on every STOPPED transition, including the one close() passes through
	 * from STARTED. The listener is never removed.
	 */
	public static void onStopClose(Active trigger, final Closeable target){
		if (target != null) {
			trigger.addPostStateChangeListener(new StateChangeListenerAdapter() {
				@Override
				public void stopped(Active object) {
					target.close();
				}
			});
		}
	}
	
	public static void safeAddOnClose(Active trigger, final Runnable onClose){
		trigger.addPostStateChangeListener(new StateChangeListenerAdapter() {
			@Override
			public void closed(Active object) {
				onClose.run();
			}
		});
		// A closed ActiveObject fires no more events, so a trigger that is already closed gets the
		// callback run directly.
		if (trigger.getState() == Active.State.CLOSED){
			onClose.run();
		}
	}
}
