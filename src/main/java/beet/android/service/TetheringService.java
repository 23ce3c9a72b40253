/*
 * Contract used beneath the controller. It holds the active flag and settings, accepts stored
 * volume counters, and publishes connectivity and sharing changes as events that carry a
 * SharingInfo.
 */
package beet.android.service;

import bamboo.core.event.ListenerSupport;
import bamboo.core.event.SimpleEvent;
import bamboo.core.util.Closeable;

public interface TetheringService extends Closeable {
    boolean isActive();
    
    void setActive(boolean value);
    
    void requestRapidUpdates();
    
    void unrequestRapidUpdates();
    
    Settings getSettings();
    
    void setSettings(Settings settings);
    
    void setVolume(long connectivityBytes, long sharingBytes);
    
    ListenerSupport<SimpleEvent<SharingInfo>> onConnectivityStatusChanged();
    ListenerSupport<SimpleEvent<SharingInfo>> onSharingStatusChanged();
}
