package bamboo.audio.packet;

import bamboo.active.Active;

import java.nio.ByteBuffer;

public abstract class PacketProducerAdapter extends PacketProcessorAdapter implements PacketProducer {
    private PacketSink sink;
    private final Object monitor = new Object();

    protected PacketProducerAdapter() {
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
