/*
 * Base persistent object whose injected identity supplies its id, hash code and equality. Two
 * objects are equal only when they have the same runtime class and equal identities.
 */
package bamboo.store;

import bamboo.core.helpers.Safe;

import com.google.inject.Inject;

public class PersistentObject implements Persistent {
	/**
	 * transient keeps the identity out of Java serialization.
	 */
	@Inject
	private transient Identity identity;

	@Override
	public Identity getIdentity() {
		return identity;
	}

	@Override
	public long getId() {
		return identity.getId();
	}

	@Override
	public int hashCode() {
		// Narrows the long id to an int.
		return (int) getId();
	}

	@Override
	public boolean equals(Object object) {
		return object != null
				&& getClass().equals(object.getClass())
				&& Safe.equals(getIdentity(), getClass().cast(object).getIdentity());
	}
}
