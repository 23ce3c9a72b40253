/*
 * Reads the time from the system and runs scheduled tasks on one daemon Timer, which does not keep
 * the JVM alive. Every task is wrapped so a RuntimeException is logged instead of reaching the
 * timer, and every returned handle cancels its TimerTask.
 */
package bamboo.time;

import bamboo.core.util.Closeable;

import com.google.inject.Singleton;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The real time; tasks run on a background timer thread. A task that throws is logged, and the
 * timer goes on.
 */
@Singleton
public class SystemClock implements Clock {

    private static final Logger log = LoggerFactory.getLogger(SystemClock.class);

    private final Timer timer = new Timer("SystemClock", true);

    @Override public Timestamp getTime() {
        return new Timestamp(Calendar.getInstance());
    }

    @Override public long getTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override public Closeable schedule(Runnable task, Timestamp time) {
        // A time in the past gives a negative delay, which the next overload clamps to 0 so the
        // task runs at once.
        return schedule(task, time.toDate().getTime() - getTimeMillis());
    }

    @Override public Closeable schedule(Runnable task, long delayMillis) {
        TimerTask timerTask = timerTask(task);
        timer.schedule(timerTask, Math.max(0, delayMillis));
        return handle(timerTask);
    }

    /** A null first time starts now. */
    @Override public Closeable schedule(Runnable task, Timestamp first, long periodMillis) {
        TimerTask timerTask = timerTask(task);
        long delay = first == null ? 0 : first.toDate().getTime() - getTimeMillis();
        // Fixed-rate scheduling keeps runs aligned to the start plus whole periods, running late
        // ones in quick succession; Timer rejects a period of zero or less with
        // IllegalArgumentException.
        timer.scheduleAtFixedRate(timerTask, Math.max(0, delay), periodMillis);
        return handle(timerTask);
    }

    @Override public void setTime(Timestamp time) {
        throw new UnsupportedOperationException("the system clock cannot be set");
    }

    private static TimerTask timerTask(final Runnable task) {
        return new TimerTask() {
            @Override public void run() {
                try {
                    task.run();
                } catch (RuntimeException exc) {
                    log.error("scheduled task failed", exc);
                }
            }
        };
    }

    private static Closeable handle(final TimerTask timerTask) {
        return new Closeable() {
            @Override public void close() {
                // Cancelling stops later runs; a run already in progress finishes.
                timerTask.cancel();
            }
        };
    }
}
