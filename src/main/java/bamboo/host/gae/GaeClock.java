/*
 * Clock for App Engine that reads the real system time but supports nothing else. Every schedule
 * overload and setTime throws UnsupportedOperationException, so code that needs timers or a
 * settable time must use a different Clock.
 */
package bamboo.host.gae;

import bamboo.core.util.Closeable;
import bamboo.time.Clock;
import bamboo.time.Timestamp;

import java.util.Calendar;

public class GaeClock implements Clock {

    @Override public Timestamp getTime() {
        // Calendar.getInstance holds the current moment in the default time zone and locale.
        return new Timestamp(Calendar.getInstance());
    }

    @Override public long getTimeMillis() {
        // Wall-clock milliseconds since the epoch, taken separately from getTime, so two calls may
        // differ slightly.
        return System.currentTimeMillis();
    }
    
    @Override public Closeable schedule(Runnable task, Timestamp time) {
        throw new UnsupportedOperationException("scheduling not supported in GAE");
    }
    
    @Override public Closeable schedule(Runnable task, long delayMillis) {
        throw new UnsupportedOperationException("scheduling not supported in GAE");
    }
    
    @Override public Closeable schedule(Runnable task, Timestamp time, long periodMillis) {
        throw new UnsupportedOperationException("scheduling not supported in GAE");
    }

    @Override public void setTime(Timestamp time) {
        throw new UnsupportedOperationException("setting time not supported in GAE");
    }

}
