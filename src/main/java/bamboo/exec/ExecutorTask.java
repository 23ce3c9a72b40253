/*
 * A Runnable that does not run its task directly but submits it to the executor, so the task may
 * finish later or on another thread.
 */
package bamboo.exec;

import java.util.concurrent.Executor;

class ExecutorTask implements Runnable {

    final ExecutorFilter filter;
    private final Executor executor;
    private final Runnable task;

    ExecutorTask(ExecutorFilter filter, Executor executor, Runnable task) {
        this.filter = filter;
        this.executor = executor;
        this.task = task;
    }

    @Override
    public void run() {
        executor.execute(task);
    }
}
