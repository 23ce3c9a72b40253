/*
 * Reaches the Wi-Fi access point calls and state constants of WifiManager through reflection. The
 * constructor copies the platform's state values into the static fields, so those fields hold the
 * defaults 0 to 3 until a WifiApManager has been built. Callers can ask isWifiApAvailable first.
 * The other methods look up their method on every call and turn any failure into an unchecked
 * exception.
 */
package beet.android.tethering;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import bamboo.core.util.InternalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accesses the hidden access point methods of {@link WifiManager} through reflection.
 */
public class WifiApManager {
    /**
     * Has no initializer, so it reads 0 until the constructor loads the platform value.
     */
    public static int WIFI_AP_STATE_FAILED;
    private static final Logger log = LoggerFactory.getLogger(WifiApManager.class);
    public static int WIFI_AP_STATE_DISABLING = 0;
    public static int WIFI_AP_STATE_DISABLED = 1;
    public static int WIFI_AP_STATE_ENABLING = 2;
    public static int WIFI_AP_STATE_ENABLED = 3;
    private final WifiManager wifiManager;

    public WifiApManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        // Each getField reads a static field, hence get(null). The first failing lookup ends the
        // block, so that field and the ones after it keep their earlier values.
        try {
            WIFI_AP_STATE_DISABLING = (Integer) wifiManager.getClass().getField("WIFI_AP_STATE_DISABLING").get(null);
            WIFI_AP_STATE_DISABLED = (Integer) wifiManager.getClass().getField("WIFI_AP_STATE_DISABLED").get(null);
            WIFI_AP_STATE_ENABLING = (Integer) wifiManager.getClass().getField("WIFI_AP_STATE_ENABLING").get(null);
            WIFI_AP_STATE_ENABLED = (Integer) wifiManager.getClass().getField("WIFI_AP_STATE_ENABLED").get(null);
            WIFI_AP_STATE_FAILED = (Integer) wifiManager.getClass().getField("WIFI_AP_STATE_FAILED").get(null);
        }
        catch (Exception exc) {
        }
    }

    /**
     * Always throws: a RuntimeException from the invoked method is rethrown as is, and any other
     * cause is wrapped in InternalException. The return type lets callers write throw unwrap(exc),
     * so the compiler sees that branch end.
     */
    private RuntimeException unwrap(InvocationTargetException exc) {
        Throwable reason = exc.getTargetException();
        if (reason instanceof RuntimeException)
            throw (RuntimeException) reason;
        else
            throw new InternalException("cannot invoke method", reason);
    }

    /**
     * Looks on the WifiManager class itself, not on the instance's runtime class. It returns true
     * only if both the getter and the setter exist with these exact signatures.
     */
    public boolean isWifiApAvailable() {
        try {
            WifiManager.class.getMethod("isWifiApEnabled");
            WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        }
        catch ( Exception exc )  {
            return false;
        }
        return true;
    }

    public boolean isWifiApEnabled() {
        try {
            Method isWifiApEnabledMethod = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
        }
        catch (InvocationTargetException exc) {
            throw unwrap(exc);
        }
        catch (Exception exc) {
            throw new InternalException("cannot invoke", exc);
        }
    }

    public WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        }
        catch (InvocationTargetException exc) {
            throw unwrap(exc);
        }
        catch (Exception exc) {
            throw new InternalException("cannot invoke", exc);
        }
    }

    /**
     * Passes wifiConfig and enabled through unchanged and returns the platform method's own
     * boolean result.
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, wifiConfig, enabled);
        }
        catch (InvocationTargetException exc) {
            throw unwrap(exc);
        }
        catch (Exception exc) {
            throw new InternalException("cannot invoke", exc);
        }
    }
}
