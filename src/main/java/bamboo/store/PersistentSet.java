/*
 * Presents a set of persistent objects backed by an insertion-ordered set of PersistentRef
 * entries. Duplicates are therefore judged by identity, and iteration keeps insertion order.
 * Iteration resolves each ref through storage as it is reached. add and contains wrap the argument
 * in a new ref from the injected provider.
 */
package bamboo.store;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class PersistentSet<T extends Persistent> extends AbstractSet<T> {
	private final Set<PersistentRef<T>> refs = Sets.newLinkedHashSet();
	
	/**
	 * Applied to one element at a time during iteration, so each next() fetches from storage.
	 */
	private final Function<PersistentRef<T>, T> dereference = new Function<PersistentRef<T>, T>() {
		@Override
		public T apply(PersistentRef<T> ref) {
			return ref.getValue();
		}
	};

	@Inject
	private Provider<PersistentRef<?>> refProvider;

	PersistentSet() {
	}

	public Set<PersistentRef<T>> getRefs() {
		return refs;
	}

	@Override
	public int size() {
		return refs.size();
	}

	@Override
	public Iterator<T> iterator() {
		return Iterators.transform(refs.iterator(), dereference);
	}

	@Override
	public boolean add(T object) {
		// Returns false when a ref with an equal identity is already present; adding the same
		// object twice leaves size at 1.
		return refs.add(ref(object));
	}

	@Override
	public boolean contains(Object object) {
		// An argument that is not Persistent gives false without creating a ref.
		return !(object instanceof Persistent)
				? false
				: getRefs().contains(ref((T) object));
	}

	private PersistentRef<T> ref(T object) {
		PersistentRef<T> ref = (PersistentRef<T>) refProvider.get();
		ref.setValue(object);
		return ref;
	}

	@Override
	public int hashCode() {
		return getRefs().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return !(o instanceof PersistentSet) ? false : getRefs().equals(((PersistentSet<?>) o).getRefs());
	}
}
