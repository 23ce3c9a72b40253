/*
 * Refers to a persistent object by identity alone and loads it from the injected storage on each
 * getValue call. Setting a value copies only that object's identity, and null clears it. Two refs
 * are equal when their identities are equal, including when both are null.
 */
package bamboo.store;

import bamboo.core.helpers.Safe;
import bamboo.core.util.Ref;

import com.google.inject.Inject;

public class PersistentRef<T extends Persistent> implements Ref<T> {
	@Inject
	private Storage storage;

	private Identity identity;

	public Identity getIdentity() {
		return identity;
	}
	
	public void setIdentity(Identity identity) {
		this.identity = identity;
	}
	
	public Long getId() {
		return identity == null ? null : identity.getId();
	}

	@Override
	public T getValue() {
		return identity == null
				? null
				: (T) storage.get(identity.getPersistentClass(), identity.getId());
	}

	@Override
	public void setValue(T value) {
		setIdentity(value == null ? null : value.getIdentity());
	}
	
	@Override
	public int hashCode() {
		// Matches equals: refs with no identity all hash to 0.
		return identity == null ? 0 : identity.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		return that instanceof PersistentRef && Safe.equals(identity, ((PersistentRef<?>) that).getIdentity());
	}
}
