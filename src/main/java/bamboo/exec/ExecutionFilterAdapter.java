package bamboo.exec;

/**
 * Adapter class designed to reduce the noise of creating an {@code ExecutionFilter} that is supposed to only apply hooks
 * that run before and/or after the {@code Runnable} task executes. This adapter class enables users to define such
 * filters by simply overriding the {@code before} and {@code after} methods.
 */
public class ExecutionFilterAdapter implements ExecutionFilter {
    /**
     * Apply the filter on the given {@code Runnable}.
     * @param command
     * @return
     */
    @Override
    public final Runnable apply(final Runnable command) {
        return new Runnable() {
            @Override
            public void run() {
                before();
                try {
                    command.run();
                }
                finally {
                    // after() runs even when the task throws. If before() throws, neither the task
                    // nor after() runs.
                    after();
                }
            }
        };
    }

    /**
     * Override points. The defaults do nothing.
     */
    protected void before() {}

    protected void after() {}
}
