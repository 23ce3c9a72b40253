/*
 * Reads and writes Settings through one private SharedPreferences file, which the constructor
 * opens. loadSettings builds a Settings from four keys, each with a default. saveSettings opens an
 * editor, stages the values through writeSettings and commits them.
 */
package beet.android;

import android.content.Context;
import android.content.SharedPreferences;

import beet.android.service.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storage {
	
	private static final Logger log = LoggerFactory.getLogger(Storage.class);
	
	
	public Storage(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	public Settings loadSettings() {
		Settings result = new Settings();
		
		// A missing SSID or password comes back as null.
		result.setSsid(preferences.getString(SettingsAttributes.SSID, null));
		result.setPassword(preferences.getString(SettingsAttributes.PASSWORD, null));
		result.setAutoDeactivateEnabled(preferences.getBoolean(SettingsAttributes.AUTO_DEACTIVATE_ENABLED, false));
		// With nothing stored, auto-deactivation is off and the minutes fall back to the default.
		result.setAutoDeactivateMinutes(preferences.getInt(SettingsAttributes.AUTO_DEACTIVATE_MINUTES, SettingsAttributes.DEFAULT_AUTO_DEACTIVATE_MINUTES));
		
		return result;
	}
	
	public void saveSettings(Settings settings) {
		SharedPreferences.Editor editor = preferences.edit();	
		
		// writeSettings only stages the four values on the editor; nothing is persisted until the
		// commit below.
		writeSettings(editor, settings);
		
		editor.commit();
	}

	/**
	 * Static so a caller holding its own editor can stage the same four keys. That caller must
	 * then commit or apply the editor itself.
	 */
	public static void writeSettings(SharedPreferences.Editor editor, Settings settings) {
		editor.putString(SettingsAttributes.SSID, settings.getSsid());
		editor.putString(SettingsAttributes.PASSWORD, settings.getPassword());
		
		editor.putBoolean(SettingsAttributes.AUTO_DEACTIVATE_ENABLED, settings.isAutoDeactivateEnabled());
		editor.putInt(SettingsAttributes.AUTO_DEACTIVATE_MINUTES, settings.getAutoDeactivateMinutes());
	}
	
	
	
	private final SharedPreferences preferences;
	
	private final String PREFERENCES_NAME = "beet.android.BEETmobilePreferences";
	
}
