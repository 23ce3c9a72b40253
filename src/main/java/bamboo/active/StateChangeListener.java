package bamboo.active;

// [Warn] Please do not run long/IO task.
public interface StateChangeListener {
	/**
	 * Runs on the thread changing state, inside the transition; slow work delays it.
	 */
	void notify(StateChangeEvent event);
}
