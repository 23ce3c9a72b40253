package bamboo.exec;

import bamboo.active.Active;

import java.util.concurrent.Executor;

/**
 * Implementors can run a list of opaque tasks in a single thread.
 */
public interface BatchUpdater extends  Active, Executor {

    /**
     * Run the given task on the thread managed by this updater.
     * @param command
     */
    @Override
    void execute(Runnable command);
}
