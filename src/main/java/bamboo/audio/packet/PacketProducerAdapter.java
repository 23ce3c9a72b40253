package bamboo.audio.packet;

import bamboo.active.Active;
import bamboo.active.StateChangeEvent;
import bamboo.active.StateChangeListener;

import java.nio.ByteBuffer;

public abstract class PacketProducerAdapter extends PacketProcessorAdapter implements PacketProducer {
    private PacketSink sink;
    private final Object monitor = new Object();

    protected PacketProducerAdapter() {
        // A state change wakes a submit that waits for a sink, so a stop ends the wait.
        addPostStateChangeListener(new StateChangeListener() {
            public void notify(StateChangeEvent event) {
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        });
    }

    public final PacketSink getSink() {
        return sink;
    }

    public final void setSink(PacketSink sink) {
        if (this.sink != sink) {
            synchronized (monitor) {
                this.sink = sink;
                // Wakes one submit that is waiting for a sink.
                monitor.notify();
            }
        }
    }

    /**
     * Blocks while started and no sink is set. A packet submitted when not started is dropped, and
     * one filtered to null is not pushed.
     */
    protected final void submit(ByteBuffer packet) throws InterruptedException {
        while (getState() == Active.State.STARTED) {
            PacketSink currentSink = getSink();
            if (currentSink == null) {
                synchronized(monitor) {
                    // Checked again under the lock, so a sink set or a stop just now is not missed.
                    if (this.sink == null && getState() == Active.State.STARTED)
                        monitor.wait();
                }
            } else {
                ByteBuffer buffer = filter(packet);
                if (buffer != null)
                    currentSink.push(buffer);
                break;
            }
        }
    }
}
