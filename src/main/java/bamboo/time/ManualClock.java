/*
 * Keeps a hand-set time and a list of pending entries, both guarded by the instance lock. schedule
 * and setTime add an entry or move the time, then call runDue, which repeatedly takes the earliest
 * due entry, updates or removes it under the lock and runs its task without it, so a task may
 * itself schedule, close handles or set the time.
 */
package bamboo.time;

import bamboo.core.util.Closeable;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A clock whose time is set by hand. A task that is due runs at once, in the call to schedule or
 * setTime; closing its handle cancels it.
 */
@Singleton
public class ManualClock implements Clock {

    /**
     * Starts at the moment of construction, taken from the system calendar.
     */
    private Timestamp time = new Timestamp(Calendar.getInstance());
    private final List<Entry> entries = new ArrayList<Entry>();

    @Override public synchronized Timestamp getTime() {
        return time;
    }

    @Override public synchronized long getTimeMillis() {
        return time.toDate().getTime();
    }

    @Override public Closeable schedule(Runnable task, Timestamp time) {
        return schedule(task, time, 0);
    }

    @Override public Closeable schedule(Runnable task, long delayMillis) {
        return schedule(task, getTime().addMillis(delayMillis), 0);
    }

    /** A null first time starts now. */
    @Override public Closeable schedule(Runnable task, Timestamp first, long periodMillis) {
        final Entry entry = new Entry(task, first == null ? getTime() : first, periodMillis);
        synchronized (this) {
            entries.add(entry);
        }
        runDue();
        return new Closeable() {
            @Override public void close() {
                synchronized (ManualClock.this) {
                    entries.remove(entry);
                }
            }
        };
    }

    @Override public void setTime(Timestamp time) {
        synchronized (this) {
            this.time = time;
        }
        runDue();
    }

    /** Runs the tasks that have come due, outside the lock, in the order of their times. */
    private void runDue() {
        while (true) {
            Entry due = null;
            synchronized (this) {
                for (Entry entry : entries) {
                    // An entry is due when its next time is not after the clock's time; strict
                    // before keeps the earliest-added among equal times.
                    if (!entry.next.after(time) && (due == null || entry.next.before(due.next))) {
                        due = entry;
                    }
                }
                if (due == null) {
                    return;
                }
                // A periodic entry is advanced before its task runs, so a lagging one runs once
                // per missed period: with next 0, period 1000 and time set to 2500, it runs for 0,
                // 1000 and 2000, then waits at 3000. A period of zero or less makes a one-shot
                // that is removed.
                if (due.periodMillis > 0) {
                    due.next = due.next.addMillis(due.periodMillis);
                } else {
                    entries.remove(due);
                }
            }
            due.task.run();
        }
    }

    private static class Entry {
        final Runnable task;
        Timestamp next;
        final long periodMillis;

        Entry(Runnable task, Timestamp next, long periodMillis) {
            this.task = task;
            this.next = next;
            this.periodMillis = periodMillis;
        }
    }
}
