/*
 * Dispatches an RPC command from the request-scoped RpcContext to an annotated method on a service
 * object, converts the request's string parameters to that method's argument types, and stores the
 * outcome back in the context. handleCall reads the command, getMethod and createMethod split it
 * into a service path and a method name, invoke builds the arguments through castParam, and
 * execute turns the return value into either a plain message or a JSON "result" object via toJson.
 * Resolved services and methods are cached in two concurrent maps shared by all requests, so each
 * service path is instantiated through the injector once. Errors are reported as RpcException,
 * whose message and error number end up in the context instead of leaving handleCall.
 */
package bamboo.web.rpc;

import bamboo.core.TypedException;
import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;
import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.i18n.Formatting;
import bamboo.core.util.Content;
import bamboo.core.util.InternalException;
import bamboo.core.util.Jsonifiable;
import bamboo.store.Persistent;
import bamboo.store.Storage;
import bamboo.time.Timestamp;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC server
 */
@Singleton
public class RpcServer {
  private static final Logger log = LoggerFactory.getLogger(RpcServer.class);
  /**
   * Cache of services keyed by path; only successful lookups are stored, so an unknown path is
   * looked up in the descriptor map again on every call.
   */
  private final Map<String, RpcService> serviceByName = Maps.newConcurrentMap();
  /**
   * Cache keyed by the full command string; only resolved methods land here because createMethod
   * throws for anything it cannot resolve.
   */
  private final Map<String, RpcMethod> rpcMethods = Maps.newConcurrentMap();
  /**
   * Maps a service path, the command text before its last slash, to the descriptor whose API class
   * is instantiated through the injector.
   */
  @Inject
  private Map<String, ApiModule.ApiDescriptor> apiDescriptorByPath;
  @Inject
  private Injector injector;
  /**
   * Every get returns the context of the current call, so each method fetches it itself instead of
   * receiving it as an argument.
   */
  @Inject
  private Provider<RpcContext> rpcContextProvider;
  @Inject
  private Formatting formatting;
  /**
   * Used by the servlet as the query key that carries the command back in a redirect URL.
   */
  public static final String PARAM_COMMAND = "command";
  @SuppressWarnings("unused")
  public static final String PARAM_LANGUAGE = "language";
  @SuppressWarnings("unused")
  public static final String PARAM_REDIRECT = "redirect";
  @SuppressWarnings("unused")
  public static final String PARAM_DOCUMENT_DOMAIN = "documentDomain";
  @SuppressWarnings("unused")
  public static final String PARAM_TARGET = "target";
  /**
   * Parameter name that the servlet fills from the request headers and reads as the redirect
   * target.
   */
  public static final String PARAM_REFERRER = "referrer";
  @Inject
  private Storage storage;
  @SuppressWarnings("unused")
  private boolean logStackTraces;

  /**
   * Hidden constructor.
   */
  RpcServer() {
  }

  /**
   * Handles the current call.
   */
  public void handleCall() {
    // Only RpcException is turned into a message and error number here; any other exception from
    // resolution or invocation leaves this method.
    RpcContext ctx = this.rpcContextProvider.get();
    try {
      String command = ctx.getCommand();
      log.info("executing " + command);
      this.execute(this.getMethod(command));
    } catch (RpcException exc) {
      if (this.logStackTraces) {
        log.error("API exception", exc);
      }
      // The error is recorded rather than rethrown, so the servlet still writes a normal response
      // carrying the error.
      ctx.setMessage(exc.getMessage());
      ctx.setErrorNumber(exc.getErrorNumber());
    }
  }

  private RpcMethod getMethod(String call) throws RpcException {
    // A miss resolves and caches the method; two concurrent first calls for one command may each
    // resolve it, and the later put replaces the earlier equal entry.
    RpcMethod method = this.rpcMethods.get(call);
    if (method == null) {
      method = this.createMethod(call);
      this.rpcMethods.put(call, method);
    }
    return method;
  }

  private RpcMethod createMethod(String call) throws RpcException {
    // Example: "users/admin/list" gives path "users/admin" and tail "list". A slash at position 0
    // or no slash at all skips resolution, so "list" and "/list" both end as INVALID_COMMAND.
    int slashPos = call.lastIndexOf('/');
    if (slashPos > 0) {
      // service name: all content up to the last slash
      String path = call.substring(0, slashPos);
      // API call: after the service.
      String tail = call.substring(slashPos + 1);
      RpcService rpcService = this.getService(path);
      if (rpcService != null) {
        // getMethods yields public methods including inherited ones; the name match ignores case
        // and the first annotated match wins.
        for (Method method : rpcService.getInterfaze().getMethods()) {
          ApiMethod apiCall = method.getAnnotation(ApiMethod.class);
          if (apiCall != null && method.getName().equalsIgnoreCase(tail)) {
            // An annotated static method with a matching name is treated as an internal error
            // rather than as an unknown command.
            if ((method.getModifiers() & Modifier.STATIC) != 0) {
              throw new InternalException("method " + method + " static");
            }
            return new RpcMethod(rpcService.getImplementation(), method);
          }
        }
      }
    }
    // Reached for a command without a usable slash, an unknown service path, or no annotated
    // method of that name.
    throw new RpcException(RpcException.INVALID_COMMAND, "unknown or invalid call: " + call);
  }

