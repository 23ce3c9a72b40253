package bamboo.core.util;

/**
 * Interface which allows checking objects.
 */
public interface Checkable {

    /**
     * Returns whether the object passes its check.
     */
    boolean check();
}
