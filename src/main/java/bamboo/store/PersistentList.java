/*
 * Presents a list of persistent objects but stores only PersistentRef entries, each holding an
 * object's identity. Adding or setting wraps the element in a fresh ref from the injected
 * provider. Reading resolves the ref through storage, so each get loads the object again.
 * Equality, hash code and contains compare refs, and so identities, not the objects themselves.
 */
package bamboo.store;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.AbstractList;
import java.util.List;

public class PersistentList<T extends Persistent> extends AbstractList<T> {
	private final List<PersistentRef<T>> refs = Lists.newArrayList();
	
	/**
	 * Must be injected before any add, set or contains call, because ref() draws from it.
	 */
	@Inject
	private Provider<PersistentRef<?>> refProvider;

	PersistentList() {
	}

	public List<PersistentRef<T>> getRefs() {
		return refs;
	}
	
	@Override
	public int size() {
		return getRefs().size();
	}

	@Override
	public T get(int index) {
		return deref(getRefs().get(index));
	}
	
	@Override
	public T set(int index, T element) {
		// Returns the element that was at index before, reloaded through its old ref.
		return deref(getRefs().set(index, ref(element)));
	}

	@Override
	public void add(int index, T element) {
		getRefs().add(index, ref(element));
	}

	@Override
	public T remove(int index) {
		return deref(getRefs().remove(index));
	}
	
	@Override
	public boolean contains(Object object) {
		// An argument that is not Persistent gives false without creating a ref.
		return !(object instanceof Persistent)
				? false
				: getRefs().contains(ref((T) object));
	}
	
	private T deref(PersistentRef<T> ref) {
		// A null ref resolves to null.
		return ref == null ? null : ref.getValue();
	}
	
	private PersistentRef<T> ref(T object) {
		PersistentRef<T> ref = ((PersistentRef<T>) refProvider.get());
		ref.setValue(object);
		return ref;
	}
	
	@Override
	public int hashCode() {
		return getRefs().hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		return !(o instanceof PersistentList) ? false : getRefs().equals(((PersistentList<?>) o).getRefs());
	}
}
