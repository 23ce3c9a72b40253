/*
 * Sends GET and form-encoded POST requests through the JDK's HttpURLConnection and returns each
 * one wrapped in a connection object that has already read the status code, body stream and
 * headers. Both get and post go through connect, which parses the URL, opens the connection
 * through the overridable openConnection hook, and applies the connect timeout and request
 * headers. post then sets the method and writes the body before wrapping. Constructing
 * ConnectionImp calls getResponseCode, which sends the request, so network and protocol failures
 * surface from get or post rather than from later reads. The caller owns the returned connection
 * and closes it to release the body stream.
 */
package bamboo.web.util;

import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class JdkHttpRequestService implements HttpRequestService
{
    @Override
    public HttpRequestService.Connection get(String url,
                                             Map<String, String> headers,
                                             Long timeoutMillis) throws IOException
    {
        // Create the connection to the input stream, so we know any errors
        // occurred when opening it.
        return new ConnectionImp(url,
                                 connect(url, headers, timeoutMillis));
    }

    @Override
    public HttpRequestService.Connection post(String url,
                                              Map<String, String> headers,
                                              Long timeoutMillis,
                                              Map<String, String> params) throws IOException
    {
        HttpURLConnection httpConnection = connect(url, headers,
                timeoutMillis);
        // The method and the doOutput flag must be set before getOutputStream is called, because
        // the JDK fixes the request once it connects; connect only creates the connection object
        // and does not contact the server.
        httpConnection.setRequestMethod("POST");
        httpConnection.setDoInput(true);
        httpConnection.setDoOutput(true);

        String payload = StringHelpers.toQuery(params);
        // When toQuery yields null, no content headers or body are written and the request still
        // goes out as a POST, with an empty payload.
        if (payload != null)
        {
            httpConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("Content-Length",
                    Integer.toString(payload.getBytes().length));
            httpConnection.getOutputStream().write(payload.getBytes());
        }
        return new ConnectionImp(url, httpConnection);
    }

    /**
     * Only the connect timeout is applied, so the read timeout keeps the connection's default; a
     * null timeout or null headers leave those defaults untouched.
     */
    private HttpURLConnection connect(String url,
                                      Map<String, String> headers,
                                      Long timeoutMillis) throws IOException
    {
        HttpURLConnection result;
        try
        {
            URL urlImp = new URL(url);
            result = openConnection(urlImp);
            if (timeoutMillis != null)
            {
                result.setConnectTimeout(timeoutMillis.intValue());
            }
            if (headers != null)
            {
                for (String key : headers.keySet())
                {
                    result.setRequestProperty(key, headers.get(key));
                }
            }
        }
        catch (IllegalArgumentException exc)
        {
            // Only IllegalArgumentException is wrapped here: MalformedURLException from new URL is
            // already an IOException and propagates unchanged. A negative timeout also makes
            // setConnectTimeout throw IllegalArgumentException, so it is reported here as an
            // invalid URL too.
            throw new IOException("invalid URL", exc);
        }
        return result;
    }

    /**
     * Subclasses override this to change how the connection is opened;
     * ProxiedJdkHttpRequestService uses it to route through a proxy.
     */
    protected HttpURLConnection openConnection(URL url) throws IOException
    {
        return (HttpURLConnection) url.openConnection();
    }

    class ConnectionImp implements Connection
    {
        /**
         * A linked map keeps the headers in the order getHeaderFields returns them.
         */
        private final Map<String, String> headers = Maps.newLinkedHashMap();
        private final String url;
        private final HttpURLConnection httpConnection;
        private final int responseCode;
        private final InputStream bodyStream;

        ConnectionImp(String url, HttpURLConnection httpConnection) throws IOException 
        {
            try
            {
                this.url = url;
                this.httpConnection = httpConnection;
                // Reading the response code sends the request and reads the status line, and any
                // IOException it throws propagates out of get or post.
                responseCode = httpConnection.getResponseCode();
                // For error statuses getInputStream throws, so the error body is read instead and
                // HttpContent.create turns the status into its exception.
                bodyStream = responseCode >= 400 ? httpConnection.getErrorStream() : httpConnection.getInputStream();
                // getHeaderFields lists the status line under a null key, which the null check
                // below skips. Multiple values for one header are joined with ";" into a single
                // entry.
                Map<String, List<String>> headers = httpConnection.getHeaderFields();
                for (String key : headers.keySet())
                {
                    if (key != null)
                    {
                        String value = StringHelpers.concat(headers.get(key), ";");
                        this.headers.put(key, value);
                    }
                }
            }
            catch (IllegalArgumentException exc)
            {
                // Only the message is carried over into the IOException; the original exception is
                // not attached as its cause.
                throw new IOException(exc.getMessage());
            }
        }

        @Override
        public String getUrl()
        {
            return url;
        }

        @Override
        public int getResponseCode()
        {
            return responseCode;
        }

        @Override
        public Map<String, String> getResponseHeaders()
        {
            return headers;
        }

        @Override
        public InputStream getInputStream()
        {
            return bodyStream;
        }

        @Override
        public void close()
        {
            // Only the body stream is closed; disconnect is never called on the HttpURLConnection.
            Safe.close(bodyStream);
        }
    }
}
