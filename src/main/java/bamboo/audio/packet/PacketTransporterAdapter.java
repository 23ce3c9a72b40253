/*
 * Inherits the producer side of a transporter and delegates the consumer side to an inner
 * PacketConsumerAdapter. That consumer is passed to this object's propagateState and named after
 * it with a "-consumer" suffix.
 */
package bamboo.audio.packet;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketTransporterAdapter extends PacketProducerAdapter implements PacketTransporter {    
    private static final Logger log = LoggerFactory.getLogger(PacketTransporterAdapter.class);
    private final PacketConsumerAdapter consumer = new PacketConsumerAdapter();
    
    public PacketTransporterAdapter() {
        propagateState(consumer);
    }
    
    public void setName(String name) {
        super.setName(name);
        // For example, the name "line" gives the consumer "line-consumer". The consumer keeps its
        // own filter list, separate from this object's.
        consumer.setName(name + "-consumer");
    }

    protected ByteBuffer retrieve() throws InterruptedException {
        // Packets come back already filtered by the consumer's filters; this object's own filters
        // apply when a packet is submitted.
        return consumer.retrieve();
    }

    public PacketSource getSource() {
        return consumer.getSource();
    }

    public void setSource(PacketSource source) {
        consumer.setSource(source);
    }

}
