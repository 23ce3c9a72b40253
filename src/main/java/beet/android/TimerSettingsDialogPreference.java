/*
 * Lets the user switch auto-deactivation on or off and choose its minute count in a dialog, and
 * saves the choice through Storage only when the dialog closes positively. Binding the dialog view
 * loads the stored settings into the checkbox and number picker and wires their listeners. If an
 * application is set, binding also registers a listener on the tethering controller's update event
 * that refreshes the info labels, and closing the dialog removes it. setApplication must be called
 * before binding, or the controller stays unreachable and no update listener is registered.
 */
package beet.android;

import android.app.Application;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import bamboo.core.event.Listener;
import bamboo.core.event.SimpleEvent;
import bamboo.core.event.SimpleEventListenerAdapter;

import beet.android.service.Settings;
import beet.android.service.TetheringController;

import com.google.inject.Injector;
import com.michaelnovakjr.numberpicker.NumberPicker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerSettingsDialogPreference
extends DialogPreference {
	
	private static final Logger log = LoggerFactory.getLogger(TimerSettingsDialogPreference.class);
	
	private final Storage storage;

	
	
	public TimerSettingsDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		storage = new Storage(context);
	}
	
	/**
	 * Needs setApplication to have been called with a BeetApplication.
	 */
	Injector getInjector() {
		return ((BeetApplication) application).getInjector();
	}
	
	public void setApplication(Application application) {
		this.application = application;
	}
	
	public Application getApplication() {
		return this.application;
	}
	
	/**
	 * Returns null until setApplication has been called, so callers check the result before use.
	 */
	public TetheringController getTetheringController() {
		TetheringController tetheringController = null;
		if (getApplication() != null) {
			tetheringController = ((BeetApplication) this.application).getTetheringController();
		}
		return tetheringController;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// loadSettings must run first, because it looks up the checkbox and picker that
		// initializeControls attaches listeners to.
		loadSettings(view);
		initializeControls(view);
		
		syncAutoDeactivateInfo(view);
		
		// Stored before the update listener is added, so its notify callback finds a bound view.
		this.view=view;
		

        if (getApplication() != null) {
		
            getTetheringController().onUpdate().addListener(propertyChanged);
        }
	}
	

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			saveSettings();
		}
		
		// Undoes the registration made in onBindDialogView, so the closed dialog stops receiving
		// controller updates.
		if (getTetheringController() != null) {
			getTetheringController().onUpdate().removeListener(propertyChanged);
		}
	}
	
	
	private Application application;
			
	private View view;
	
	/**
	 * Kept in a field so that the exact instance added on binding can be removed on close.
	 */
	private final Listener<SimpleEvent<Object>> propertyChanged =
		new SimpleEventListenerAdapter<Object>() {
			
			@Override
			public void notify(Object object, String description) {
				syncAutoDeactivateInfo(view);
			}
		};
	private CheckBox autoDeactivateEnabled;
	private NumberPicker autoDeactivateMinutes;

	private Runnable onExtendMinutes;
	private int extendMinutes;
	
	private void initializeControls(View view) {
		autoDeactivateEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				autoDeactivateMinutes.setEnabled(isChecked);
				autoDeactivateMinutes.setFocusable(isChecked);
				autoDeactivateMinutes.setFocusableInTouchMode(isChecked);
				// When the picker is disabled in touch mode, the soft keyboard is hidden so it
				// does not stay open for a field that no longer takes input. Enabling the picker
				// moves focus to it.
				if (!isChecked) {
					
					if (view.isInTouchMode()) {
						
				        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
				else {
					autoDeactivateMinutes.requestFocus();
				}
			}
		});
		
		autoDeactivateMinutes.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				syncAutoDeactivateInfo(view);
				// Returning false leaves the key event unconsumed, so the picker still handles the
				// key.
				return false;
			}
		});
		
		TextView extendAutoDeactivate = (TextView) view.findViewById(R.id.autoDeactivateExtendLabel);
		// Extends the running auto-deactivation by extendMinutes and refreshes the labels. It runs
		// when the extend label, made into a link below, is clicked.
		onExtendMinutes = new Runnable() {
			
			@Override
			public void run() {
				TetheringController tetheringController = getTetheringController();
				tetheringController.getAutoDeactivation().extend(extendMinutes);
				syncAutoDeactivateInfo(view);
			}
		};
		Ui.makeHyperLink(extendAutoDeactivate, onExtendMinutes);
	}
	
	private void loadSettings(View view) {

		Settings settings = storage.loadSettings();

		boolean prefAutoDeactivateEnabled = settings.isAutoDeactivateEnabled();
		autoDeactivateEnabled = (CheckBox) view.findViewById(R.id.autoDeactivateEnabled);
		autoDeactivateEnabled.setChecked(prefAutoDeactivateEnabled);
		
		int prefAutoDeactivateMinutes = settings.getAutoDeactivateMinutes();
		autoDeactivateMinutes = (NumberPicker) view.findViewById(R.id.autoDeactivateMinutes);
		// Allows 0 up to 24 * 60 = 1440 minutes, which is one full day.
		autoDeactivateMinutes.setRange(0, 24 * 60);
		autoDeactivateMinutes.setCurrent(prefAutoDeactivateMinutes);
		autoDeactivateMinutes.setFocusable(prefAutoDeactivateEnabled);
		autoDeactivateMinutes.setFocusableInTouchMode(prefAutoDeactivateEnabled);
		autoDeactivateMinutes.setEnabled(prefAutoDeactivateEnabled);  
	}
	
	private void saveSettings() { 
		// Starting from the stored settings keeps SSID and password unchanged, since
		// Storage.saveSettings writes all four fields back.
		Settings settings = storage.loadSettings();
		// commits a value still being typed into the picker
		autoDeactivateMinutes.onClick(autoDeactivateMinutes);
		
		settings.setAutoDeactivateEnabled(autoDeactivateEnabled.isChecked());
		settings.setAutoDeactivateMinutes(autoDeactivateMinutes.getCurrent());

		storage.saveSettings(settings);
	}
	
	/**
	 * Sets both the info label and the extend label invisible. It runs on binding, on picker key
	 * presses, after an extension and on every controller update.
	 */
	private void syncAutoDeactivateInfo(View view) {
		
		TextView infoAutoDeactivate = (TextView) view.findViewById(R.id.autoDeactivateInfoLabel);
		TextView extendAutoDeactivate = (TextView) view.findViewById(R.id.autoDeactivateExtendLabel);
		
		infoAutoDeactivate.setVisibility(View.INVISIBLE);
		extendAutoDeactivate.setVisibility(View.INVISIBLE);
	}
}
