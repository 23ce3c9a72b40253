/*
 * Builds retry wrappers around tasks and calls. on picks the exception type to retry, an
 * IntermediateResult picks a policy and execution filters, and the resulting Result runs a Task in
 * a loop. After each failure of that type, the Result asks its RetryPolicy whether to wait and how
 * long, or whether to give up. ConfigurablePolicy counts failures against the injected Clock: it
 * retries at once for the first few, then pauses a fixed time, gives up past a limit, and starts
 * counting again after a quiet period. Each Result owns one policy instance, so its failure count
 * carries over between every execution made through that Result.
 */
package bamboo.exec;

import bamboo.core.util.Ref;
import bamboo.core.util.Variable;
import bamboo.time.Clock;

import com.google.common.base.Throwables;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Retry {

    private static final Logger log = LoggerFactory.getLogger(Retry.class);

    @Inject
    private Clock clock;

    /**
     * Package-private, so only code in this package can create one directly; clock is filled by
     * field injection, which a plain new would leave null.
     */
    Retry() {
    }

    /**
     * Starts a builder with no filters; only exceptions that are instances of exceptionClass are
     * retried, and any other exception leaves execute at once.
     */
    public <E extends Exception> IntermediateResult<E> on(Class<E> exceptionClass) {
        return new IntermediateResultImp<E>(exceptionClass);
    }

    /**
     * With the defaults, the first three failures are retried at once, failures four to ten each
     * wait 60 s, the eleventh gives up, and a quiet gap longer than 60 s (plus any pause just
     * handed out) starts the count again.
     */
    private class ConfigurablePolicy<E extends Exception> implements RetryPolicy<E> {

        /**
         * Failures since the last reset; it decides which branch of retryAfterMillis applies.
         */
        private int failures;

        private long lastFailureTime;

        /**
         * Pause most recently returned, added to the reset window so the time spent waiting is not
         * mistaken for a quiet period.
         */
        private long lastPauseTime;

        private int pauseAfterFailures = 3;

        private int giveUpAfterFailures = 10;

        private long pauseTimeMillis = 60000L;

        private long resetAfterMillis = 60000L;

        public int getGiveUpAfterFailures() {
            return giveUpAfterFailures;
        }

        public void setGiveUpAfterFailures(int giveUpAfterFailures) {
            this.giveUpAfterFailures = giveUpAfterFailures;
        }

        public long getPauseTimeMillis() {
            return pauseTimeMillis;
        }

        public void setPauseTimeMillis(long pauseTimeMillis) {
            this.pauseTimeMillis = pauseTimeMillis;
        }

        public long getResetAfterMillis() {
            return resetAfterMillis;
        }

        public void setResetAfterMillis(long resetAfterMillis) {
            this.resetAfterMillis = resetAfterMillis;
        }

        public int getPauseAfterFailures() {
            return pauseAfterFailures;
        }

        public void setPauseAfterFailures(int pauseAfterFailures) {
            this.pauseAfterFailures = pauseAfterFailures;
        }

        @Override
        public Long retryAfterMillis(E reasonOfFailure) {
            final long now = clock.getTimeMillis();
            // Example with defaults: the fourth failure at time t returns 60000 and sets
            // lastPauseTime to 60000; a fifth failure at t+62000 has a gap of 62000, which is not
            // above 120000, so the count goes on to 5 instead of resetting.
            if (now - lastFailureTime > resetAfterMillis + lastPauseTime) {
                reset();
            }
            lastFailureTime = now;
            failures++;
            final Long result;
            // The give-up test comes before the pause test, so if giveUpAfterFailures is at or
            // below pauseAfterFailures no pause is ever returned.
            if (failures > giveUpAfterFailures) {
                result = null;
            } else if (failures <= pauseAfterFailures) {
                result = 0L;
            } else {
                // Remembered so the next call's reset test allows for this wait.
                this.lastPauseTime = pauseTimeMillis;
                result = pauseTimeMillis;
            }
            return result;
        }

        /**
         * lastFailureTime is left alone here because the caller overwrites it right after.
         */
        private void reset() {
            failures = 0;
            lastPauseTime = 0L;
        }

    }

    /**
     * Each setter changes the policy shared by this Result and returns the same builder, so later
     * failures see the new values.
     */
    public static interface ConfigurableResult<E extends Exception> extends Result<E> {

        ConfigurableResult<E> pauseAfterFailures(int failures);

        ConfigurableResult<E> pauseMillis(long millis);

        ConfigurableResult<E> resetAfterMillis(long millis);

    }

    private class ConfigurableResultImp<E extends Exception> extends ResultImp<E, ConfigurablePolicy<E>>
            implements ConfigurableResult<E> {

        /**
         * allowedFailures becomes the give-up limit; the pause and reset settings keep their
         * defaults until set.
         */
        ConfigurableResultImp(Class<E> exceptionClass, int allowedFailures, ExecutionFilter executionFilter) {
            super(exceptionClass, new ConfigurablePolicy<E>(), executionFilter);

            getPolicy().setGiveUpAfterFailures(allowedFailures);
        }

        @Override
        public ConfigurableResultImp<E> pauseAfterFailures(int failures) {
            getPolicy().setPauseAfterFailures(failures);
            return this;
        }

        @Override
        public ConfigurableResultImp<E> pauseMillis(long millis) {
            getPolicy().setPauseTimeMillis(millis);
            return this;
        }

        @Override
        public ConfigurableResultImp<E> resetAfterMillis(long millis) {
            getPolicy().setResetAfterMillis(millis);
            return this;
        }

    }

    /**
     * filter changes this builder in place; each of the other methods builds a new Result that
     * carries the filters gathered so far.
     */
    public static interface IntermediateResult<E extends Exception> {

        ConfigurableResult<E> allowFailures(int failures);

        Result<E> alwaysGiveUp();

        IntermediateResult<E> filter(ExecutionFilter executionFilter);

        ConfigurableResult<E> neverGiveUp();

        Result<E> use(RetryPolicy<E> policy);

    }

    private class IntermediateResultImp<E extends Exception> implements IntermediateResult<E> {

        private ExecutionFilter executionFilter;

        private final Class<E> exceptionClass;

        IntermediateResultImp(Class<E> exceptionClass) {
            this.exceptionClass = exceptionClass;
        }

        @Override
        public Result<E> use(RetryPolicy<E> policy) {
            return new ResultImp<E, RetryPolicy<E>>(exceptionClass, policy, executionFilter);
        }

        @Override
        public Result<E> alwaysGiveUp() {
            // Returns null on the first failure, so execute logs and rethrows after a single
            // attempt.
            return use(new RetryPolicy<E>() {

                @Override
                public Long retryAfterMillis(E reasonOfFailure) {
                    return null;
                }

            });
        }

        @Override
        public ConfigurableResult<E> neverGiveUp() {
            // With Integer.MAX_VALUE as the limit, the give-up test in ConfigurablePolicy does not
            // trip in practice.
            return allowFailures(Integer.MAX_VALUE);
        }

        @Override
        public ConfigurableResult<E> allowFailures(int failures) {
            return new ConfigurableResultImp<E>(exceptionClass, failures, executionFilter);
        }

        @Override
        public IntermediateResult<E> filter(ExecutionFilter executionFilter) {
            // Combines the new filter with those gathered so far and returns this builder for
            // chaining.
            this.executionFilter = ExecutionFilters.concat(this.executionFilter, executionFilter);
            return this;
        }

    }

    public static interface Result<E extends Exception> extends RetryPolicy<E> {

        <R> Call<R, E> apply(Call<R, E> call);

        Task<E> apply(Task<E> task);

        <R> R call(Call<R, E> call) throws E;

        void execute(Task<E> task) throws E;

        Result<E> filter(ExecutionFilter executionFilter);

    }

    /**
     * Also a RetryPolicy itself, delegating to its policy, so one Result can be passed to another
     * builder's use.
     */
    private class ResultImp<E extends Exception, P extends RetryPolicy<E>> implements Result<E> {

        private ExecutionFilter executionFilter;

        private final Class<E> exceptionClass;

        private final P policy;

        ResultImp(Class<E> exceptionClass, P policy, ExecutionFilter executionFilter) {
            this.exceptionClass = exceptionClass;
            this.policy = policy;
            this.executionFilter = executionFilter;
        }

        /**
         * Lets ConfigurableResultImp reach the policy through its own type to change settings.
         */
        public P getPolicy() {
            return policy;
        }

        @Override
        public Result<E> filter(ExecutionFilter executionFilter) {
            this.executionFilter = ExecutionFilters.concat(this.executionFilter, executionFilter);
            return this;
        }

        @Override
        public Long retryAfterMillis(E reasonOfFailure) {
            return policy.retryAfterMillis(reasonOfFailure);
        }

        @Override
        public Task<E> apply(final Task<E> task) {
            // Wraps lazily: nothing runs until run is called, and each run is a full retry loop.
            return new Task<E>() {

                @Override
                public void run() throws E {
                    execute(task);
                }

            };
        }

        @Override
        public <R> Call<R, E> apply(final Call<R, E> call) {
            return new Call<R, E>() {

                @Override
                public R call() throws E {
                    return ResultImp.this.call(call);
                }

            };
        }

        @Override
        public <R> R call(final Call<R, E> call) throws E {
            // Carries the value out of the anonymous task; a failed attempt throws before
            // setValue, so the returned value comes from the successful attempt.
            final Ref<R> result = new Variable<R>();
            execute(new Task<E>() {
                
                @Override
                public void run() throws E {
                    result.setValue(call.call());
                }
            });
            return result.getValue();
        }

        @Override
        public void execute(final Task<E> task) throws E {
            try {
                // Leaves only by returning after a successful attempt or by a thrown exception.
                for (;;) {
                    try {
                        // The filter wraps each attempt anew, so a filter such as a timeout
                        // applies to every single attempt.
                        ExecutionFilters.apply(executionFilter, task).run();
                        return;
                    } catch (Exception e) {
                        // Only matching exceptions reach the policy; anything else goes to
                        // Throwables.propagate, which rethrows a RuntimeException as it is and
                        // wraps a checked one in a RuntimeException, with no retry.
                        if (exceptionClass.isInstance(e)) {
                            final E exc = exceptionClass.cast(e);
                            final Long retryAfterMillis = policy.retryAfterMillis(exc);
                            if (retryAfterMillis == null) {
                                log.warn("failed, giving up", exc);
                                throw exc;
                            }
                            log.warn("failed, retrying in " + retryAfterMillis + " ms", exc);
                            // Zero means retry at once with no waiting.
                            if (retryAfterMillis > 0) {
                                // A fresh private monitor that nothing else can notify, so the
                                // wait acts as an interruptible sleep; an interrupt ends it with
                                // InterruptedException, handled in the outer catch.
                                final Object monitor = new Object();
                                synchronized (monitor) {
                                    monitor.wait(retryAfterMillis);
                                }
                            }
                        } else {
                            Throwables.propagate(e);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait sets the interrupt flag again and fails execute, as
                // no attempt succeeded.
                Thread.currentThread().interrupt();
                Throwables.propagate(e);
            }
        }
    }
}
