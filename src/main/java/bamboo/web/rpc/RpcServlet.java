/*
 * Receives RPC calls over HTTP: GET and POST requests fill the request-scoped RpcContext from form
 * or multipart parameters, the command path and the referrer, then pass control to RpcServer
 * unless reading already recorded an error. Afterwards the outcome is either a redirect back to
 * the referrer with the result encoded as query parameters, a redirect to a local path, or the
 * context's own response written to the client. Parameters must be read before readPath and
 * readReferrer, because both prefer values from the parameters over the request's path and
 * headers.
 */
package bamboo.web.rpc;

import bamboo.core.attr.Urls;
import bamboo.core.helpers.IoHelpers;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.Content;
import bamboo.web.GenericHttpException;
import bamboo.web.HttpHelpers;
import bamboo.web.ServiceUnavailableException;

import com.google.appengine.repackaged.com.google.common.io.ByteStreams;
import com.google.common.base.Charsets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC connection servlet.
 */
@Singleton
public class RpcServlet extends HttpServlet {
  private static final Logger log = LoggerFactory.getLogger(RpcServlet.class);
  /**
   * RPC API server.
   */
  @Inject
  private RpcServer server;
  /**
   * RPC error handler map.
   */
  @Inject
  private Map<String, RpcErrorHandler> errorHandlers;
  /**
   * Maximum upload size in bytes.
   */
  public static final int MAX_UPLOAD_SIZE = 2 << 20; // 2 MB
  @Inject
  private Provider<RpcContext> rpcContextProvider;
  /**
   * Streaming multipart parser created in init and shared by all requests; items are read one
   * after another from the request body.
   */
  private ServletFileUpload multipartProcessor;
  /**
   * Used both as the multipart header encoding and for decoding plain form fields.
   */
  private Charset charset = Charsets.UTF_8;

  @Override
  public void init(ServletConfig config) throws ServletException {

    this.multipartProcessor = new ServletFileUpload();
    // Caps the whole multipart request at 2 << 20 = 2,097,152 bytes; a larger request raises
    // SizeLimitExceededException, which readMultipartRequest records as UPLOAD_LIMIT_EXCEEDED.
    this.multipartProcessor.setSizeMax(MAX_UPLOAD_SIZE);
    this.multipartProcessor.setHeaderEncoding(this.charset.name());
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    this.processRequest(request, response, RpcContext.CallType.HTTP_GET);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // A POST with transport=iframe is marked DOJO_IFRAME; every other POST is a plain HTTP_POST
    // call.
    if ("iframe".equals(request.getParameter("transport"))) {
      // iframe transport
      this.processRequest(request, response, RpcContext.CallType.DOJO_IFRAME);
    } else {
      this.processRequest(request, response, RpcContext.CallType.HTTP_POST);
    }
  }

  private void processRequest(HttpServletRequest request, HttpServletResponse response, RpcContext.CallType callType) throws IOException {

    RpcContext ctx = this.rpcContextProvider.get();
    // The call type is set first so it is already present in the context when the response is
    // created.
    ctx.setCallType(callType);
    try {
      if (ServletFileUpload.isMultipartContent(request)) {
        this.readMultipartRequest(request);
      } else {
        this.readSimpleRequest(request);
      }
      this.readPath(request);
      this.readReferrer(request);
      if (log.isDebugEnabled()) {
        log.debug("processing call " + ctx.getParameters());
      }
      // A reading failure recorded in the context skips the server; only a registered error
      // handler for the command's prefix then gets to act.
      if (ctx.isSuccess()) {
        this.server.handleCall();
      } else {
        // error: check for an error handler
        String command = ctx.getCommand();
        if (command != null) {
          // handlers are bound by API prefix: the command up to its last slash
          RpcErrorHandler errorHandler = this.errorHandlers.get(command.substring(0, Math.max(command.lastIndexOf('/'), 0)));
          if (errorHandler != null) {
            errorHandler.handleError(ctx);
          }
        }
      }
      String redirect = ctx.getParameter(RpcServer.PARAM_REDIRECT);
      // "true" sends the client back to the referrer with the call outcome appended as query
      // parameters.
      if ("true".equalsIgnoreCase(redirect)) {
        this.redirect(response);
      } else if (redirect != null && redirect.startsWith("/") && !redirect.startsWith("//") && !redirect.startsWith("/\\")) {
        // only a path on this site: a redirect to another host is answered as a plain call
        HttpHelpers.redirectPermanently(response, redirect);
      } else {
        // Without a redirect the context builds and writes the response itself.
        this.writeResponse(response);
      }

    } catch (GenericHttpException exc) {
      // normal HTTP exception
      throw exc;
    } catch (RuntimeException exc) {
      // Any other runtime failure is logged and replaced by ServiceUnavailableException, so its
      // details are not sent to the client.
      log.error("caught unhandled exception", exc);
      throw new ServiceUnavailableException("internal failure");
    }
  }

