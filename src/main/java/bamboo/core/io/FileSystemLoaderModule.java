/*
 * Adds a loader that treats names as file paths, with relative paths resolved against the working
 * directory, to the multibound set of ResourceLoader instances.
 */
package bamboo.core.io;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Bindet den Filesystem-Loader als Module
 */
public class FileSystemLoaderModule extends AbstractModule {

    public static final String FILE_SYSTEM_LOADER = "file system";

    private final ResourceLoader fileSystemResourceLoader = new ResourceLoader() {

        @Override
        public URL retrieve(String resourceName) throws IOException {
            File file = new File(resourceName);
            // A missing file gives null, which ResourceManager takes as the signal to try the next
            // loader.
            return file.exists() ? file.toURI().toURL() : null;
        }

        @Override
        public String toString() {
            File file = new File("");
            // The absolute path of an empty path is the working directory, so error messages that
            // list the loaders show where relative names are resolved.
            return FILE_SYSTEM_LOADER + " (base dir = " + file.getAbsolutePath() + ")";
        }
    };

    @Override
    protected void configure() {
        Multibinder<ResourceLoader> multiBinder = Multibinder.newSetBinder(binder(), ResourceLoader.class);
        multiBinder.addBinding().toInstance(fileSystemResourceLoader);
    }
}
