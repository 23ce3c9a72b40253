package bamboo.active;

import bamboo.core.util.Closeable;

import java.util.EnumSet;

/**
 * The state is STOPPED on creation in ActiveObject, and CLOSED is final.
 */
public interface Active extends Closeable {
	public static enum State {
		/**
		 * Allow transform to Stopped or Closed.
		 */
		STARTED,
		/**
		 * Allow transform to Started or Closed.
		 */
		STOPPED,
		/**
		 * Do not allow any transform.
		 */
		CLOSED
	}
	
	/**
	 * Thrown by start once closed; in ActiveObject a stop or close on a closed object is silently
	 * ignored.
	 */
	public static class AlreadyClosedException extends RuntimeException {}
	
	/**
	 * Transform to Started state.
	 */
	void start() throws AlreadyClosedException;
	/**
	 * Transform to Stopped state.
	 */
	void stop();
	/**
	 * Transform to Closed state.
	 * If current state is started then auto stop before transform to closed.
	 */
	void close();
	/**
	 * Return the current state.
	 */
	State getState();
	
	/**
	 * Pre listeners run while the old state is still current, and one that throws blocks the
	 * change; post listeners see the new state.
	 */
	void addPreStateChangeListener(StateChangeListener listener);
	void removePreStateChangeListener(StateChangeListener listener);
	
	void addPostStateChangeListener(StateChangeListener listener);
	void removePostStateChangeListener(StateChangeListener listener);
	
	/**
	 * Wait until state reach any of targeted states.
	 * @param targetStates the targeted states to wait for any one reached.
	 * @throws InterruptedException
	 */
	void waitForState(EnumSet<Active.State> targetStates) throws InterruptedException;
	
	/**
	 * Propagate state change to target. For current object:
	 * off->on, target.start()
	 * on->off, target.stop(),  the dependency is still there.
	 * closed, target.close() and the dependency is eliminated (even no more state change from off to on).
	 */
	void propagateState(Active target);
	/**
	 * Remove propagation dependency from current object to target.
	 * @return true if a propagation to target existed.
	 */
	boolean stopPropagation(Active target);
}
