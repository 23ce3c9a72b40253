/*
 * Finds a resource by asking each bound ResourceLoader in turn and returning the first URL that is
 * not null. It throws FileNotFoundException only after every loader has missed.
 */
package bamboo.core.io;

import com.google.inject.Inject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves a resource from a combination of class-path
 * and file system.
 */
public class ResourceManager implements ResourceLoader {

    private static final Logger log = LoggerFactory.getLogger(ResourceManager.class);

    @Inject
    private Set<ResourceLoader> loaders;

    @Override
    public URL retrieve(String resourceName) throws IOException {
        // The order of the set decides which loader wins when more than one can find a name.
        for (ResourceLoader loader : loaders) {
            // Only FileNotFoundException moves on to the next loader; any other IOException stops
            // the search and reaches the caller.
            try {
                URL url = loader.retrieve(resourceName);
                if (url != null) {
                    return url;
                }
            } catch (FileNotFoundException e) {
                // try the next loader
            }
        }
        // The message includes the set, whose toString lists each loader's description, such as
        // "class path".
        throw new FileNotFoundException("cannot find '" + resourceName + "' in " + loaders);
    }
}
