/*
 * Builds WifiConfiguration objects for joining a network and for hosting a shared access point.
 * getConnectConfiguration reuses a network already saved in WifiManager when the quoted SSID
 * matches, and otherwise fills in a new one. createSharedConfiguration never looks at saved
 * networks.
 */
package beet.android.tethering;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import bamboo.core.helpers.Safe;

public class WifiApSharing {
    private final WifiManager wifiManager;

    public WifiApSharing(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Wraps the string in double quotes, so Beet becomes "Beet". Saved networks are matched
     * against the SSID in this quoted form.
     */
    private String quote(String string) {
        return "\"" + string + "\"";
    }

    public WifiConfiguration getConnectConfiguration(String ssid, String bssid, String password) {
        String quotedSSID = quote(ssid);
        // A saved entry is returned untouched, so bssid and password are ignored when one is
        // found.
        WifiConfiguration config = findWifiConfigurationBySSID(quotedSSID);
        if (config == null) {
            config = new WifiConfiguration();
            config.BSSID = bssid;
            config.SSID = quotedSSID;
            config.status = WifiConfiguration.Status.ENABLED;
            config.preSharedKey = quote(password);
        }
        return config;
    }

    /**
     * ssid and password are stored unquoted, unlike in getConnectConfiguration. Both CCMP and TKIP
     * ciphers and both the RSN and WPA protocols are allowed.
     */
    public WifiConfiguration createSharedConfiguration(String ssid, String password) {
        WifiConfiguration result = new WifiConfiguration();
        result.SSID = ssid;
        result.hiddenSSID = false;
        result.preSharedKey = password;
        result.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        result.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        result.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        // WPA2_PSK is hidden on some platforms, fall back to WPA_PSK
        int wpa2PskID;
        try {
            // Read by reflection because the constant may not be visible at compile time. The
            // field is static, hence get(null).
            wpa2PskID = (Integer) WifiConfiguration.KeyMgmt.class.getField("WPA2_PSK").get(null);
        } catch (Exception ex) {
            wpa2PskID = WifiConfiguration.KeyMgmt.WPA_PSK;
        }
        result.allowedKeyManagement.set(wpa2PskID);
        result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return result;
    }

    private WifiConfiguration findWifiConfigurationBySSID(String ssid) {
       // The list is null while Wi-Fi is off.
       if ( wifiManager != null && wifiManager.getConfiguredNetworks() != null ) {
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks())
                if (Safe.equals(config.SSID, ssid))
                    return config;
        }
        return null;
    }
}
