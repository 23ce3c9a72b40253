/*
 * Implements the controller with fixed values. Both status queries build the same OK status with
 * constant amounts, the active flag is only stored, and each settings call returns a new empty
 * object. The lifecycle, volume and rapid-update calls do nothing, and the update dispatcher is
 * never fired, so its listeners receive no events.
 */
package beet.android.service;

import bamboo.core.event.SimpleEventDispatcher;

public class DummyTetheringController implements TetheringController {

    private SimpleEventDispatcher<Object> onUpdate = new SimpleEventDispatcher<Object>();

    private boolean active;
    
    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public NetworkStatus getConnectivityStatus() {
        // Builds a new status object on every call.
        return new NetworkStatus(StatusLevel.OK, "Service.Scopes.Connectivity", "All nice", 
                "Your WIFI", "Your WIFI detail", new Amount(2000, "Mb/s"), new Amount(1000, "Mb/s"), new Amount(1000, "MB"), 0);
    }

    @Override
    public NetworkStatus getSharingStatus() {
        return new NetworkStatus(StatusLevel.OK, "Service.Scopes.Connectivity", "All nice", 
                "Your WIFI", "Your WIFI detail", new Amount(2000, "Mb/s"), new Amount(1000, "Mb/s"), new Amount(1000, "MB"), 0);
    }

    @Override
    public Settings getSettings(){
        return new Settings();
    }
    
    @Override
    public void resetVolume(){
    }
    
    @Override
    public SimpleEventDispatcher<Object> onUpdate() {
        return onUpdate;
    }

    @Override
    public AutoDeactivation getAutoDeactivation() {
        // Returns null, so callers of this implementation must check before using
        // auto-deactivation.
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public void requestRapidUpdates() {
    }

    @Override
    public void unrequestRapidUpdates() {
    }
}
