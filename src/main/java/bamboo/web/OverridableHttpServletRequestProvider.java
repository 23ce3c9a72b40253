/*
 * Holds one servlet request per Guice request scope: the current request is injected, and set can
 * replace it, so later get calls within the same scope return the replacement.
 */
package bamboo.web;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.servlet.RequestScoped;

import javax.servlet.http.HttpServletRequest;

@RequestScoped
public class OverridableHttpServletRequestProvider
    implements Provider<HttpServletRequest>
{

    @Inject
    private HttpServletRequest request;

    public HttpServletRequest get() {
        return request;
    }

    public void set(HttpServletRequest request) {
        this.request = request;
    }

}
