/*
 * Immutable two-value tuple with value-based equals and hashCode, plus static helpers that turn
 * maps into pair lists, split pair lists into left or right values, and build comparators for
 * sorting pairs. equals, hashCode, toString and createComparator hand members to Safe and
 * StringHelpers, while the single-side comparators call compareTo directly.
 */
package bamboo.core.util;

import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Pair<V, W> {

    private final V leftHand;
    private final W rightHand;

    public static <V, W> Pair<V, W> create(final V leftHand, final W rightHand) {
        return new Pair<V, W>(leftHand, rightHand);
    }

    public Pair(final V leftHand, final W rightHand) {
        this.leftHand = leftHand;
        this.rightHand = rightHand;
    }

    public V getLeftHand() {
        return leftHand;
    }

    public W getRightHand() {
        return rightHand;
    }

    @Override
    public int hashCode() {
        // Weights the two sides differently so (a,b) and (b,a) are not forced to collide; equal
        // pairs hash the same because equals compares the same two members.
        return Safe.hash(leftHand) * 17 + Safe.hash(rightHand) * 37;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        // Type arguments are not checked, so any two pairs with equal members match whatever their
        // declared generic types.
        if (object != null && object instanceof Pair<?, ?>) {
            final Pair<?, ?> that = (Pair<?, ?>) object;
            if (Safe.equals(leftHand, that.leftHand) && Safe.equals(rightHand, that.rightHand)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "(" + StringHelpers.safeToString(leftHand) + "," + StringHelpers.safeToString(rightHand) + ")";
    }

    /**
     * List order follows the map's entrySet iteration order; each pair holds the same key and
     * value references as the entry.
     */
    public static <V, W> List<Pair<V, W>> toList(final Map<V, W> map) {
        final List<Pair<V, W>> result = new ArrayList<Pair<V, W>>();
        for (final Map.Entry<V, W> entry : map.entrySet()) {
            result.add(new Pair<V, W>(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    public static <V, W> List<V> getLeftHands(final List<Pair<V, W>> pairs) {
        final List<V> result = new ArrayList<V>();
        for (final Pair<V, W> pair : pairs) {
            result.add(pair.getLeftHand());
        }
        return result;
    }

    public static <V, W> List<W> getRightHands(final List<Pair<V, W>> pairs) {
        final List<W> result = new ArrayList<W>();
        for (final Pair<V, W> pair : pairs) {
            result.add(pair.getRightHand());
        }
        return result;
    }

    public static <V extends Comparable<V>, W> Comparator<Pair<V, W>> createLeftHandComparator() {
        return new Comparator<Pair<V, W>>() {

            @Override
            public int compare(Pair<V, W> p1, Pair<V, W> p2) {
                // A null left hand in p1 throws NullPointerException here, and the same holds for
                // right hands in createRightHandComparator.
                return p1.getLeftHand().compareTo(p2.getLeftHand());
            }

        };
    }

    public static <V, W extends Comparable<W>> Comparator<Pair<? extends V, W>> createRightHandComparator() {
        return new Comparator<Pair<? extends V, W>>() {

            @Override
            public int compare(Pair<? extends V, W> p1, Pair<? extends V, W> p2) {
                return p1.getRightHand().compareTo(p2.getRightHand());
            }

        };
    }

    public static <V, W> Comparator<Pair<V, W>> createComparator(final Comparator<V> leftHandComparator, final Comparator<W> rightHandComparator) {
        return new Comparator<Pair<V, W>>() {

            @Override
            public int compare(Pair<V, W> pair1, Pair<V, W> pair2) {
                // Orders by left hand and uses the right hand only to break ties, so (1,"b") sorts
                // after (1,"a") but before (2,"a") with natural comparators.
                int result = Safe.compare(pair1.getLeftHand(), pair2.getLeftHand(), leftHandComparator);
                if (result == 0) {
                    result = Safe.compare(pair1.getRightHand(), pair2.getRightHand(), rightHandComparator);
                }
                return result;
            }

        };
    }

}
