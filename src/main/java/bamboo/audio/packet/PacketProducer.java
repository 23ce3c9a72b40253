/*
 * A packet processor that delivers its packets to a settable sink.
 */
package bamboo.audio.packet;

public interface PacketProducer extends PacketProcessor {
    PacketSink getSink();
    void setSink(PacketSink sink);
}
