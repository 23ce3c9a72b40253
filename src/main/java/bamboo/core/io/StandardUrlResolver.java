/*
 * The default UrlResolver, which opens the URL directly with no caching or rewriting.
 */
package bamboo.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StandardUrlResolver implements UrlResolver {

    @Override
    public InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
