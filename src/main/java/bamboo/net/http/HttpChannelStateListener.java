/*
 * Receives a channel's transition from its old state to its new one.
 */
package bamboo.net.http;

public interface HttpChannelStateListener {
    void stateChanged(HttpChannel channel, HttpChannel.State oldState, HttpChannel.State newState);
}
