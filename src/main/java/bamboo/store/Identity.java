/*
 * Identifies a stored object by its numeric id and its persistent class.
 */
package bamboo.store;

public interface Identity {
	long getId();

	Class<? extends Persistent> getPersistentClass();
}
