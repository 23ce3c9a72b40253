/*
 * A stage that both consumes from a source and produces to a sink.
 */
package bamboo.audio.packet;

public interface PacketTransporter extends PacketProducer, PacketConsumer {
}
