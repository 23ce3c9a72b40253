package bamboo.exec;

import bamboo.core.util.Closeable;
import bamboo.time.Clock;

import com.google.inject.Inject;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

class TimeLimitter {

    @Inject
    private Clock clock;

    /**
     * Runs the command on the calling thread and interrupts that thread after millis. The command
     * stops early only if it responds to interruption. An interrupt that the timeout set is cleared
     * when the command ends.
     */
    public Executor timeout(final long millis) {
        return new Executor() {

            @Override
            public void execute(Runnable command) {
                final Thread thread = Thread.currentThread();
                final AtomicBoolean finished = new AtomicBoolean();
                final AtomicBoolean interrupted = new AtomicBoolean();
                final Closeable timeoutCheck = clock.schedule(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (finished) {
                            if (!finished.get()) {
                                interrupted.set(true);
                                thread.interrupt();
                            }
                        }

                    }
                }, millis);
                try {
                    command.run();
                } finally {
                    // The timeout handle is closed whether the command returns or throws.
                    timeoutCheck.close();
                    synchronized (finished) {
                        finished.set(true);
                        if (interrupted.get()) {
                            Thread.interrupted();
                        }
                    }
                }
            }
        };
    }

}
