/*
 * Routes every request of the JDK-based HTTP service through one fixed proxy by overriding only
 * the connection-opening hook, so timeouts, headers and response handling are unchanged.
 */
package bamboo.web.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class ProxiedJdkHttpRequestService extends JdkHttpRequestService
{
    private final Proxy proxy;

    public ProxiedJdkHttpRequestService(Proxy proxy)
    {
        this.proxy = proxy;
    }

    @Override
    protected HttpURLConnection openConnection(URL url) throws IOException
    {
        return (HttpURLConnection) url.openConnection(proxy);
    }
}
