/*
 * Serves as a consumer base whose retrieve pulls packets from the current source and runs them
 * through the filters. It returns the first packet that passes and blocks while no source is set,
 * and setSource wakes that wait through monitor.
 */
package bamboo.audio.packet;

import java.nio.ByteBuffer;

public class PacketConsumerAdapter extends PacketProcessorAdapter implements PacketConsumer {
    private PacketSource source;
    private final Object monitor = new Object();

    public final PacketSource getSource() {
        return source;
    }

    public final void setSource(PacketSource source) {
        if (source != this.source) {
            synchronized(monitor) {
                this.source = source;
                // Runs under monitor, so the wake cannot slip between retrieve's null check and
                // its wait.
                monitor.notify();
            }
        }
    }

    /**
     * Loops until a packet passes the filters: packets the filters drop are skipped and the next
     * one is pulled. An interrupt during the wait or the pull ends it with InterruptedException.
     */
    protected final ByteBuffer retrieve() throws InterruptedException {
        for (;;) {
            // Read once per turn, so a concurrent setSource cannot swap the source between the
            // null check and the pull.
            PacketSource currentSource = this.source;
            if (currentSource == null) {
                synchronized(monitor) {
                    // Checked again under the lock, so a source set just now is not missed.
                    if (this.source == null)
                        monitor.wait();
                }
            } else {
                ByteBuffer result = filter(currentSource.pull());
                if (result != null)
                    return result;
            }
        }
    }
}
