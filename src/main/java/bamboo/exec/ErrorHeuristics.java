package bamboo.exec;

import bamboo.time.Clock;

import com.google.inject.Inject;

/**
 * Calculate basic error-related statistics.
 *
 *
 */
public class ErrorHeuristics {

    @Inject
    Clock clock;

    private long lastErrorTime;
    private long sumDiffs;
    private int totalErrors;

    /**
     * Get the time at which the last error was recorded.
     * 
     * @return
     */
    public long getTimeOfLastError() {
        return lastErrorTime;
    }
    
    /**
     * Get how many errors have occurred
     * @return
     */
    public int getTotalErrors() {
        return this.totalErrors;
    }
    
    /**
     * Get the average time between errors. If there were less than 2 errors, this returns Long.MAX_VALUE instead.
     * @return
     */
    public long getAverageMillisBetweenErrors() {
        if (totalErrors < 2)
            return Long.MAX_VALUE;

        // n errors give n-1 gaps. For example, errors at 1000, 1500 and 3000 ms give sumDiffs 2000
        // over 2 gaps, which averages 1000.
        return this.sumDiffs / (totalErrors-1);
    }
    
    /**
     * Record a new error
     */
    public void error() {
        long currentTime = clock.getTimeMillis();
        // A lastErrorTime of 0 means no error yet, so the first error adds no gap.
        if (lastErrorTime > 0) {
            long diff = currentTime - lastErrorTime;
            this.sumDiffs += diff;
        }
        totalErrors++;
        lastErrorTime = currentTime;
    }
    
}
