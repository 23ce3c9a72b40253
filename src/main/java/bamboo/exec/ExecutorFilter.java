/*
 * Turns an Executor into an ExecutionFilter: each filtered task, when run, is handed to that
 * executor.
 */
package bamboo.exec;

import java.util.concurrent.Executor;

class ExecutorFilter implements ExecutionFilter {

    private final Executor executor;

    ExecutorFilter(Executor executor) {
        this.executor = executor;
    }

    @Override
    public Runnable apply(final Runnable task) {
        return new ExecutorTask(this, executor, task);
    }
}
