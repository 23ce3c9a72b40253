/*
 * Contract for a client connection that accepts encoded HTTP or raw binary responses, exposes the
 * request body as a packet multiplexer, and reports state through listeners.
 */
package bamboo.net.http;

import bamboo.audio.packet.PacketMultiplexer;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface HttpChannel {
    void close(boolean readyToDelete);
    void addStateListener(HttpChannelStateListener listener);
    void removeStateListener(HttpChannelStateListener listener);
    State getState();
    boolean submitHttpResponse(HttpResponse response) throws IOException;
    boolean submitBinaryResponse(ByteBuffer packet);
    PacketMultiplexer readRequestBody();

    public static enum State {
        CONNECTED, DISCONNECTING, DISCONNECTED
    }
}
