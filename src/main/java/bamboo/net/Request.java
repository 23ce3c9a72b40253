/*
 * Read-only view of one incoming HTTP request: its headers, its parameters, the client socket
 * address, the method, the protocol, the URI and servlet-relative paths, and the client's OS and
 * user-agent strings.
 */
package bamboo.net;

import java.net.InetSocketAddress;
import java.util.Map;

public interface Request {

    public Map<String, String> getHeaders();

    public String getHost();

    public InetSocketAddress getIpAddress();

    public String getMethod();

    public String getOs();

    public Map<String, String> getParameters();

    public String getPathRelativeToServlet();

    public String getProtocol();

    public String getServletPath();

    public String getUri();

    public String getUserAgent();
}
