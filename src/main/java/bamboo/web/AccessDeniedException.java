package bamboo.web;

/**
 * <p>Exception to be thrown if the HTTP client is not allowed to perform
 * the requested action with the specified resource (HTTP code 403).
 */
public class AccessDeniedException extends GenericHttpException {

    /**
     * Creates an exception with a default message.
     */
    public AccessDeniedException() {
        // Default message for callers that have nothing more specific to say.
        this("access denied");
    }

    /**
     * Creates an exception with the specified explanation message.
     *
     * @param msg the message explaining the exception
     */
    public AccessDeniedException(String msg) {
        // 403 Forbidden.
        super(403, msg);
    }

}
