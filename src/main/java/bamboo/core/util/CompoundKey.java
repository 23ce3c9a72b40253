/*
 * Joins several objects into one value usable as a map key, hashed with LittleHelpers.compoundHash
 * and equal to another CompoundKey when Safe.equals accepts both key arrays.
 */
package bamboo.core.util;

import bamboo.core.helpers.LittleHelpers;
import bamboo.core.helpers.Safe;

/**
 * Small helper to create compound key objects.
 */
public class CompoundKey {

    private final Object[] keys;

    public CompoundKey(Object... keys) {
        // The varargs array is kept as passed, so changing it later changes this key's hash and
        // equality.
        this.keys = keys;
    }

    @Override
    public int hashCode() {
        return LittleHelpers.compoundHash(keys);
    }

    @Override
    public boolean equals(Object object) {
        boolean equals;
        if (object != null && (object instanceof CompoundKey)) {
            final CompoundKey that = (CompoundKey) object;
            equals = Safe.equals(keys, that.keys);
        } else {
            equals = false;
        }
        return equals;
    }
}