  private RpcService getService(String path) {
    RpcService result = this.serviceByName.get(path);
    if (result == null) {
      result = this.loadService(path);
      if (result != null) {
        this.serviceByName.put(path, result);
      }
    }
    return result;
  }

  private RpcService loadService(String path) {
    ApiModule.ApiDescriptor descriptor = this.apiDescriptorByPath.get(path);
    // Building an RpcService asks the injector for the implementation right away, so a failing
    // binding surfaces here on first use of the path.
    return descriptor == null ? null : new RpcService(descriptor.getApiClass());
  }

  /**
   * Calls an API method with parameters taken from the current context.
   * 
   * @param method
   *          method to invoke
   * @return method return value
   * @throws RpcException
   *           if a parameter is missing or invalid
   * @throws TypedException
   *           if the API method throws an exception
   */
  private Object invoke(RpcMethod method) throws RpcException, TypedException {
    RpcContext context = this.rpcContextProvider.get();
    // Arguments are filled by position: an @ApiParam parameter is read by its name, an unannotated
    // parameter whose type accepts a Map receives the parameters not claimed by earlier @ApiParam
    // names, and any other unannotated parameter stays null.
    int nParams = method.getParameterTypes().length;
    Object[] params = new Object[nParams];
    Set<String> usedNames = Sets.newHashSet();
    for (int i = 0; i < nParams; i++) {
      Class<?> paramType = method.getParameterTypes()[i];

      // annotated parameters (@ApiParam)
      boolean handled = false;
      Annotation[] annotations = method.getParameterAnnotations()[i];
      for (Annotation annotation : annotations) {
        if (annotation instanceof ApiParam) {
          ApiParam param = (ApiParam) annotation;
          String paramName = param.name();
          usedNames.add(paramName);
          if (paramType.equals(Content.class)) {
            // Content is a special annotated parameter
            params[i] = context.getBinaryParameter(paramName);
            // When the named binary parameter is absent the upload under "flashUploadFiles" is
            // used instead, so a method can receive that field under any parameter name.
            if (params[i] == null) {
              log.debug("binary parameter '" + paramName + "' not found, using 'flashUploadFiles' instead");
              params[i] = context.getBinaryParameter("flashUploadFiles");
            }
          } else {
            // plain old input parameter
            params[i] = this.castParam(context.getParameter(paramName), paramType, param.itemType());
          }
          // The required check runs after conversion: an empty value for an Integer parameter
          // becomes null and fails here, while for an int parameter it becomes 0 and passes.
          if (params[i] == null && param.required()) {
            throw new RpcException(RpcException.MISSING_PARAMETER, "required parameter '" + paramName
                + "' not found");
          }
          handled = true;
        }
      }
      // isAssignableFrom also holds for Object, so an unannotated Object parameter receives the
      // map too. Names are only collected from parameters before this one.
      if (!handled && paramType.isAssignableFrom(Map.class)) {
        Map<String, Object> remainingParams = Maps.newHashMap();
        // Copied into a fresh map so the removals below leave the context's own parameters
        // untouched.
        remainingParams.putAll(context.getParameters());
        for (String usedName : usedNames) {
          remainingParams.remove(usedName);
        }
        params[i] = remainingParams;
      }
    }
    return method.invoke(params);
  }

