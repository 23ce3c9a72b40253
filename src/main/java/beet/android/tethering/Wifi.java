/*
 * Holds string constants: a Wi-Fi transport type name, keys for per-network attributes such as
 * SSID, BSSID, frequency and level, and the values a category key may take.
 */
package beet.android.tethering;

public interface Wifi {

    public static final String TRANSPORT_TYPE = "wifi";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_BSSID = "bssid";
    public static final String KEY_CAPABILITIES = "capabilities";
    public static final String KEY_FREQUENCY = "frequency";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_CATEGORY = "category";
    public static final String CATEGORY_BEET = "beet";
    public static final String CATEGORY_PRECONFIGURED = "preconfigured";
    public static final String CATEGORY_OPEN = "open";
}
