package bamboo.web;

import javax.servlet.http.HttpServletResponse;

/**
 * <p>Exception to be thrown if the request was redirected to another
 * URL by the servlet (HTTP code 301 or 302).
 */
public class RedirectException extends GenericHttpException {

    /**
     * The target URL to which the request was redirected.
     */
    private final String targetUrl;

    /**
     * Creates an exception with the specified target URL and
     * and designation whether the redirection was permanent.
     *
     * @param targetUrl the URL to which the request was redirected
     * @param permanently whether the redirection is permanent
     */
    public RedirectException(String targetUrl, boolean permanently) {
        // 301 if permanent, otherwise 302. The message names the target for logs.
        super(
            permanently
                ? HttpServletResponse.SC_MOVED_PERMANENTLY
                : HttpServletResponse.SC_MOVED_TEMPORARILY,
            "redirect to "+ targetUrl
        );
        // Kept separately so the target can be read without parsing the message.
        this.targetUrl = targetUrl;
    }

    /**
     * Returns the URL to which the request was redirected.
     *
     * @return the URL to which the request was redirected
     */
    public String getTargetUrl() {
        return targetUrl; 
    }

}
