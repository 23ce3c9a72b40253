/*
 * Returns the X-AppEngine-country header of the current request, fetched through a Provider so
 * each call sees the active request.
 */
package bamboo.host.gae;

import bamboo.web.util.HttpHeaders;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javax.servlet.http.HttpServletRequest;

public class OriginCountry {
    
    @Inject private Provider<HttpServletRequest> requestProvider;

    OriginCountry() {
    }

    public String get() {
        return new HttpHeaders(requestProvider.get()).get("X-AppEngine-country");
    }

}
