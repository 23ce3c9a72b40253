/*
 * Supplies packets on demand; pull may block and can be interrupted.
 */
package bamboo.audio.packet;

import java.nio.ByteBuffer;

public interface PacketSource {
    ByteBuffer pull() throws InterruptedException;
}
