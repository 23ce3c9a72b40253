package bamboo.exec;

import bamboo.core.util.Closeable;
import bamboo.time.Clock;

import com.google.inject.Inject;

import java.util.concurrent.Executor;

class TimeLimitter {

    @Inject
    private Clock clock;

    /**
     * Runs the command on the calling thread and interrupts that thread after millis. The command
     * stops early only if it responds to interruption.
     */
    public Executor timeout(final long millis) {
        return new Executor() {

            @Override
            public void execute(Runnable command) {
                final Thread thread = Thread.currentThread();
                final Closeable timeoutCheck = clock.schedule(new Runnable() {

                    @Override
                    public void run() {
                        thread.interrupt();

                    }
                }, millis);
                try {
                    command.run();
                } finally {
                    // The timeout handle is closed whether the command returns or throws.
                    timeoutCheck.close();
                }
            }
        };
    }

}