  private void readSimpleRequest(HttpServletRequest request) {
    RpcContext ctx = this.rpcContextProvider.get();
    for (Object object : request.getParameterMap().entrySet()) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
      String key = entry.getKey().toString();
      // A repeated parameter is joined with commas: a=1&a=2 becomes "1,2", which a List parameter
      // in RpcServer.castParam reads as two items.
      ctx.setParameter(key, entry.getValue() instanceof String[] ? StringHelpers.concat((String[]) entry.getValue(), ",") : entry.getValue().toString());
    }

  }

  private void readMultipartRequest(HttpServletRequest request) {
    log.debug("reading multipart request");
    // Each streamed item is read fully before the iterator moves on. A failure records a message
    // and error number in the context and stops reading; items read before it stay in the context.
    final RpcContext ctx = this.rpcContextProvider.get();
    try {
      FileItemIterator iterator = this.multipartProcessor.getItemIterator(request);
      while (iterator.hasNext()) {
        FileItemStream item = iterator.next();
        String fieldName = item.getFieldName();
        if (item.isFormField()) {
          // usual string parameter
          ctx.setParameter(fieldName, new String(IoHelpers.readBytes(item.openStream()), this.charset));
        } else {
          // file or image
          final byte[] bytes = ByteStreams.toByteArray(item.openStream());
          final String contentType = item.getContentType();
          // The upload keeps only its bytes and content type; charset and filename are always
          // null.
          Content content = new Content() {

            @Override
            public byte[] getBytes() {
              return bytes;
            }

            @Override
            public String getCharsetName() {
              return null;
            }

            @Override
            public String getContentType() {
              return contentType;
            }

            @Override
            public String getFilename() {
              return null;
            }
          };
          ctx.setBinaryParameter(fieldName, content);
        }
      }
    } catch (FileUploadBase.SizeLimitExceededException exc) {
      log.warn("size limit exceeded", exc);
      ctx.setMessage(exc.getMessage());
      ctx.setErrorNumber(RpcException.UPLOAD_LIMIT_EXCEEDED);
    } catch (FileUploadException exc) {
      log.warn("file upload failure", exc);
      ctx.setMessage(exc.getMessage());
      ctx.setErrorNumber(RpcException.INVALID_CONTENT);
    } catch (UnsupportedEncodingException exc) {
      log.error("unsupported encoding failure", exc);
      ctx.setMessage(exc.getMessage());
      ctx.setErrorNumber(RpcException.INVALID_CONTENT);
    } catch (IOException exc) {
      log.warn("file upload failure", exc);
      ctx.setMessage(exc.getMessage());
      ctx.setErrorNumber(RpcException.INVALID_CONTENT);
    }
  }

  private void readReferrer(HttpServletRequest request) {
    RpcContext ctx = this.rpcContextProvider.get();
    // An explicit referrer parameter wins; otherwise the "referrer" header and then the "referer"
    // header are tried, and the first found is stored as a parameter.
    String referrer = ctx.getParameter(RpcServer.PARAM_REFERRER);
    if (referrer == null) {
      referrer = request.getHeader("referrer");
      if (referrer == null) {
        referrer = request.getHeader("referer");
      }
      if (referrer != null) {
        ctx.setParameter(RpcServer.PARAM_REFERRER, referrer);
      }
    }
  }

  private void readPath(HttpServletRequest request) {
    RpcContext ctx = this.rpcContextProvider.get();
    // A "_command_" parameter overrides the request's path info, so a call can name its command in
    // the parameters.
    String command = ctx.getParameter("_command_"); // command passed as a parameter
    if (command == null) {
      command = request.getPathInfo();
    }
    ctx.setCommand(command);
  }

  private void writeResponse(HttpServletResponse response) throws IOException {
    RpcContext ctx = this.rpcContextProvider.get();
    ctx.createResponse().write(response);
  }

  private void redirect(HttpServletResponse response) throws IOException {
    RpcContext ctx = this.rpcContextProvider.get();
    // Without a referrer the redirect goes to "." and a warning is logged.
    String url = ctx.getParameter(RpcServer.PARAM_REFERRER);
    if (url == null) {
      log.warn("invalid redirect: referrer URL not set");
      url = ".";
    }
    // The command, message, success flag and error number are appended as query parameters so the
    // target page can show the outcome of the call.
    String redirectUrl = Urls.url(url).put(RpcServer.PARAM_COMMAND, ctx.getCommand()).put("message", ctx.getMessage()).put("success", ctx.isSuccess()).put("errorNumber", ctx.getErrorNumber()).get();
    if (log.isDebugEnabled()) {
      log.debug("redirecting to " + redirectUrl);
    }
    response.sendRedirect(response.encodeRedirectURL(redirectUrl));
  }
}
