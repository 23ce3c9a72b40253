package bamboo.exec;

import bamboo.core.util.InternalException;
import bamboo.core.util.Variable;

import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * Utilities that allow you to chain together multiple simple hooks that run before and/or after
 * a runnable task. This class also converts between <code>ExecutionFilter</code>s and
 * <code>Executor</code>s and applies filters to <code>Call</code>s and <code>Task</code>s.
 */
public class ExecutionFilters {

    /**
     * Runs the task at once on the caller's thread.
     */
    private static final Executor ID = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private static final ExecutionFilter NOOP = new ExecutionFilter() {
        @Override
        public Runnable apply(Runnable task) {
            return task;
        }
    };

    /**
     * Obtain an identity execution filter.
     *
     * @return identity element
     */
    public static ExecutionFilter noop() {
        return NOOP;
    }

    /**
     * Convert an {@code Executor} to an {@code ExecutionFilter} with the same semantics.
     *
     * @param executor executor to be converted
     * @return an equivalent {@code ExecutionFilter}
     */
    public static ExecutionFilter toFilter(Executor executor) {
        // A null executor gives noop(), so tasks run inline.
        return executor == null ? noop() : new ExecutorFilter(executor);
    }

    /**
     * Execution filter composition; apply {@code inner} and then {@code outer}.
     *
     * @param inner execute first
     * @param outer execute second
     * @return an {@code ExecutionFilter} applying first {@code inner}, then {@code outer}
     */
    public static ExecutionFilter concat(ExecutionFilter inner, final ExecutionFilter outer) {
        // A null or NOOP filter acts as identity. Inner wraps the command first and outer wraps
        // that, so at run time outer's hooks enclose inner's.
        if (inner == null && outer == null) {
            inner = noop();
        } else if (inner == null || inner == NOOP) {
            inner = outer;
        } else if (outer != null && outer != NOOP) {
            final ExecutionFilter first = inner;
            inner = new ExecutionFilter() {
                @Override
                public Runnable apply(Runnable command) {
                    return outer.apply(first.apply(command));
                }
            };
        }
        return inner;
    }

    /**
     * Execution filter composition; apply a list of execution filters
     * in the given order (the first filter runs first and the last
     * filter runs last).
     * @param filters
     * @return
     */
    public static ExecutionFilter concat(final List<ExecutionFilter> filters) {
        if (filters.size() == 0)
            return NOOP;

        return new ExecutionFilter() {
            @Override
            public Runnable apply(Runnable command) {
                for (ExecutionFilter filter : filters) {
                    // Each filter wraps the result of the previous one, so the last filter in the
                    // list is outermost at run time. An empty list returns NOOP.
                    if (filter != NOOP)
                        command = filter.apply(command);
                }
                return command;
            }
        };
    }

    /**
     * Convert an execution filter to an equivalent {@code Executor}.
     *
     * @param filter {@code ExecutionFilter} to be converted
     * @return equivalent {@code Executor}
     */
    public static Executor executor(ExecutionFilter filter) {
        // The filtered task runs synchronously on the calling thread.
        return filter == null || filter == NOOP ? ID : new Executor() {
            @Override
            public void execute(Runnable command) {
                filter.apply(command).run();
            }
        };
    }

    /**
     * Create an <code>Executor</code> that applies the given filter to each task
     * before handing it to the given <code>Executor</code>.
     *
     * @param executor executor to use when running the {@code ExecutionFilter}
     * @param filter filter to run
     * @return new {@code Executor}
     */
    public static Executor filter(Executor executor, final ExecutionFilter filter) {
        // With no filter, the executor is returned unchanged. When it is null too, ID is returned.
        if (filter == null || filter == NOOP)
            return executor == null ? ID : executor;

        Executor result;
        if (executor == null) {
            result = executor(filter);
        }
        else {
            final Executor target = executor;
            result = new Executor() {
                @Override
                public void execute(Runnable command) {
                    // The filter is applied on the submitting thread. Only the wrapped runnable
                    // reaches the target executor.
                    target.execute(filter.apply(command));
                }
            };
        }
        return result;
    }

