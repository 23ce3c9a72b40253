/*
 * Contract for switching sharing on and off, reading connectivity and sharing status, settings and
 * the auto-deactivation timer, resetting volume counters and subscribing to update events.
 */
package beet.android.service;

import bamboo.core.event.ListenerSupport;
import bamboo.core.event.SimpleEvent;
import bamboo.core.util.Closeable;

public interface TetheringController extends Closeable {
    boolean isActive();
    
    void setActive(boolean value);
    
    void requestRapidUpdates();
    
    void unrequestRapidUpdates();
    
    AutoDeactivation getAutoDeactivation();
    
    NetworkStatus getConnectivityStatus();

    NetworkStatus getSharingStatus();
    
    Settings getSettings();
    
    void resetVolume();
    
    ListenerSupport<SimpleEvent<Object>> onUpdate();
}
