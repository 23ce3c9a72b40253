/*
 * Lets code read the time and schedule one-off or periodic tasks; ManualClock runs them when its
 * time is set, SystemClock on a timer thread.
 */
package bamboo.time;

import bamboo.core.util.Closeable;

/**
 * The source of the current time and a scheduler of tasks. Closing a returned handle cancels the
 * task.
 */
public interface Clock {

    Timestamp getTime();

    long getTimeMillis();

    Closeable schedule(Runnable task, Timestamp time);

    Closeable schedule(Runnable task, long delayMillis);

    Closeable schedule(Runnable task, Timestamp first, long periodMillis);

    void setTime(Timestamp time);
}
