package bamboo.web.rpc;

/**
 * Bound per API prefix through ApiModule.bindErrorHandler.
 */
public interface RpcErrorHandler {
	/**
	 * What to do when an error occurs. 
	 * You can check getErrorNumber() to see what happened
	 * @param rpcContext Context for the current request/response (must modify to get anywhere).
	 */
	void handleError(RpcContext rpcContext);
}
