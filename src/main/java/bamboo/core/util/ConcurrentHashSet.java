package bamboo.core.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Custom implementation of a set based on a {@link ConcurrentHashMap}.<br>
 * If 2 equal objects are added, the identity of the first one is kept.
 * <p/>
 * The implementation has some further limitations/differences:
 * <ul>
 * <li>No null values are allowed</li>
 * <li>Iterators are not synchronized thus can contain stale data</li>
 * </ul>
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    /**
     * Each element maps to itself, so the stored key is the first instance added.
     */
    private ConcurrentHashMap<E, E> map = new ConcurrentHashMap<E, E>();

    @Override
    public boolean add(E e) {
        // putIfAbsent keeps the first of two equal elements. A null element makes
        // ConcurrentHashMap throw NullPointerException.
        return map.putIfAbsent(e, e) == null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public Iterator<E> iterator() {
        // Weakly consistent: never throws ConcurrentModificationException, but may miss concurrent
        // changes.
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
