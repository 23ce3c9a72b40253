/*
 * A filter that wraps each task in a NamedTask, so the running thread carries the given name.
 */
package bamboo.exec;

class TaskNamer implements ExecutionFilter {

    private final String taskName;

    TaskNamer(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public Runnable apply(final Runnable task) {
        return new NamedTask(this, taskName, task);
    }
}
