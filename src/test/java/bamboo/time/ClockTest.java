/*
 * Tests the Clock that Guice supplies from the command-line modules, and Timestamp arithmetic. The
 * tests schedule one-shot, repeating, cancelled and failing tasks, and wait for them with latches
 * bounded to five seconds, so a broken clock fails the test instead of hanging it. Timestamps must
 * keep their UTC offset through arithmetic and compare equal by instant.
 */
package bamboo.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bamboo.core.BambooModules;
import bamboo.core.util.Closeable;

import com.google.inject.Guice;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ClockTest {

    @Test
    public void systemClockRunsAndCancelsTasks() throws Exception {
        Clock clock = Guice.createInjector(BambooModules.COMMAND_LINE, BambooModules.ENGLISH).getInstance(Clock.class);
        final CountDownLatch once = new CountDownLatch(1);
        clock.schedule(new Runnable() { public void run() { once.countDown(); } }, 10);
        assertTrue(once.await(5, TimeUnit.SECONDS));

        final CountDownLatch repeated = new CountDownLatch(3);
        // The repeating task starts now; the latch needs three runs before the task is closed.
        Closeable periodic = clock.schedule(new Runnable() { public void run() { repeated.countDown(); } }, clock.getTime(), 10);
        assertTrue(repeated.await(5, TimeUnit.SECONDS));
        periodic.close();

        final AtomicInteger cancelled = new AtomicInteger();
        // The task is closed at once, 100 ms before it is due. After a 200 ms sleep, the counter
        // must still be 0.
        clock.schedule(new Runnable() { public void run() { cancelled.incrementAndGet(); } }, clock.getTime().addMillis(100)).close();
        Thread.sleep(200);
        assertEquals(0, cancelled.get());

        // a task that throws leaves the clock working
        clock.schedule(new Runnable() { public void run() { throw new IllegalStateException("task failed"); } }, 0);
        final CountDownLatch after = new CountDownLatch(1);
        // This task is scheduled after the throwing one and must still run, which shows the
        // failure did not stop the clock.
        clock.schedule(new Runnable() { public void run() { after.countDown(); } }, 50);
        assertTrue(after.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void timestampArithmeticKeepsTheOffset() {
        Timestamp t = new Timestamp("2008-03-29T23:30:00.250+01:00");
        assertEquals("2008-03-29T23:30:00.250+01:00", t.toIso());
        // Adding two days crosses into March 31 and keeps the +01:00 offset and the milliseconds.
        assertEquals("2008-03-31T23:30:00.250+01:00", t.addDays(2).toIso());
        // Two hours is 2 × 3,600,000 = 7,200,000 ms.
        assertEquals(2 * 3600000L, t.addHours(2).minusInMillis(t));
        // 23:30 at +01:00 is 22:30 UTC, so equality compares the instant, not the written offset.
        assertEquals(t, new Timestamp("2008-03-29T22:30:00.250Z"));
    }
}
