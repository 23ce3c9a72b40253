/*
 * Per-request timer whose first call starts timing.
 */
package bamboo.host.gae;

import com.google.inject.servlet.RequestScoped;

@RequestScoped
public class RequestTimeLimiter {

    private long startTime;

    public RequestTimeLimiter() {
    }

    public boolean hasSecondsLeft(int minSecondsLeft) {
        boolean secondsLeft;
        // The first call only records the start and returns true; later calls return true while
        // the elapsed time stays below minSecondsLeft seconds, so 5 gives true until 5000 ms have
        // passed.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
            secondsLeft = true;
        } else {
            long maxExclusiveDuration = minSecondsLeft * 1000;
            secondsLeft = System.currentTimeMillis() - startTime < maxExclusiveDuration;
        }
        return secondsLeft;
    }

}
