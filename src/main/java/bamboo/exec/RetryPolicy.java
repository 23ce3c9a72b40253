package bamboo.exec;

/**
 * Retry policy.
 * 
 */
public interface RetryPolicy<E extends Exception> {

    /**
     * Method is called on every failure.
     * 
     * @param exc the reason of the failure
     * @return time in millis to wait before retrying, or null to give up
     */
    Long retryAfterMillis(E exc);

}