  /**
   * Casts the param string to the correct Java representation.
   * 
   * @param paramValue
   *          parameter value in string form coming from the HTTP session
   * @param parameterType
   *          target Java class
   * @param itemType
   *          only used for List parameters, specifies the
   *          Java type of list elements.
   * @return casted value
   * @throws RpcException
   *           if the content of the String cannot be parsed
   * @throws TypedException
   *           if the conversion fails
   */
  private Object castParam(String paramValue, Class parameterType, Class itemType) throws RpcException, TypedException {
    // Numbers and booleans share one rule: an empty or null value gives the zero value (0 or
    // false) for a primitive type and null for a boxed type; a String parameter receives the raw
    // value unchanged, null included.
    Object converted;
    if (parameterType.equals(String.class)) {
      converted = paramValue;
    } else if (parameterType.equals(Double.class) || parameterType.equals(double.class)) {
      if (StringHelpers.isEmpty(paramValue)) {
        converted = parameterType.isPrimitive() ? new Double(0) : null;
      } else {
        try {
          converted = Double.parseDouble(paramValue);
        } catch (NumberFormatException exc) {
          throw new RpcException(RpcException.INVALID_NUMBER, "invalid number value: " + paramValue);
        }
      }
    } else if (parameterType.equals(Integer.class) || parameterType.equals(int.class)) {
      if (StringHelpers.isEmpty(paramValue)) {
        converted = parameterType.isPrimitive() ? new Integer(0) : null;
      } else {
        try {
          converted = Integer.parseInt(paramValue);
        } catch (NumberFormatException exc) {
          throw new RpcException(RpcException.INVALID_NUMBER, "invalid number value: " + paramValue);
        }
      }
    } else if (parameterType.equals(Long.class) || parameterType.equals(long.class)) {
      if (StringHelpers.isEmpty(paramValue)) {
        converted = parameterType.isPrimitive() ? new Long(0) : null;
      } else {
        try {
          converted = Long.parseLong(paramValue);
        } catch (NumberFormatException exc) {
          throw new RpcException(RpcException.INVALID_NUMBER, "invalid number value: " + paramValue);
        }
      }
    } else if (parameterType.equals(Boolean.class) || parameterType.equals(boolean.class)) {
      if (StringHelpers.isEmpty(paramValue)) {
        converted = parameterType.isPrimitive() ? new Boolean(false) : null;
      } else {
        try {
          // checkbox parameters arrive as "on" when checked
          converted = "on".equalsIgnoreCase(paramValue) || Boolean.parseBoolean(paramValue) ? Boolean.valueOf(true) : Boolean.valueOf(false);
        } catch (NumberFormatException exc) {
          throw new RpcException(RpcException.INVALID_NUMBER, "invalid number value: " + paramValue);
        }
      }
    } else if (parameterType.equals(Timestamp.class)) {
      if (StringHelpers.isEmpty(paramValue)) {
        converted = null;
      } else {
        converted = new Timestamp(paramValue);
      }
    } else if (parameterType.equals(JSONObject.class)) {
      try {
        converted = StringHelpers.isEmpty(paramValue) ? null : new JSONObject(paramValue);
      } catch (JSONException exc) {
        throw new RpcException(RpcException.INVALID_CONTENT, "invalid JSON structure", exc);
      }
    } else if (Enum.class.isAssignableFrom(parameterType)) {
      try {
        // Enum conversion is delegated to Safe.valueOf; an IllegalArgumentException from it is
        // reported as ILLEGAL_CONSTANT.
        converted = Safe.valueOf(paramValue, parameterType);
      } catch (IllegalArgumentException exc) {
        throw new RpcException(RpcException.ILLEGAL_CONSTANT, "invalid constant value: " + paramValue);
      }
    } else if (Persistent.class.isAssignableFrom(parameterType)) {
      // statement above works for Persistent interface and subclasses
      if (StringHelpers.isEmpty(paramValue)) {
        converted = null;
      } else {
        try {
          // The value is an object id: "42" with no stored object gives UNKNOWN_OBJECT_ID, while
          // "0" with no stored object is accepted and yields null.
          long id = Long.parseLong(paramValue);
          Persistent object = (Persistent) this.storage.get(parameterType, id);
          if (object == null && id != 0) {
            throw new RpcException(RpcException.UNKNOWN_OBJECT_ID, "unknown " + parameterType.getSimpleName().toLowerCase() + " id: " + paramValue);
          }
          converted = object;
        } catch (NumberFormatException exc) {
          throw new RpcException(RpcException.INVALID_NUMBER, "invalid " + parameterType.getSimpleName().toLowerCase() + " id: " + paramValue);
        }
      }
    } else if (List.class.isAssignableFrom(parameterType)) {
      // JSON list support
      if (paramValue == null) {
        converted = null;
      } else {
        List result = new ArrayList();
        // wrap values without brackets into a JSON array
        if (!paramValue.startsWith("[") && !paramValue.endsWith("]")) {
          paramValue = "[" + paramValue + "]";
        }
        try {
          JSONArray items = new JSONArray(paramValue);
          for (int i = 0; i < items.length(); i++) {
            // The recursive call passes a null item type, so list elements are converted only as
            // scalar types.
            result.add(this.castParam(StringHelpers.safeToString(items.get(i)), itemType, null));
          }
          return result;
        } catch (JSONException exc) {
          throw new RpcException(RpcException.INVALID_LIST, "invalid list value: " + paramValue);
        }
      }
    } else {
      // Any type not handled above is an internal error, not a client error.
      throw new InternalException("invalid parameter class " + parameterType);
    }
    return converted;
  }

