/*
 * A packet processor that takes its packets from a settable source.
 */
package bamboo.audio.packet;

public interface PacketConsumer extends PacketProcessor {
    PacketSource getSource();
    void setSource(PacketSource source);
}
