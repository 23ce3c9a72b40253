/*
 * Receives packets pushed to it; push may block and can be interrupted.
 */
package bamboo.audio.packet;

import java.nio.ByteBuffer;

public interface PacketSink {
    void push(ByteBuffer packet) throws InterruptedException;
}
