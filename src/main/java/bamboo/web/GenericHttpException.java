package bamboo.web;

/**
 * A superclass for typed HTTP exceptions.
 */
public class GenericHttpException extends RuntimeException {

    /**
     * The HTTP status code of the exception.
     */
    private final int statusCode;

    /**
     * Constructs an exception with the given status code
     * and exception message.
     *
     * @param statusCode the HTTP status code for the exception
     * @param msg the message that describes the exception  
     */
    public GenericHttpException(int statusCode, String msg) {
        super(msg);
        this.statusCode = statusCode;
    }

    /**
     * Constructs an HTTP exception with the given status code
     * and based on the given wrapped exception.
     *
     * @param statusCode the HTTP status code for the exception
     * @param exc the wrapped exception that describes the HTTP exception
     */
    public GenericHttpException(int statusCode, Exception exc) {
        // exc must not be null, since its message is read. The cause is kept so the original stack
        // trace survives.
        super(exc.getMessage(), exc);
        this.statusCode = statusCode;
    }

    /**
     * Returns the HTTP status code of the exception.
     *
     * @return the HTTP status code
     */
    public int getStatusCode() {
        // Read when the exception is turned into an HTTP response.
        return statusCode;
    }

}
