/*
 * A step in a processor's filter chain: process returns the packet, possibly changed, or null to
 * drop it. attached and detached are called as the filter joins or leaves a processor.
 */
package bamboo.audio.packet;

import java.nio.ByteBuffer;

public interface PacketFilter {
    ByteBuffer process(ByteBuffer packet) throws InterruptedException;
    void attached(PacketProcessor processor);
    void detached(PacketProcessor processor);
}
