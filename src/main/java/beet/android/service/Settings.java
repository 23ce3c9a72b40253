/*
 * Mutable holder for the network name (SSID), the password, the auto-deactivation switch and its
 * period. Its value equality covers all four fields, which lets the controller tell whether
 * reloaded settings differ from those in use.
 */
package beet.android.service;

import bamboo.core.helpers.Safe;

public class Settings {
    /**
     * Both strings are null until a setter runs.
     */
    private String ssid;
    private String password;
    private boolean autoDeactivateEnabled;
    private int autoDeactivateMinutes;

    public String getSsid() {
        return ssid;
    }
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public boolean isAutoDeactivateEnabled() {
        return autoDeactivateEnabled;
    }
    public void setAutoDeactivateEnabled(boolean autoDeactivateEnabled) {
        this.autoDeactivateEnabled = autoDeactivateEnabled;
    }
    public int getAutoDeactivateMinutes() {
        return autoDeactivateMinutes;
    }
    public void setAutoDeactivateMinutes(int autoDeactivateMinutes) {
        this.autoDeactivateMinutes = autoDeactivateMinutes;
    }
    
    /**
     * Compares each field with Safe.equals, boxing the boolean and int fields for the call.
     * Returns false for null or for any object that is not a Settings, since instanceof is false
     * in both cases.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Settings){
            Settings right = (Settings)obj;
            
            return Safe.equals(ssid, right.ssid) 
                    && Safe.equals(password, right.password)
                    && Safe.equals(autoDeactivateEnabled, right.autoDeactivateEnabled)
                    && Safe.equals(autoDeactivateMinutes, right.autoDeactivateMinutes);
        }
        return false;
    }
}
