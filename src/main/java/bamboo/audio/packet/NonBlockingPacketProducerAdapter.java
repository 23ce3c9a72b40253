/*
 * Serves as a base for packet producers whose submit does not wait for a sink. While the producer
 * is started, a packet goes through the filters straight to the current sink or, if none is set,
 * into a bounded queue. When a sink is set, queued packets are drained into it before it becomes
 * current, so they reach it ahead of packets submitted afterwards. monitor makes submit's null
 * check and setSink's final switch exclusive.
 */
package bamboo.audio.packet;

import bamboo.active.Active;
import bamboo.core.util.InternalException;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class NonBlockingPacketProducerAdapter extends PacketProcessorAdapter implements PacketProducer {
    private PacketSink sink;
    private final Object monitor = new Object();
    private final Queue<ByteBuffer> queue;

    protected NonBlockingPacketProducerAdapter(int maxBufferSize) {
        // Capacity is fixed, so offer on a full queue returns false and packets beyond
        // maxBufferSize submitted without a sink are dropped; a maxBufferSize below 1 throws
        // IllegalArgumentException.
        this.queue = new ArrayBlockingQueue<ByteBuffer>(maxBufferSize);
    }

    public final PacketSink getSink() {
        return sink;
    }

    public void setSink(PacketSink newSink) {
        // Setting null or the same sink does nothing, so this method never clears a sink once one
        // is set.
        if (sink != newSink && newSink != null) {
            // Loops because submit can keep queuing while the drain runs. The sink is installed
            // only once the queue is found empty under the lock, so no queued packet is left
            // behind.
            for (;;) {
                drainQueue(newSink);
                synchronized(monitor) {
                    if (queue.isEmpty()) {
                        sink = newSink;
                        break;
                    }
                }
            }
        }
    }

    protected final void submit(ByteBuffer packet) throws InterruptedException {
        // Packets submitted in any other state are ignored without notice.
        if (getState() == Active.State.STARTED) {
            PacketSink currentSink;
            synchronized(monitor) {
                currentSink = getSink();
                if (currentSink == null) {
                    queue.offer(packet);
                    return;
                }
            }
            // The push happens outside the lock, so a slow sink does not hold up setSink or other
            // submits.
            sendPacket(currentSink, packet);
        }
    }

    private void drainQueue(PacketSink target) {
        try {
            for (;;) {
                ByteBuffer packet = queue.poll();
                if (packet != null)
                    sendPacket(target, packet);
                else
                    break;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is turned into an unchecked one,
            // since setSink cannot throw InterruptedException.
            Thread.currentThread().interrupt();
            throw new InternalException("thread interrupted");
        }
    }

    private void sendPacket(PacketSink target, ByteBuffer packet) throws InterruptedException {
        // A filter returning null drops the packet.
        ByteBuffer buffer = filter(packet);
        if (buffer != null)
            target.push(buffer);            
    }
}