    /**
     * Wrap a {@code Call} that returns a value {@code R} and can fail
     * with some exception {@code E} so that it runs inside the given filter.
     * If the filter does not run the call, the resulting call fails
     * with an {@code InternalException}.
     *
     * @param filter execution filter to run around {@code call}
     * @param call operation to wrap
     * @return filtered call
     */
    public static <R, E extends Throwable> Call<R, E>
            apply(final ExecutionFilter filter, final Call<R, E> call) {

        return new Call<R, E>() {
            public R call() throws E {
                // Each invocation has its own result and flag.
                final Variable<R> result = new Variable<R>();
                final Variable<Boolean> completed = new Variable<Boolean>(false);
                // completed is set only after call.call() returns. An exception, or a filter that
                // never runs the task, leaves it false.
                Task<E> wrappedCall = new Task<E>() {
                    public void run() throws E {
                        result.setValue(call.call());
                        completed.setValue(true);
                    }
                };
                apply(filter, wrappedCall).run();
                // The filter skipped the task without throwing.
                if (!completed.getValue()) {
                    //if no exception was thrown, this should have been set
                    throw new InternalException("result not available");
                }
                return result.getValue();
            }
        };
    }

    /**
     * Execute, logging each executed task.
     *
     * @param taskName name of the task wrapped in the execution filter
     * @param logger logger used to generate logging messages
     * @return new {@code Executor}
     */
    public static Executor log(final String taskName, final Logger logger) {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                String name = taskName == null ? "" : taskName;

                logger.debug("starting {}", name);
                try {
                    command.run();
                }
                catch (RuntimeException exc) {
                    // Only RuntimeExceptions are caught and logged, and "completed" is still
                    // logged after a failure. An Error skips the completed message.
                    logger.error("failed " + name, exc);
                }
                logger.debug("completed {}", name);
            }
        };
    }

    /**
     * Carries any Throwable, checked ones included, out through Runnable.run, which cannot declare
     * them.
     */
    private static class NestedRuntimeException extends RuntimeException {
        NestedRuntimeException(Throwable throwable) {
            super("nested runtime exception", throwable);
        }
    }

    /**
     * Wrap a {@code Task} that throws an exception in an {@code ExecutionFilter}
     * so that it can be easily wrapped in logic that runs before or after it.
     *
     * @param filter filter to apply
     * @param task task to transform
     * @return an all-purpose task
     */
    public static <E extends Throwable> Task<E> apply(ExecutionFilter filter, final Task<E> task) {
        if (filter == null || filter == NOOP)
            return task;

        Runnable wrappedTask = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                }
                catch (Throwable exc) {
                    // RuntimeExceptions and Errors are wrapped too, so the filter sees one uniform
                    // type. They are unwrapped again below.
                    throw new NestedRuntimeException(exc);
                }
            }
        };
        // The filter is applied once here, and the same filtered runnable is reused on every run.
        final Runnable filteredWrappedTask = filter.apply(wrappedTask);

        return new Task<E>() {
            public void run() throws E {
                try {
                    filteredWrappedTask.run();
                }
                catch (NestedRuntimeException exc) {
                    Throwable t = exc.getCause();
                    if (t instanceof RuntimeException)
                        throw (RuntimeException)t;

                    if (t instanceof Error)
                        throw (Error)t;

                    // An unchecked cast. The remaining causes are what task.run() declared as E.
                    throw (E)t;
                }
            }
        };
    }

    /**
     * Return an {@code ExecutionFilter} that will name the thread that runs
     * the filtered {@code Runnable}.
     *
     * @param taskName name of the task to wrap in the filter
     * @return new {@code ExecutionFilter}
     */
    public static ExecutionFilter getTaskNamer(String taskName) {
        // A null name gives noop(), so the thread name stays untouched.
        return taskName == null ? noop() : new TaskNamer(taskName);
    }
}
