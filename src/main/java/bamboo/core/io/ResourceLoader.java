package bamboo.core.io;

import java.io.IOException;
import java.net.URL;

/**
 * Retrieves a resource by name; returns null or throws
 * FileNotFoundException if it cannot be found.
 */
public interface ResourceLoader {

    /**
     * Absence may be signalled either way, and ResourceManager handles both.
     */
    URL retrieve(String resourceName) throws IOException;
}
