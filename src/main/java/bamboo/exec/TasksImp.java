/*
 * Implements Tasks by handing out builders: each executor or scheduler call returns a new object,
 * so one caller's settings never reach another's. A TaskExecutorImp keeps a list of filters in the
 * order they were added and applies them all to every command it runs. async, by, timeout and log
 * only add a filter, so the order of builder calls sets the order of wrapping. A ScheduleImp times
 * commands through the injected Clock and keeps each scheduling handle, so all of them can be
 * closed when a watched Active closes. Asynchronous work goes to one fixed pool of 250 threads
 * held by this singleton.
 */
package bamboo.exec;

import bamboo.active.Active;
import bamboo.active.StateChangeListenerAdapter;
import bamboo.core.util.Closeable;
import bamboo.time.Clock;
import bamboo.time.Timestamp;

import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class TasksImp implements Tasks {

    private class ScheduleImp implements Scheduler {

        /**
         * Zero means no repeat.
         */
        private long everyMillis;

        /**
         * Null means no start time was set.
         */
        private Timestamp timestamp;

        private Collection<Closeable> handles = new ArrayList<Closeable>();

        @Override
        public Scheduler after(long millis) {
            // A non-positive delay leaves the timestamp as it is, so after(0) on a new scheduler
            // makes the command run at once.
            if (millis > 0) {
                timestamp = clock.getTime().addMillis(millis);
            }
            return this;
        }

        @Override
        public Scheduler at(Timestamp timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public Scheduler untilClosed(Active active) {
            // The listener closes every handle held when the Active closes; commands scheduled
            // after that point are not closed by it.
            active.addPostStateChangeListener(new StateChangeListenerAdapter() {

                @Override
                public void closed(Active object) {
                    for (Closeable handle : handles) {
                        handle.close();
                    }
                }
            });
            return this;
        }

        @Override
        public Scheduler every(long millis) {
            everyMillis = millis;
            return this;
        }

        @Override
        public void execute(Runnable command) {
            // With no timing set, the command runs inline on the caller's thread; a timestamp
            // alone gives one delayed run, and every gives repeated runs.
            if (timestamp == null && everyMillis == 0) {
                command.run();
            } else if (everyMillis == 0) {
                // The handle is kept so untilClosed can cancel it later.
                handles.add(clock.schedule(command, timestamp));
            } else {
                handles.add(clock.schedule(command, timestamp, everyMillis));
            }
        }

        @Override
        public TaskExecutor async() {
            // Builds a new executor filtered first by the thread pool and then by this scheduler,
            // so each command gets both the thread hand-off and the timing.
            return executor().async().by(this);
        }

        @Override
        public TaskExecutor sync() {
            // Only this scheduler is added as a filter, so the command runs on whatever thread the
            // schedule uses.
            return executor().by(this);
        }

    }

    private class TaskExecutorImp implements TaskExecutor {

        private String taskName;

        /**
         * Kept in the order added; that order decides how the filters nest around a command.
         */
        private List<ExecutionFilter> filters = new ArrayList<ExecutionFilter>();

        @Override
        public Runnable apply(Runnable command) {
            // Combined again on every call, so a filter added later also applies to commands run
            // afterward.
            return ExecutionFilters.concat(filters).apply(command);
        }

        @Override
        public TaskExecutor by(Executor executor) {
            return filter(ExecutionFilters.toFilter(executor));
        }

        @Override
        public void execute(Runnable command) {
            // The wrapped command runs on the calling thread; any move to another thread comes
            // from the filters.
            apply(command).run();
        }

        @Override
        public TaskExecutor close(final Active active) {
            // Closing goes through the same filters, so it can be delayed, moved to the pool or
            // logged like any other command.
            execute(new Runnable() {

                @Override
                public void run() {
                    active.close();
                }
            });
            return this;
        }

        @Override
        public TaskExecutor name(String taskName) {
            this.taskName = taskName;
            return this;
        }

        @Override
        public TaskExecutor async() {
            // taskName is read when async is called, so name must come first for the pool threads
            // to get the name.
            return by(ExecutionFilters.filter(asyncExecutor, ExecutionFilters.getTaskNamer(taskName)));
        }

        @Override
        public TaskExecutor timeout(long msecs) {
            // TimeLimitter interrupts the running thread after msecs; work stops early only if it
            // reacts to interruption.
            filter(ExecutionFilters.toFilter(timeLimitter.timeout(msecs)));
            return this;
        }

        @Override
        public TaskExecutor timeZone(TimeZone timeZone) {
            return this;
        }

        @Override
        public TaskExecutor locale(Locale locale) {
            return this;
        }

        @Override
        public TaskExecutor sameLocale() {
            return locale(localeProvider.get());
        }

        @Override
        public TaskExecutor sameTimeZone() {
            return timeZone(timeZoneProvider.get());
        }

        @Override
        public TaskExecutor filter(ExecutionFilter filter) {
            // Appended with no check for duplicates, so adding the same filter twice wraps a
            // command twice.
            filters.add(filter);
            return this;
        }

        public <T extends Throwable> Task<T> apply(Task<T> task) throws T {
            // Uses this executor itself as the filter, so all its filters apply to the task.
            return ExecutionFilters.apply(this, task);
        }

        public <R, T extends Throwable> Call<R, T> apply(Call<R, T> call) throws T {
            return ExecutionFilters.apply(this, call);
        }

        @Override
        public <T extends Throwable> TaskExecutor execute(Task<? extends T> task) throws T {
            apply(task).run();
            return this;
        }

        @Override
        public <R, T extends Throwable> R call(Call<R, T> call) throws T {
            return apply(call).call();
        }

        @Override
        public TaskExecutor log(Logger logger) {
            // The name is read now, and "anonymous task" is used when no name was set before log.
            filter(ExecutionFilters.toFilter(ExecutionFilters.log(taskName == null ? "anonymous task" : taskName,
                    logger)));
            return this;
        }

        @Override
        public <E extends Exception> Retry.IntermediateResult<E> on(Class<E> exceptionClass) {
            // The retry builder is filtered by this executor, so every attempt runs through all of
            // its filters.
            return retry.on(exceptionClass).filter(this);
        }

        @Override
        public <R> Future<R> compute(final Supplier<R> supplier) {
            // The FutureTask goes through execute. With no thread hand-off among the filters it is
            // already done when returned; an exception from the supplier is kept in the future and
            // rethrown by get inside an ExecutionException.
            final FutureTask<R> task = new FutureTask<R>(new Callable<R>() {

                @Override
                public R call() throws Exception {
                    return supplier.get();
                }
            });
            execute(task);
            return task;
        }

        @Override
        public <R, T extends Throwable> Future<R> compute(final Call<R, T> call){
            final FutureTask<R> task = new FutureTask<R>(new Callable<R>() {

                @Override
                public R call() throws Exception {
                    // Exceptions pass through unchanged; any other Throwable goes to
                    // Throwables.propagate, which rethrows an Error as it is and wraps anything
                    // else in a RuntimeException.
                    try {
                        return call.call();
                    } catch (Exception exc) {
                        throw exc;
                    } catch (Throwable exc) {
                        throw Throwables.propagate(exc);
                    }
                }
            });
            execute(task);
            return task;
        }

    }

    private static final Logger log = LoggerFactory.getLogger(TasksImp.class);

    @Inject
    private Clock clock;

    /**
     * Used to look up QueuedExecution each time queue is called.
     */
    @Inject
    private Injector injector;

    /**
     * Gives the caller's locale for sameLocale.
     */
    @Inject
    private Provider<Locale> localeProvider;

    @Inject
    private Retry retry;

    @Inject
    private TimeLimitter timeLimitter;

    @Inject
    private Provider<TimeZone> timeZoneProvider;

    /**
     * Created with the singleton and shared by every async executor it hands out, capping
     * concurrent async commands at 250.
     */
    private final Executor asyncExecutor = Executors.newFixedThreadPool(250);

    @Override
    public TaskExecutor executor() {
        return new TaskExecutorImp();
    }

    @Override
    public TaskExecutor name(String taskName) {
        return executor().name(taskName);
    }

    @Override
    public Scheduler scheduler() {
        return new ScheduleImp();
    }

    @Override
    public Scheduler after(long millis) {
        return scheduler().after(millis);
    }

    @Override
    public Scheduler at(Timestamp timestamp) {
        return scheduler().at(timestamp);
    }

    @Override
    public Scheduler every(long millis) {
        return scheduler().every(millis);
    }

    @Override
    public TaskExecutor queue(String name) {
        // QueuedExecution is one per injector, so each name keeps one queue and thread.
        return executor().by(injector.getInstance(QueuedExecution.class).getExecutor(name));
    }

}
