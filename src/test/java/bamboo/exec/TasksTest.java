/*
 * Checks the Tasks facade: asynchronous computation on another thread, timeouts that interrupt the
 * command, filters wrapping a task, delayed execution, named queues, retry policies, and the
 * ErrorTracker's limit on logged errors. The executor builders are chained from tasks.executor()
 * or tasks.queue(name). The synchronous execute and call on tasks.executor() return only after the
 * command or its retries finish, so assertions can follow them directly.
 */
package bamboo.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bamboo.core.BambooModules;
import bamboo.test.BambooTestModule;
import bamboo.time.Clock;

import com.google.common.base.Supplier;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.slf4j.Logger;

public class TasksTest {

    private final Injector injector = Guice.createInjector(BambooModules.COMMAND_LINE, BambooModules.ENGLISH);
    private final Tasks tasks = injector.getInstance(Tasks.class);

    @Test
    public void asyncTimeoutQueueAndFilters() throws Exception {
        final String caller = Thread.currentThread().getName();
        // The Supplier reports the thread it runs on; get waits up to 5 seconds, and a different
        // name shows that async used another thread.
        String worker = tasks.name("worker").async().compute(new Supplier<String>() {
            public String get() {
                return Thread.currentThread().getName();
            }
        }).get(5, TimeUnit.SECONDS);
        assertNotEquals(caller, worker);

        final boolean[] interrupted = {false};
        long start = System.currentTimeMillis();
        // The 100 ms timeout interrupts the 5-second sleep, so the flag is set and execute returns
        // long before the sleep would have ended.
        tasks.executor().timeout(100).execute(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException exc) {
                    interrupted[0] = true;
                }
            }
        });
        assertTrue(interrupted[0]);
        assertTrue(System.currentTimeMillis() - start < 4000);
        // a command that ignores the interrupt leaves the caller's thread uninterrupted
        tasks.executor().timeout(50).execute(new Runnable() {
            public void run() {
                long end = System.currentTimeMillis() + 300;
                while (System.currentTimeMillis() < end)
                    Thread.yield();
            }
        });
        // Thread.interrupted also clears the flag, leaving the test thread uninterrupted.
        assertFalse(Thread.interrupted());

        final List<String> trace = new ArrayList<String>();
        // The filter receives the task and returns a wrapper, so its code runs around the task in
        // the recorded order.
        tasks.executor().filter(new ExecutionFilter() {
            public Runnable apply(final Runnable task) {
                return new Runnable() {
                    public void run() {
                        trace.add("before");
                        task.run();
                        trace.add("after");
                    }
                };
            }
        }).execute(new Runnable() {
            public void run() {
                trace.add("task");
            }
        });
        assertEquals("[before, task, after]", trace.toString());

        final CountDownLatch later = new CountDownLatch(1);
        // The task runs about 50 ms later on another thread, so the latch waits for it instead of
        // an immediate assertion.
        tasks.after(50).execute(new Runnable() {
            public void run() {
                later.countDown();
            }
        });
        assertTrue(later.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void namedQueueRunsTasksOneAfterAnotherOnOneThread() throws Exception {
        final List<String> trace = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch firstStarted = new CountDownLatch(1);
        final CountDownLatch releaseFirst = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(2);
        // This first task blocks until released, keeping the queue busy while the second task is
        // submitted.
        tasks.queue("mail").execute(new Runnable() {
            public void run() {
                trace.add("start " + Thread.currentThread().getId());
                firstStarted.countDown();
                try {
                    releaseFirst.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException exc) {
                    Thread.currentThread().interrupt();
                }
                trace.add("end");
                done.countDown();
            }
        });
        assertTrue(firstStarted.await(5, TimeUnit.SECONDS));
        tasks.queue("mail").execute(new Runnable() {
            public void run() {
                trace.add("start " + Thread.currentThread().getId());
                done.countDown();
            }
        });
        releaseFirst.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Both tasks record the same thread id, and the second starts only after the first ends,
        // so the queue runs its tasks one at a time on a single thread.
        String thread = trace.get(0).substring("start ".length());
        assertEquals("[start " + thread + ", end, start " + thread + "]", trace.toString());
    }

    @Test
    public void retryPolicies() throws Exception {
        final int[] attempts = {0};
        // Fails on attempts 1 and 2 and succeeds on the third, so it needs two tolerated failures.
        Call<String, IOException> flaky = new Call<String, IOException>() {
            public String call() throws IOException {
                if (++attempts[0] < 3)
                    throw new IOException("attempt " + attempts[0]);
                return "done";
            }
        };
        // allowFailures(2) permits two IOExceptions, so the third attempt returns "done".
        assertEquals("done", tasks.executor().on(IOException.class).allowFailures(2).call(flaky));
        assertEquals(3, attempts[0]);

        attempts[0] = 0;
        try {
            // With one allowed failure, the second attempt's exception reaches the caller.
            tasks.executor().on(IOException.class).allowFailures(1).call(flaky);
            fail();
        } catch (IOException exc) {
            assertEquals("attempt 2", exc.getMessage());
        }
        attempts[0] = 0;
        try {
            // alwaysGiveUp rethrows the first failure without retrying.
            tasks.executor().on(IOException.class).alwaysGiveUp().call(flaky);
            fail();
        } catch (IOException exc) {
            assertEquals(1, attempts[0]);
        }
        // after the first failure it pauses before it tries again
        attempts[0] = 0;
        long start = System.currentTimeMillis();
        // Two failures occur, and at least one 200 ms pause comes before the success, so at least
        // 200 ms elapse.
        tasks.executor().on(IOException.class).neverGiveUp().pauseAfterFailures(1).pauseMillis(200).call(flaky);
        assertTrue(System.currentTimeMillis() - start >= 200);
    }

    @Test
    public void errorTrackerSuspendsAfterThreeErrorsAndRecovers() {
        final List<String> logged = new ArrayList<String>();
        // A dynamic proxy stands in for the slf4j Logger and records the first argument of each
        // error call; every other method returns null.
        Logger log = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Logger.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("error"))
                            logged.add((String) args[0]);
                        return null;
                    }
                });
        // The test module's Clock can be set by hand, so two minutes can pass without waiting.
        Clock clock = Guice.createInjector(new BambooTestModule()).getInstance(Clock.class);
        ErrorTracker tracker = new ErrorTracker(log, clock);
        // Of five errors, the first three are logged, the fourth is replaced by the suspension
        // notice and the fifth is dropped.
        for (int i = 1; i <= 5; i++)
            tracker.error("e" + i);
        assertEquals("[e1, e2, e3, more than 3 errors detected, suspending messages]", logged.toString());
        // Moving the clock forward 120 seconds ends the suspension, so e6 is logged again.
        clock.setTime(clock.getTime().addMillis(120000));
        tracker.error("e6");
        assertEquals("e6", logged.get(logged.size() - 1));
    }
}
