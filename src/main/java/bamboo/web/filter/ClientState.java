/*
 * Holds per-request client state as a JSON object kept in a long-lived "state" cookie. The first
 * call to get, attributes or toString reads and decodes the cookie, snapshots a copy and wraps the
 * state in attributes; callers change the returned object in place. flush compares the state with
 * the snapshot and writes a new cookie only if something changed, then takes a fresh snapshot so a
 * second flush without changes writes nothing.
 */
package bamboo.web.filter;

import bamboo.core.attr.Decomposer;
import bamboo.core.attr.Urls;
import bamboo.core.helpers.JsonHelpers;
import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import java.io.Flushable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestScoped
public class ClientState implements Flushable {

    public static final String COOKIE_NAME = "state";

    private static final Logger log = LoggerFactory.getLogger(ClientState.class);
    /**
     * Fixed at DOUBLE, so write encodes twice and read decodes twice; both sides depend on this
     * one setting.
     */
    private static final Escaping escaping = Escaping.DOUBLE;

    private Decomposer.Attributes attrs;

    @Inject
    private HttpServletRequest httpRequest;
    @Inject
    private HttpServletResponse httpResponse;

    private JSONObject originalState;
    private JSONObject state;

    @Inject
    private Urls.UrlAttributes urlAttributes;

    public JSONObject get() {
        check();
        return state;
    }

    public Decomposer.Attributes attributes() {
        check();
        return attrs;
    }

    @Override
    public void flush() {
        // A state that was never read stays null and is never written.
        if (state != null && !Safe.equals(state, originalState)) {
            write();
            rememberState();
        }
    }

    @Override
    public String toString() {
        return JsonHelpers.toString(get());
    }

    private void check() {
        if (state == null) {
            state = read();
            rememberState();
            attrs = Decomposer.attributes(state);
        }
    }

    private void rememberState() {
        // A clone rather than the same reference, since callers mutate state directly; comparing
        // against the same object would never see a change.
        originalState = JsonHelpers.clone(state);
    }

    private void write() {
        String value = toString();
        log.info("writing state " + value);
        if (escaping != Escaping.NONE) {
            value = StringHelpers.encode(value);
        }
        // DOUBLE is encoded twice, as read decodes it twice.
        if (escaping == Escaping.DOUBLE) {
            value = StringHelpers.encode(value);
        }
        Cookie cookie = new Cookie(COOKIE_NAME, value);
        cookie.setPath("/");
        // 300 days in seconds: 300 × 86,400 = 25,920,000.
        cookie.setMaxAge(300 * 24 * 60 * 60);
        String domain = getDomain();
        if (domain != null) {
            cookie.setDomain(domain);
        }
        httpResponse.addCookie(cookie);
    }

    private String getDomain() {
        // A cookie domain has no port.
        String domain = urlAttributes.getDomain();
        int firstIndexOfDot = domain.indexOf('.');
        if (firstIndexOfDot >= 0) {
            int secondIndexOfDot = domain.indexOf('.', firstIndexOfDot + 1);
            if (secondIndexOfDot >= 0) {
                return domain.substring(firstIndexOfDot);
            }
        }
        return null;
    }

    private JSONObject read() {
        Cookie cookies[] = httpRequest.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (COOKIE_NAME.equals(cookie.getName())) {
                    String value = cookie.getValue();
                    switch (escaping) {

                        // DOUBLE falls through into SINGLE so it decodes twice; NONE matches no
                        // case and leaves the value as is.
                        case DOUBLE:
                            value = StringHelpers.decode(value);

                        case SINGLE:
                            value = StringHelpers.decode(value);
                            break;
                    }
                    // An empty value is skipped and the search continues; with no usable cookie
                    // the state starts as an empty object.
                    if (!StringHelpers.isEmpty(value)) {
                        return JsonHelpers.parse(value);
                    }
                }
            }
        }
        return new JSONObject();
    }

    enum Escaping {
        NONE, SINGLE, DOUBLE
    }

}
