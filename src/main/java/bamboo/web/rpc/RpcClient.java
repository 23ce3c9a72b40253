/*
 * Client that posts commands to an RPC server over HTTP and decodes the JSON reply. command()
 * returns a request whose attributes collect into an ordered string map. submit() posts them to
 * url/command, adding baseParams, and returns the reply's result object as attributes. The shared
 * HttpClient keeps cookies across requests, and getCookies exposes them with decoded values.
 */
package bamboo.web.rpc;

import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;
import bamboo.core.attr.imp.MapOfStringsSetter;
import bamboo.core.attr.imp.SettableImp;
import bamboo.core.helpers.IoHelpers;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.Content;
import bamboo.core.util.Pair;
import bamboo.web.util.HttpIoException;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets you talk to a rpc server.
 */
public class RpcClient {

	private static final Logger log = LoggerFactory.getLogger(RpcClient.class);

	private static final Charset charset = Charsets.UTF_8;

	private final HttpClient httpClient = new HttpClient();
	/**
	 * Merged into every call after the request's own attributes, so an entry here overwrites a
	 * request attribute of the same name.
	 */
	private final Map<String, String> baseParams = new LinkedHashMap<String, String>();

	private final String url;

	public RpcClient(String url) {
		this.url = url;
	}

	public RpcRequest command(String command) {
		return new RpcRequestImp(command);
	}

	public List<Pair<String, String>> getCookies() {
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

		for (Cookie cookie : httpClient.getState().getCookies()) {
			result.add(Pair.create(cookie.getName(), StringHelpers.decode(cookie.getValue())));
		}

		return result;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public interface RpcRequest extends Composer.Settable<RpcRequest> {
		Decomposer.Attributes submit() throws IOException, RpcException;
	}

	private class RpcRequestImp extends SettableImp<Map<String, String>, RpcRequest> implements RpcRequest {

		private final String command;

		private RpcRequestImp(String command) {
			super(new LinkedHashMap<String, String>(), new MapOfStringsSetter());
			this.command = command;
		}

		public String getCommand() {
			return command;
		}

		/**
		 * The attribute map built by the setters becomes the POST parameters, and the reply's JSON
		 * result object becomes the returned attributes.
		 */
		public Decomposer.Attributes submit() throws IOException, RpcException {
			return Decomposer.attributes(call(getTarget()));
		}

		private JSONObject call(Map<String, String> params) throws IOException, RpcException {
			return call(params, null);
		}
		
		/**
		 * With attachments the body is multipart: every parameter becomes a UTF-8 string part, and
		 * every attachment becomes a file part carrying its filename and bytes. Without
		 * attachments the parameters are sent as a UTF-8 url-encoded form.
		 */
		private JSONObject call(Map<String, String> params, Map<String, Content> attachments) throws IOException, RpcException {
			PostMethod method = new PostMethod(url + "/" + getCommand());
			if (params == null)
				params = new HashMap<String, String>();
			if (baseParams != null)
				params.putAll(baseParams);
						
			// A null or empty attachment map falls through to the url-encoded form below.
			if (attachments != null && !attachments.isEmpty()){
				List<Part> parts = new ArrayList<Part>();
				for (String key : params.keySet()){
					parts.add(new StringPart(key, params.get(key), charset.name()));
				}
				for (String key : attachments.keySet()){
					Content content = attachments.get(key);
					parts.add(new FilePart(key, new ByteArrayPartSource(content.getFilename(), content.getBytes())));
				}
				
				method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), method.getParams()));
			} else {
				method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset.name());
				for (String key : params.keySet()){
					method.addParameter(key, params.get(key));
				}
			}
			
			// Any status other than 200 ends the call with an HttpIoException carrying that status
			// code, before the body is read.
			int statusCode = httpClient.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				throw new HttpIoException("server returned http state: " + statusCode, statusCode);
			}

			String response = IoHelpers.read(method.getResponseBodyAsStream());
			method.releaseConnection();
			return unmarshallResponse(response);
		}

		/**
		 * An error field other than 0 becomes an RpcException with the reply's message, and a
		 * missing error field counts as 0. On success the result field is returned, or null when
		 * it is absent or not an object. Text that cannot be parsed is logged and rethrown as an
		 * IOException.
		 */
		private JSONObject unmarshallResponse(String response) throws IOException, RpcException {
			try {
				JSONObject result = new JSONObject(response);
				int error = result.optInt("error");
				String message = result.optString("message");
				if (error != 0) {
					throw new RpcException(error, message);
				} else {
					return result.optJSONObject("result");
				}
			} catch (JSONException exc) {
				log.error("cannot read response: " + response, exc);
				throw new IOException("malformed response: " + response, exc);
			}
		}
	}

}
