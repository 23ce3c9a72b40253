/*
 * Runs a task with the current thread renamed to the task name, then restores the name the thread
 * had before.
 */
package bamboo.exec;

class NamedTask implements Runnable {

    final TaskNamer namer;
    private final String taskName;
    private final Runnable task;

    NamedTask(TaskNamer namer, String taskName, Runnable task) {
        this.namer = namer;
        this.taskName = taskName;
        this.task = task;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();

        String oldName = thread.getName();
        thread.setName(taskName);
        try {
            task.run();
        }
        finally {
            // This runs in finally, so the old name is restored even when the task throws and a
            // reused thread does not keep the task's name.
            thread.setName(oldName);
        }
    }
}
