package bamboo.exec;

/**
 * Execution wrapper. A filter wraps around a <code>Runnable</code>, returning a new
 * <code>Runnable</code> that has custom hooks that run around it. It may also not run
 * the argument <code>Runnable</code> under some conditions, e.g. if some error occurs.
 */
public interface ExecutionFilter {
    /**
     * Actually invoke the execution filter, wrapping a new <code>Runnable</code>.
     *
     * @param task task to apply the filter on
     * @return a new <code>Runnable</code> that incorporates the filter
     */
    Runnable apply(Runnable task);
}
