/*
 * Turns tasks that may throw InterruptedException into active objects: starting one hands it to
 * the injected Tasks service for asynchronous execution, and stopping it interrupts the thread
 * running the task. A list of tasks is bound to one shared ActiveObject, with each task wrapped in
 * its own TaskObject and handed to that object's propagateState. The execute overloads start such
 * an object and tick a daemon timer once a second. They stop the object after the given number of
 * ticks and block the caller until it reaches STOPPED or CLOSED.
 */
package bamboo.active.imp;

import bamboo.active.Activator;
import bamboo.active.Active;
import bamboo.active.ActiveObject;
import bamboo.core.util.Closeable;
import bamboo.exec.Task;
import bamboo.exec.Tasks;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ActivatorImp implements Closeable, Activator {
    private static final Logger log = LoggerFactory.getLogger(ActivatorImp.class);

    /**
     * Injected by Guice and used by TaskObject.onStart, so a TaskObject cannot be started before
     * injection has filled this field.
     */
    @Inject
    private Tasks tasks;

    @Override
    public ActiveObject control(String name, Task<InterruptedException> task) {
        // The returned object does nothing until it is started; its thread and log messages carry
        // the given name.
        return new TaskObject(name, task);
    }

    @Override
    public ActiveObject control(List<? extends Task<InterruptedException>> tasks) {
        // An empty list yields an ActiveObject with no tasks bound to it.
        ActiveObject result = new ActiveObject();
        for (Task<InterruptedException> task : tasks)
            bind(result, task);
        return result;
    }

    @Override
    public void bind(Active object, Task<InterruptedException> task) {
        // The wrapper is named after the object's toString plus " task"; for example, an object
        // printing as "rec" gives "rec task".
        TaskObject taskObject = new TaskObject(object + " task", task);
        object.propagateState(taskObject);        
    }

    @Override
    public void execute(Task<InterruptedException> task, int seconds, Runnable everySecond) {
        // The task's own toString becomes the name of the wrapping TaskObject.
        execute(control(task.toString(), task), seconds, everySecond);
    }

    @Override
    public void execute(List<? extends Task<InterruptedException>> tasks, int seconds, Runnable everySecond) {
        execute(control(tasks), seconds, everySecond);
    }

    @Override
    public void execute(Active task, int seconds, Runnable everySecond) {
        // Passing true makes the timer thread a daemon, so a timer left running does not keep the
        // JVM alive.
        Timer timer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            private int elapsed;
            public void run() {
                if (everySecond != null)
                    everySecond.run();
                // The first tick runs at once (delay 0), so with seconds = 3, ticks fire at 0 s, 1
                // s and 2 s, and the third tick stops the task. With seconds of 0 or below,
                // elapsed is at least 1 when compared and never equals it, so only an outside stop
                // or close ends the wait. everySecond also runs on the stopping tick.
                elapsed++;
                if (elapsed == seconds)
                    task.stop();
            }
        };
        // The object is started before the timer is scheduled, so the first tick acts on a started
        // object.
        task.start();
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
        // An interrupt ends the wait, stops the task and is passed on. The timer is cancelled either
        // way.
        try { task.waitForState(EnumSet.of(Active.State.STOPPED, Active.State.CLOSED)); } catch (InterruptedException exc) { task.stop(); Thread.currentThread().interrupt(); }
        timer.cancel();
    }

    /**
     * There is nothing to release; TaskObjects that are still running are left as they are.
     */
    @Override
    public void close() {
    }

    /**
     * Runs one task per start. thread holds the running thread while the task runs. transitory is
     * true from onStart until run begins, so onStop can wait for the thread to be known before
     * interrupting it.
     */
    private class TaskObject extends ActiveObject implements Runnable {
        private Thread thread;
        private boolean transitory;
        private final String name;
        private final Task<InterruptedException> task;

        public TaskObject(String name, Task<InterruptedException> task) {
            this.name = name;
            this.task = task;
        }

        /**
         * Clearing the thread wakes waitUntilCompleted, so a restart waits for the previous run to
         * end.
         */
        private synchronized void setThread(Thread thread) { 
            this.thread = thread;
            if (thread == null)
                notifyAll();
        }

        /**
         * Waiters are woken only when the value actually changes.
         */
        private synchronized void setTransitory(boolean transitory) {
            if (this.transitory != transitory) {
                this.transitory = transitory;
                notifyAll();
            }
        }

        /**
         * An interrupt ends the wait early and is only logged; the caught InterruptedException has
         * already cleared the thread's interrupt status, and it is not restored.
         */
        private synchronized void waitUntilCompleted() {
            try {
                while (thread != null)
                    wait();
            } catch (InterruptedException exc) {
                log.warn(this + " interrupted while waiting for thread completion. ", exc);
            }            
        }

        private synchronized void waitUntilNotTransitory() {
            try {
                while (transitory)
                    wait();
            } catch (InterruptedException exc) {
                log.warn(this + " interrupted while being in transitory state. ", exc);
            }                        
        }

        /**
         * Waits for any earlier run to finish, then marks the object transitory before handing it
         * to tasks. run clears transitory once it is on its thread. wait inside the helpers
         * releases this lock, so run can still take it.
         */
        @Override
        public synchronized void onStart() {
            waitUntilCompleted();
            setTransitory(true);
            tasks.name(name).log(log).async().execute(this);
        }

        @Override
        public synchronized void onStop() {
            log.debug("{} being stopped", name);
            // While transitory is set, thread is not yet assigned for this run, so interrupting
            // without this wait could miss a task that was just started.
            waitUntilNotTransitory();
            // If the task has already finished, thread is null and there is nothing to interrupt.
            if (thread != null)
                thread.interrupt();                               
        }

        public void run() {
            // The thread is set before transitory is cleared, so onStop does not see transitory
            // false while the thread is still unset for this run.
            setThread(Thread.currentThread());
            setTransitory(false);
            try {
                task.run();
            } catch (InterruptedException e) {
                log.debug("{} interrupted", name);
            } catch (RuntimeException exc) {
                log.error(this + " failed", exc);
            } finally {
                setThread(null);
                // Clears any interrupt from onStop that arrived after the task returned, so it
                // does not stay set on this thread for whatever it runs next.
                Thread.interrupted();
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
