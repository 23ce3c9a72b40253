/*
 * Shows the preference screen from the preferences resource and hands the application to the timer
 * dialog preference. It also keeps the tethering controller in rapid-update mode only while this
 * screen is in the foreground.
 */
package beet.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences); 

		TimerSettingsDialogPreference timerConfiguration = (TimerSettingsDialogPreference) findPreference("timerConfiguration");
		// Without this the dialog preference cannot reach the tethering controller.
		timerConfiguration.setApplication(getApplication());		
	}
	
	@Override 
	protected void onResume() { 
		super.onResume(); 
		((BeetApplication) getApplication()).getTetheringController().requestRapidUpdates();
	} 
	
	@Override 
	protected void onPause() { 
		super.onPause(); 
		((BeetApplication) getApplication()).getTetheringController().unrequestRapidUpdates();
	} 

}
