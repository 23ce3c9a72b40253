package bamboo.store;

public interface Persistent {
	/**
	 * PersistentRef stores only this identity, never the object itself.
	 */
	Identity getIdentity();
	
	/** @deprecated Call {@link #getIdentity()}, then call {@link bamboo.store.Identity#getId()} */
	@Deprecated
	long getId();
}
