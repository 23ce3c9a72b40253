/*
 * Turns exceptions thrown further down the filter chain into HTTP responses. doFilter catches
 * servlet, I/O and runtime exceptions, walks each cause chain for a GenericHttpException and
 * rethrows the original when none is found. handle then either sends a redirect with a Location
 * header, or logs the error and writes a small HTML page with the status code and escaped message.
 */
package bamboo.web.filter;

import bamboo.web.GenericHttpException;
import bamboo.web.PageNotFoundException;
import bamboo.web.RedirectException;

import com.google.inject.Singleton;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ErrorFilter extends AbstractFilter {

    /** Logger for this class */
    private static final Logger log = LoggerFactory.getLogger(ErrorFilter.class);

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } catch (ServletException exc) {
            GenericHttpException httpExc = getHttpException(exc);
            if (httpExc == null) {
                throw exc;
            }
            handle(httpExc, response);
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass; a missing file becomes a page-not-found exception without inspecting
            // causes.
            handle(new PageNotFoundException("no such file"), response);
        } catch (IOException exc) {
            GenericHttpException httpExc = getHttpException(exc);
            if (httpExc == null) {
                throw exc;
            }
            handle(httpExc, response);
        } catch (RuntimeException exc) {
            GenericHttpException httpExc = getHttpException(exc);
            if (httpExc == null) {
                throw exc;
            }
            handle(httpExc, response);
        }
    }

    private static void handle(GenericHttpException exc, ServletResponse servletResponse) throws IOException {
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The status is set first in both branches; a redirect gets only the Location header and
        // no body.
        response.setStatus(exc.getStatusCode());
        if (exc instanceof RedirectException) {
            String targetUrl = ((RedirectException) exc).getTargetUrl();
            response.setHeader("Location", targetUrl);
            log.debug("redirecting to {}", targetUrl);
        } else {
            String message = "HTTP "+exc.getStatusCode()+"\n"+exc.getMessage();
            if (exc.getStatusCode() == 404) {
                // no need for a stack trace on 404
                log.info(message);
            } else {
                log.warn(message, exc);
            }
            String charsetName = "UTF-8";
            response.setCharacterEncoding(charsetName);
            String htmlMessage = "<html><body>HTTP "+exc.getStatusCode()+"<br />"+escapeHtml(exc.getMessage())+"</body></html>";
            // The same UTF-8 charset set on the response converts the page to bytes, so the
            // declared and actual encodings match.
            response.getOutputStream().write(htmlMessage.getBytes(charsetName));
            response.setContentType("text/html");
        }
    }

    /**
     * Escapes HTML special characters so the message can be embedded in the error page.
     */
    private static String escapeHtml(String text) {
        // String.valueOf turns a null message into "null"; "&" is replaced first so the ampersands
        // added by later replacements are not escaped again, e.g. "<a&b>" becomes
        // "&lt;a&amp;b&gt;".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns the first {@link GenericHttpException} in the cause chain, or null if there is none.
     */
    private static GenericHttpException getHttpException(Throwable exc) {
        // The exception itself is checked before its causes, so a direct GenericHttpException is
        // returned unchanged.
        while (exc != null && !(exc instanceof GenericHttpException)) {
            exc = exc.getCause();
        }
        return (GenericHttpException) exc;
    }

}
