/*
 * Exercises the active-object lifecycle, the activator that runs tasks on their own threads, the
 * resource monitor, the stats engine and the dummy transaction controller, through an injector
 * built from the command-line and English modules. Bounded waits and short polling loops make a
 * failure show up as an assertion rather than a hung build.
 */
package bamboo.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bamboo.core.BambooModules;
import bamboo.core.event.Listener;
import bamboo.exec.Task;
import bamboo.net.ResourceMonitor;
import bamboo.stats.Counter;
import bamboo.stats.Stats;
import bamboo.stats.StatsEngine;
import bamboo.stats.Value;
import bamboo.txn.DummyTransactionController;
import bamboo.txn.TransactionEvent;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ActiveTest {

    private final Injector injector = Guice.createInjector(BambooModules.COMMAND_LINE, BambooModules.ENGLISH);

    @Test
    public void lifecycleAndActivator() throws Exception {
        final List<String> hooks = Collections.synchronizedList(new ArrayList<String>());
        ActiveObject object = new ActiveObject() {
            protected void onStart() { hooks.add("start"); }
            protected void onStop() { hooks.add("stop"); }
            protected void onClose() { hooks.add("close"); }
        };
        object.start();
        // A second start on a started object is expected to be ignored, as the hook list must show
        // only one start.
        object.start();
        object.close();
        // close on a started object is expected to stop it first, so onStop runs before onClose.
        assertEquals("[start, stop, close]", hooks.toString());
        assertEquals(Active.State.CLOSED, object.getState());
        // Once closed, the object must refuse start with AlreadyClosedException.
        try {
            object.start();
            fail();
        } catch (Active.AlreadyClosedException expected) {
        }

        // a controlled task runs on its own thread while started and is interrupted by stop
        final Object running = new Object();
        // A one-element array lets the anonymous task report the interrupt, since a captured local
        // must be final.
        final boolean[] interrupted = {false};
        Active task = injector.getInstance(Activator.class).control("sleeper", new Task<InterruptedException>() {
            public void run() throws InterruptedException {
                synchronized (running) {
                    running.notifyAll();
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException exc) {
                    interrupted[0] = true;
                }
            }
        });
        // The lock is held from before start until wait releases it, so the task's notifyAll
        // cannot come before this thread waits; wait(5000) bounds the wait if it never comes.
        synchronized (running) {
            task.start();
            running.wait(5000);
        }
        ActiveObject follower = new ActiveObject();
        task.propagateState(follower);
        task.stop();
        task.waitForState(EnumSet.of(Active.State.STOPPED));
        assertEquals(Active.State.STOPPED, follower.getState());
        // The flag is set on the task's thread after stop, so this polls up to 50 times 20 ms for
        // it.
        for (int i = 0; i < 50 && !interrupted[0]; i++)
            Thread.sleep(20);
        assertTrue(interrupted[0]);
    }

    @Test
    public void everyWaiterWakesAndAnInterruptedActivatorStopsItsObject() throws Exception {
        final ActiveObject object = new ActiveObject();
        object.start();
        List<Thread> waiters = new ArrayList<Thread>();
        for (int i = 0; i < 2; i++) {
            Thread waiter = new Thread(new Runnable() {
                public void run() {
                    try {
                        object.waitForState(EnumSet.of(Active.State.STOPPED));
                    } catch (InterruptedException exc) {
                    }
                }
            });
            waiter.setDaemon(true);
            waiter.start();
            waiters.add(waiter);
        }
        // Each waiter gets up to 100 times 20 ms to block, so stop comes after both are waiting
        // and the test checks that one state change wakes every waiter.
        for (Thread waiter : waiters)
            for (int i = 0; i < 100 && waiter.getState() != Thread.State.WAITING; i++)
                Thread.sleep(20);
        object.stop();
        for (Thread waiter : waiters) {
            waiter.join(2000);
            assertFalse(waiter.isAlive());
        }

        ActiveObject endless = new ActiveObject();
        // With the current thread already interrupted, execute is expected to return, leave the
        // object STOPPED and keep the interrupt flag; Thread.interrupted checks and clears it so
        // later tests run uninterrupted.
        Thread.currentThread().interrupt();
        injector.getInstance(Activator.class).execute(endless, 0, null);
        assertTrue(Thread.interrupted());
        assertEquals(Active.State.STOPPED, endless.getState());
    }

    @Test
    public void resourceMonitorTracksOpenObjects() throws Exception {
        ResourceMonitor monitor = injector.getInstance(ResourceMonitor.class);
        ActiveObject object = new ActiveObject();
        object.start();
        // The map's entries are expected as fields of the object's entry under the key
        // ActiveObject, next to its state and a lifetime of zero.
        monitor.register(object, Collections.singletonMap("name", "first"));
        JSONObject shown = monitor.showResources();
        JSONObject entry = shown.getJSONArray("ActiveObject").getJSONObject(0);
        assertEquals("first", entry.getString("name"));
        assertEquals("STARTED", entry.getString("state"));
        assertEquals("0:00:00", entry.getString("lifeTime"));
        object.close();
        // Closing the object is expected to remove it from the monitor, leaving no ActiveObject
        // key.
        assertFalse(monitor.showResources().has("ActiveObject"));
    }

    @Test
    public void statsAndTransactions() throws Exception {
        Stats stats = StatsEngine.getInstance().getStats("test");
        stats.get("hits", Counter.CLASS).increment();
        stats.get("hits", Counter.CLASS).increment();
        stats.get("size", Value.CLASS).sample(2);
        stats.get("size", Value.CLASS).sample(4);
        // Collected keys join the stats name and metric name with dots; a Value reports avg and
        // max, so samples 2 and 4 give 3 and 4.
        Map<String, Number> collected = StatsEngine.getInstance().collect();
        assertEquals(2, collected.get("test.hits").intValue());
        assertEquals(3.0, collected.get("test.size.avg").doubleValue(), 0.001);
        assertEquals(4.0, collected.get("test.size.max").doubleValue(), 0.001);
        // two threads count at once and lose nothing
        final Counter shared = new Counter();
        // The barrier releases both threads together so their increments overlap; all 2 times
        // 1,000,000 must be counted.
        final java.util.concurrent.CyclicBarrier together = new java.util.concurrent.CyclicBarrier(2);
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(new Runnable() {
                public void run() {
                    try {
                        together.await();
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }
                    for (int n = 0; n < 1000000; n++)
                        shared.increment();
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads)
            thread.join();
        Map<String, Number> counted = new java.util.HashMap<String, Number>();
        shared.collect("hits", counted);
        assertEquals(2000000, counted.get("hits").intValue());
        try {
            // The name hits already holds a Counter, so asking for it as a Value is expected to
            // fail with ClassCastException.
            stats.get("hits", Value.CLASS);
            fail();
        } catch (ClassCastException expected) {
        }

        DummyTransactionController transactions = injector.getInstance(DummyTransactionController.class);
        final List<Integer> committed = new ArrayList<Integer>();
        transactions.getTransactionListenerSupport().addListener(new Listener<TransactionEvent>() {
            public void notify(TransactionEvent event) {
                committed.add(event.getTransactionId());
            }
        });
        transactions.beginTransaction();
        int id = transactions.getTransactionId();
        transactions.setRollbackOnly();
        assertTrue(transactions.isRollbackOnly());
        // A rolled-back transaction is expected not to notify listeners, so only the committed one
        // is recorded.
        transactions.rollbackTransaction();
        assertFalse(transactions.isInsideTransaction());
        transactions.beginTransaction();
        assertFalse(transactions.isRollbackOnly());
        transactions.commitTransaction();
        // The second transaction is expected to get the id right after the first.
        assertEquals(Collections.singletonList(id + 1), committed);
    }
}
