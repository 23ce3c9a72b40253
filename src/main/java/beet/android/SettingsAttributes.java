/*
 * Declares the shared-preference keys under which settings are stored, plus the 15-minute fallback
 * used when no auto-deactivation time has been saved.
 */
package beet.android;

public interface SettingsAttributes {
	
	public static final String SSID                   = "ssid";
	public static final String PASSWORD               = "password";
	public static final String DISPLAY_PASSWORD       = "displayPassword";

	public static final String SHARING_VOLUME_BYTES   = "sharingVolumeBytes";
	public static final String CONNECTIVITY_VOLUME_BYTES = "connectivityVolumeBytes";
	
	public static final String DEVICE_TOKEN 		  = "deviceToken";
	
	public static final String AUTO_DEACTIVATE_ENABLED = "autoDeactivateEnabled";
	public static final String AUTO_DEACTIVATE_MINUTES = "autoDeactivateMinutes";
	
	/**
	 * Storage.loadSettings uses this when the minutes key is absent.
	 */
	public static final int DEFAULT_AUTO_DEACTIVATE_MINUTES = 15;

}
