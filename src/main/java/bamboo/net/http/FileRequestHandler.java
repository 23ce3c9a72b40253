/*
 * Serves one file, loaded ahead of time, as an HTTP response. load reads the bytes once and keeps
 * them in memory: first from the server's static directory through the resource manager, then from
 * the classpath. Each executeRequest call then writes those same bytes through writeContent into a
 * new response, adds any configured headers, submits the response and closes the channel.
 */
package bamboo.net.http;

import bamboo.core.helpers.IoHelpers;
import bamboo.core.io.ResourceManager;
import bamboo.net.Request;
import bamboo.net.nio.NioServer;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRequestHandler implements HttpRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(FileRequestHandler.class);

    /**
     * Body cached by load; while it is null, responses are sent without a body.
     */
    private byte[] bytes;
    private String contentType;
    private String fileName;

    @Inject private ResourceManager resourceManager;
    @Inject private Provider<HttpResponse> responseProvider;
    @Inject private NioServer server;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void load(String resourceName) throws IOException {
        String staticDir = server.getStaticDir();
        // For static dir "www" and resource "css/a.css" the path is "www/css/a.css", while the
        // classpath fallback looks up "css/a.css" alone.
        String path = staticDir + "/" + resourceName;

        try {
            bytes = IoHelpers.readBytes(resourceManager.retrieve(path), 0);
        } catch (FileNotFoundException exc) {
            // try to get it from the classpath
            InputStream in = FileRequestHandler.class.getClassLoader()
                .getResourceAsStream(resourceName);
            if (in == null)
                throw exc;
            bytes = IoHelpers.readBytes(in, 0);
        }

        log.debug("loaded {} bytes from '"+resourceName+"'", bytes.length);
    }

    public void executeRequest(Request request, HttpChannel channel) throws IOException {
        HttpResponse response = responseProvider.get();

        if (bytes != null) {
            writeContent(request, bytes, response.getOutputStream());
            response.getOutputStream().flush();
        }

        if (contentType != null)
            response.setContentType(contentType);

        // A file name turns the response into a download with the header value attachment;
        // filename="name".
        if (fileName != null)
            response.setHeader("Content-Disposition", "attachment; filename=\""+fileName+"\"");

        channel.submitHttpResponse(response);
        channel.close(false);
        log.debug("delivered " + fileName);
    }

    /**
     * Hook that lets subclasses transform the body per request; the default copies the cached
     * bytes unchanged.
     */
    protected void writeContent(Request request, byte[] bytes, OutputStream out)
        throws IOException
    {
        out.write(bytes);
    }
}