  /**
   * Calls the method and sets up the return value
   * 
   * @param method
   *          service method
   * @throws RpcException
   *           in case of errors
   */
  private void execute(RpcMethod method) throws RpcException {
    try {
      RpcContext ctx = this.rpcContextProvider.get();
      // invoke the method
      Object result = this.invoke(method);
      // A String result goes to the context message instead of being wrapped in the JSON result.
      if (result instanceof String) { // <-- Strings are special objects!
        // simply return the string value
        ctx.setMessage(Safe.toString(result));
      } else {
        // flatten the Result to a JSON result structure
        JSONObject jsonResult = Composer.json().put("result", this.toJson(result)).get();
        ctx.setResult(jsonResult);
      }
    } catch (TypedException exc) {
      // A TypedException from the service is formatted into a readable message and reported under
      // the OTHER error number.
      throw new RpcException(RpcException.OTHER, this.formatting.format(exc), exc);
    }
  }

  /**
   * Translates an object into a JSON value.
   * 
   * @param object
   *          object to translate
   * @return converted object
   */
  private Object toJson(Object object) {
    Object json;
    // Lists are converted element by element, so nested lists, Jsonifiable objects and Attributes
    // inside them are converted too; any other value is handed to the JSON builder unchanged.
    if (object == null) {
      json = null;
    } else if (object instanceof List) {
      JSONArray array = new JSONArray();
      json = array;
      for (Object item : (List<?>) object) {
        array.put(this.toJson(item)); // recursive!
      }
    } else if (object instanceof Jsonifiable) {
      // JsonObject
      json = ((Jsonifiable) object).getJson();
    } else if (object instanceof Decomposer.Attributes) {
      // translate attributes to a JSON object on the fly
      json = Composer.json().putAll((Decomposer.Attributes) object).get();
    } else {
      // not translated
      json = object;
    }
    return json;
  }

  /**
   * RPC method descriptor.
   */
  static class RpcMethod {
    /**
     * Pairs the reflected method with the service instance it is called on.
     */
    private final Method method;
    private final Object imp;

    /**
     * Constructor.
     * 
     * @param imp
     *          service implementation instance
     * @param method
     *          method descriptor
     */
    RpcMethod(Object imp, Method method) {
      this.imp = imp;
      this.method = method;
    }

    /**
     * Returns true if a logged user is required for this method.
     * 
     * @return true if the user has to be logged in
     */
    boolean requiresLogin() {
      // createMethod only builds instances for methods carrying @ApiMethod, so the annotation read
      // here is present for those.
      ApiMethod apiCall = this.method.getAnnotation(ApiMethod.class);
      return apiCall.login().equals(ApiMethod.LoginMode.REQUIRED);
    }

    Class<?>[] getParameterTypes() {
      return this.method.getParameterTypes();
    }

    Annotation[][] getParameterAnnotations() {
      return this.method.getParameterAnnotations();
    }

    /**
     * InvocationTargetException is unwrapped, so runtime exceptions, TypedException and
     * RpcException thrown by the service reach callers unchanged; an RpcException thrown by a
     * service thus keeps its own error number. Other checked causes and reflection failures become
     * InternalException.
     */
    Object invoke(Object[] params) throws TypedException, RpcException {
      try {
        return this.method.invoke(this.imp, params);
      } catch (IllegalArgumentException exc) {
        throw new InternalException("illegal argument", exc);
      } catch (IllegalAccessException exc) {
        throw new InternalException("illegal access", exc);
      } catch (InvocationTargetException exc) {
        Throwable cause = exc.getCause();
        if (cause instanceof RuntimeException) {
          throw ((RuntimeException) cause);
        } else if (cause instanceof TypedException) {
          throw ((TypedException) cause);
        } else if (cause instanceof RpcException) {
          throw ((RpcException) cause);
        } else {
          throw new InternalException("unhandled exception", exc);
        }
      }
    }
  }

  /**
   * RPC service.
   */
  private class RpcService {
    /**
     * Holds one service instance per path; the instance is reused for every call to that service.
     */
    private final Object implementation;
    private final Class<?> interfaze;

    /**
     * Creates a new RPC service.
     * 
     * @param interfaze
     *          service API class
     */
    public RpcService(Class<?> interfaze) {
      this.interfaze = interfaze;
      // The binding of the API class in the injector decides which implementation is called.
      this.implementation = RpcServer.this.injector.getInstance(interfaze);
    }

    public Class<?> getInterfaze() {
      return this.interfaze;
    }

    public Object getImplementation() {
      return this.implementation;
    }
  }
}
