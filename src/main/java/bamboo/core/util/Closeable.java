package bamboo.core.util;

/**
 * Interface which allows releasing objects.
 */
public interface Closeable {

    /**
     * Unlike java.io.Closeable, this declares no checked exception.
     */
    void close();
}
