/*
 * Holds the state of one RPC call within a servlet request: the command, its string and binary
 * parameters, the call type, and either a result or an error number with its message.
 * createResponse combines these into a JSON HTTP response.
 */
package bamboo.web.rpc;

import bamboo.core.attr.Composer;
import bamboo.core.util.Content;
import bamboo.time.Clock;
import bamboo.time.Timestamp;
import bamboo.web.util.Http;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@RequestScoped
public class RpcContext {
    private CallType callType;
    private Integer errorNumber;
    private String message;
    private String command;
    private final Map<String, Object> parameters = new HashMap<String, Object>();
    private JSONObject result;

    @Inject
    private Clock clock;

    public CallType getCallType() {
	return callType;
    }

    public void setCallType(CallType callType) {
	this.callType = callType;
    }

    /**
     * A call counts as successful until an error number is set. Setting the number back to null
     * makes the call successful again.
     */
    public boolean isSuccess() {
	return (errorNumber == null);
    }

    public Integer getErrorNumber() {
	return errorNumber;
    }

    public void setErrorNumber(Integer errorNumber) {
	this.errorNumber = errorNumber;
    }

    public String getMessage() {
	return message;
    }

    public void setMessage(String message) {
	this.message = message;
    }

    public String getCommand() {
	return command;
    }

    public void setCommand(String command) {
	this.command = command;
    }

    public Map<String, Object> getParameters() {
	return parameters;
    }

    public void setParameter(String paramName, String paramValue) {
	parameters.put(paramName, paramValue);
    }

    public void setBinaryParameter(String paramName, Content paramValue) {
	parameters.put(paramName, paramValue);
    }

    /**
     * String and binary parameters share one map, so a name holds either a String or a Content.
     * Each getter returns null when the stored value is absent or of the other kind.
     */
    public Content getBinaryParameter(String paramName) {
	Object paramValue = getParameters().get(paramName);
	return paramValue instanceof Content ? (Content) paramValue : null;
    }

    /**
     * Only String values count here, so a binary parameter under this name also raises
     * MISSING_PARAMETER.
     */
    public String getRequiredParameter(String paramName) throws RpcException {
	String parameter = getParameter(paramName);
	if (parameter == null) {
	    throw new RpcException(RpcException.MISSING_PARAMETER, "required parameter '" + paramName + "' not found");
	}
	return parameter;
    }

    public String getParameter(String paramName) {
	Object paramValue = getParameters().get(paramName);
	return paramValue instanceof String ? (String) paramValue : null;
    }

    public JSONObject getResult() {
	return result;
    }

    public void setResult(JSONObject result) {
	this.result = result;
    }

    public Http.Response createResponse() {
	JSONObject response = Composer.json(getResult()).put("error", getErrorNumber()).put("message", getMessage()).get();

	// GET responses are marked valid until one day after the clock's current time. Other call
	// types, including a null one, get no expiry.
	Timestamp timestamp = CallType.HTTP_GET.equals(getCallType()) ? clock.getTime().addDays(1) : null;

	return Http.response(response).validUntil(timestamp);
    }

    public static enum CallType {
	HTTP_GET, HTTP_POST, DOJO_IFRAME;
    }

}
