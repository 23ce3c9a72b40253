package bamboo.core.util;

/**
 * Exception that represents only internal errors.
 */
public class InternalException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public InternalException(String message) {
        super(message);
    }

    public InternalException(String message, Throwable exc) {
        super(message, exc);
    }
}
