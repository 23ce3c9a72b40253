package bamboo.web;

/**
 * <p>Exception to be thrown if the servlet is unable to handle
 * the request (HTTP code 503).
 */
public class ServiceUnavailableException extends GenericHttpException {

    /**
     * Creates an exception with the specified explanation message.
     *
     * @param msg the message explaining the exception
     */
    public ServiceUnavailableException(String msg) {
        // 503 signals that the request cannot be handled for now.
        super(503, msg);
    }

}
