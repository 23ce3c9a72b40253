/*
 * Serves style sheets compiled from LESS sources with the Rhino JavaScript engine. service maps
 * the request path to a LESS file name, a Guava LoadingCache holds one lazily resolved reference
 * per file, and resolving it runs compile with the bundled less-rhino.js script, pairing the CSS
 * with the clock time of compilation. On a local App Engine run the reference uses a
 * FileNotModified strategy on the source file and output is uncompressed; elsewhere output is
 * compressed and ExplicitInvalidation applies. Successful results get public caching headers,
 * while LESS errors become a 503 plain-text response.
 */
package bamboo.web;

import bamboo.cache.LazyRef;
import bamboo.cache.ValidationStrategy;
import bamboo.cache.strategies.ExplicitInvalidation;
import bamboo.cache.strategies.FileNotModified;
import bamboo.core.helpers.IoHelpers;
import bamboo.core.helpers.Safe;
import bamboo.core.io.ResourceManager;
import bamboo.core.util.InternalException;
import bamboo.core.util.Pair;
import bamboo.core.util.Ref;
import bamboo.host.gae.AppEngine;
import bamboo.time.Clock;
import bamboo.time.Timestamp;
import bamboo.web.util.Http;
import bamboo.web.util.HttpCaching;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LessServlet extends HttpServlet {

    /**
     * Mapping pattern for this servlet; service treats everything after the first path segment as
     * the file name.
     */
    public static final String URI_MATCH = "/less/*";

    private static final Logger log = LoggerFactory.getLogger(
            LessServlet.class
    );

    @Inject
    private AppEngine appEngine;

    @Inject
    private Clock clock;

    @Inject
    private HttpCaching httpCaching;

    @Inject
    private ResourceManager resourceManager;

    /**
     * One entry per requested file name, with no size limit or expiry set on the builder. load
     * only wraps the URL in a LazyRef; compilation happens later, when getValue resolves that
     * reference.
     */
    private final LoadingCache<String, Ref<Pair<String, Timestamp>>>
            cssByFile = CacheBuilder
                    .newBuilder()
                    .build(
                            new CacheLoader<String, Ref<Pair<String, Timestamp>>>() {

                                @Override
                                public Ref<Pair<String, Timestamp>> load(
                                        String file
                                ) {
                                    try {
                                        // file begins with a slash, so /main.less is looked up as
                                        // css/main.less.
                                        final URL url = resourceManager
                                                .retrieve("css" + file);
                                        ValidationStrategy strategy =
                                                appEngine.isLocal() ?
                                                        new FileNotModified(
                                                                url.getFile(),
                                                                1000L
                                                        ) :
                                                        new ExplicitInvalidation();
                                        return new LazyRef<Pair<String, Timestamp>>(
                                                "css", strategy
                                        ) {

                                            @Override
                                            protected Pair<String, Timestamp>
                                            resolve() {
                                                // The compile time is stored with the CSS and later
                                                // handed to HttpCaching as the last-modified time.
                                                return Pair.create(
                                                        compile(url),
                                                        clock.getTime()
                                                );
                                            }

                                        };
                                    } catch (IOException exc) {
                                        // A missing or unreadable resource surfaces as
                                        // InternalException; getUnchecked wraps it in Guava's
                                        // UncheckedExecutionException, which service does not
                                        // catch.
                                        throw new InternalException(
                                                "cannot load schema file", exc
                                        );
                                    }
                                }

                            }
                    );

    protected void service(
            HttpServletRequest request, HttpServletResponse response
    ) throws ServletException, IOException {

        /* figure out requested file */
        String requestUri = request.getRequestURI();
        // For /less/main.css the first '/' after index 0 is at 5, so file becomes /main.css and
        // then /main.less; every "css" is replaced, so /css/a.css would become /less/a.less.
        int slashIndex = requestUri.indexOf('/', 1);
        String file = requestUri
                .substring(slashIndex)
                .replace("css", "less");

        /* compute or retrieve from cache */
        try {

            // getUnchecked creates the reference on the first request for a file; getValue then
            // yields the held pair or compiles it.
            Pair<String, Timestamp> cssAndTimestamp =
                    cssByFile.getUnchecked(file).getValue();
            String result = cssAndTimestamp.getLeftHand();
            Timestamp timestamp = cssAndTimestamp.getRightHand();

            // Public caching, a ten-day expiry and the compile time are passed to the injected
            // HttpCaching before the CSS body is written.
            httpCaching.cacheControl("public")
                    .expiresAfter(10L, TimeUnit.DAYS)
                    .lastModified(timestamp);

            Http.response(result)
                    .contentType("text/css")
                    .write(response);

        } catch (LessException exc) {
            // LESS errors reach the client as a 503 with the message built in compile, such as
            // "msg (line L)", instead of CSS.
            String message = exc.getMessage();
            log.error(message);
            Http.response(message)
                    .responseCode(503)
                    .contentType("text/plain")
                    .write(response);
        }

    }

    /**
     * Reads both the LESS source and less-rhino.js through their URLs; output is compressed only
     * outside local runs. I/O failures become InternalException, while LessException passes
     * through unchanged.
     */
    private String compile(URL url) throws LessException {
        try {
            log.info("compiling " + url.getFile());
            return compile(
                    url.openStream(),
                    resourceManager
                            .retrieve("js/less-rhino.js")
                            .openStream(),
                    ! appEngine.isLocal()
            );
        } catch (IOException exc) {
            throw new InternalException(
                    "cannot compile less style sheet", exc
            );
        }
    }

    /**
     * Binds input and compress as globals in a fresh standard scope, evaluates the script, then
     * calls its global parse function with no arguments and converts the result to a string; the
     * script must define parse, or the cast to Function fails.
     */
    private static String compile(
            InputStream lessIn, InputStream scriptIn, boolean compress
    ) throws IOException, LessException {

        String input = IoHelpers.read(lessIn);
        String script = IoHelpers.read(scriptIn);
        // Both streams are read before Context.enter, so a read failure leaves no context to exit.
        Context context = Context.enter();
        Scriptable scope = context.initStandardObjects();
        ScriptableObject.putProperty(scope, "input", input);
        ScriptableObject.putProperty(scope, "compress", compress);

        try {

            context.evaluateString(scope, script, "less.js", 1, null);
            Object[] functionArgs = new Object[0];
            Function parseFunction = (Function) scope.get("parse", scope);
            Object result =
                parseFunction.call(context, scope, scope, functionArgs);
            return Context.toString(result);

        } catch (JavaScriptException exc) {

            /* try to extract message and line */
            String message = exc.getMessage();
            // When the script throws an object with message and line fields, message M and line L
            // give "M (line L)"; any other thrown value keeps Rhino's own exception message.
            Object thrown = exc.getValue();
            if (thrown instanceof NativeObject) {
                NativeObject nativeException = (NativeObject) thrown;
                String thrownMessage = Safe.toString(nativeException.get("message"));
                String line = Safe.toString(nativeException.get("line"));
                message = thrownMessage + " (line " + line + ")";
            }
            throw new LessException(message, exc);

        } finally {
            // Pairs with Context.enter on this thread and runs on every path after entry,
            // including errors.
            Context.exit();
        }

    }

    private String _compile(URL url) {
        log.info("compiling " + url.getFile());
        try {
            String script = IoHelpers.read(
                    resourceManager
                            .retrieve("js/less-rhino.js")
                            .openStream()
            );
            String input = IoHelpers.read(url.openStream());
            ScriptEngine engine = new ScriptEngineManager()
                    .getEngineByName("js");
            engine.put("input", input);
            engine.eval(script);
            return Safe.toString(engine.eval("parse();"));
        } catch (ScriptException exc) {
            throw new InternalException(
                    "cannot compile less style sheet", exc
            );
        } catch (IOException exc) {
            throw new InternalException(
                    "cannot compile less style sheet", exc
            );
        }
    }

    /**
     * Being unchecked, it can leave LazyRef.resolve, which declares no exceptions; service turns
     * it into a 503 response.
     */
    static class LessException extends RuntimeException {

        public LessException(String message, Exception cause) {
            super(message, cause);
        }

    }

}
