/*
 * Holds the connection state and the listener bookkeeping for HttpChannel implementations, which
 * change state through setState.
 */
package bamboo.net.http;

import bamboo.core.helpers.Safe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class HttpChannelAdapter implements HttpChannel {
    private volatile State state = State.CONNECTED;
    /**
     * A copy-on-write list lets listeners add or remove themselves during notification without
     * disturbing the loop in setState.
     */
    private List<HttpChannelStateListener> listeners
        = new CopyOnWriteArrayList<HttpChannelStateListener>();

    @Override
    public State getState() {
        return state;
    }

    public boolean hasState(State state) {
        return Safe.equals(this.state, state);
    }

    protected void setState(State newState) {
        // Listeners fire only on a real change and receive both the old and the new state;
        // DISCONNECTED clears every listener even when the state was already DISCONNECTED.
        if (!hasState(newState)) {
            State oldState = state;
            state = newState;
            for (HttpChannelStateListener listener : listeners)
                listener.stateChanged(this, oldState, newState);
        }
        if (newState.equals(State.DISCONNECTED))
            listeners.clear();
    }

    @Override
    public void addStateListener(HttpChannelStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeStateListener(HttpChannelStateListener listener) {
        listeners.remove(listener);
    }
}
