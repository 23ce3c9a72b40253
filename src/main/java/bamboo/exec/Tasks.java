/*
 * Declares the task-running API. A Scheduler decides when a command runs: at once, after a delay,
 * at a time, repeatedly, or until an Active closes. A TaskExecutor decides how it runs by stacking
 * execution filters such as an executor, a thread pool, a timeout, logging, naming or retry. Both
 * are fluent builders whose methods return a builder for further chaining, and Guice binds the
 * interface to TasksImp when no other binding is given.
 */
package bamboo.exec;

import bamboo.active.Active;
import bamboo.time.Timestamp;

import com.google.common.base.Supplier;
import com.google.inject.ImplementedBy;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import org.slf4j.Logger;

@ImplementedBy(TasksImp.class)
public interface Tasks {

    public interface Scheduler extends Executor {

        Scheduler after(long millis);

        /**
         * async adds a hand-off to a thread pool in front of the scheduled run; sync leaves the
         * command on whatever thread the schedule runs it.
         */
        Tasks.TaskExecutor async();

        Scheduler at(Timestamp timestamp);

        Scheduler every(long millis);

        Tasks.TaskExecutor sync();

        Scheduler untilClosed(Active active);

    }

    /**
     * Also an ExecutionFilter, so a configured executor can wrap commands for other code, such as
     * a retry loop.
     */
    public interface TaskExecutor extends Executor, ExecutionFilter {

        @Override
        Runnable apply(Runnable command);

        Tasks.TaskExecutor async();

        Tasks.TaskExecutor by(Executor executor);

        <R, T extends Throwable> R call(Call<R, T> call) throws T;

        Tasks.TaskExecutor close(Active active);

        <R, T extends Throwable> Future<R> compute(Call<R, T> call);

        <R> Future<R> compute(Supplier<R> supplier);

        <T extends Throwable> Tasks.TaskExecutor execute(Task<? extends T> task) throws T;

        @Override
        void execute(Runnable command);

        Tasks.TaskExecutor filter(ExecutionFilter executionFilter);

        Tasks.TaskExecutor locale(Locale locale);

        Tasks.TaskExecutor log(Logger logger);

        Tasks.TaskExecutor name(String taskName);

        <E extends Exception> Retry.IntermediateResult<E> on(Class<E> exceptionClass);

        Tasks.TaskExecutor sameLocale();

        Tasks.TaskExecutor sameTimeZone();

        Tasks.TaskExecutor timeZone(TimeZone timeZone);

        Tasks.TaskExecutor timeout(long msecs);

    }

    Scheduler after(long millis);

    Scheduler at(Timestamp timestamp);

    Scheduler every(long millis);

    Tasks.TaskExecutor executor();

    Tasks.TaskExecutor name(String taskName);

    Tasks.TaskExecutor queue(String name);

    Scheduler scheduler();

}
