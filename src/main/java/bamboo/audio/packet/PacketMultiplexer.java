/*
 * Keeps a changeable set of output sinks through connect and disconnect.
 */
package bamboo.audio.packet;

public interface PacketMultiplexer {
    void connect(PacketSink sink);
    void disconnect(PacketSink sink);
}
