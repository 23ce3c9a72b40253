/*
 * Opens streams for URLs; Guice uses StandardUrlResolver when no other implementation is bound.
 */
package bamboo.core.io;

import com.google.inject.ImplementedBy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@ImplementedBy(StandardUrlResolver.class)
public interface UrlResolver {
    InputStream openStream(URL url) throws IOException;
}
