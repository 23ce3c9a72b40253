/*
 * A preference dialog that lets the user edit the hotspot network name and password. When the
 * dialog view is bound, loadSettings reads the stored Settings and the display-password flag into
 * the fields. initializeControls then wires listeners that strip characters outside printable
 * ASCII, refresh the password strength label and switch password masking on and off. showDialog
 * replaces the positive button's handler, so the dialog closes and saveSettings writes only when
 * the password is not TooShort and the name has at least three characters.
 */
package beet.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import bamboo.core.event.SimpleEventListenerAdapter;

import beet.android.PasswordStrengthMeter.PasswordStrength;
import beet.android.service.PasswordGenerator;
import beet.android.service.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotspotSettingsDialogPreference extends DialogPreference
{
	/**
	 * These colors are public, mutable statics shared by every instance; BackgroundDefault
	 * restores the strength label after the OK handler has marked it as an error.
	 */
	public static int BackgroundDefault = Color.WHITE;
	public static int BackgroundError = Color.rgb(0xaa, 0x00, 0x33);
	public static int ColorError = Color.WHITE;

	private static final Logger log = LoggerFactory.getLogger(HotspotSettingsDialogPreference.class);

	private Settings settings;
	/**
	 * Created once per preference; each loadSettings call reads fresh Settings from it, so
	 * reopening the dialog shows what was last saved.
	 */
	private final Storage storage;
	private EditText editSsid;
	private TextView ssidText;
	private TextView strengthText;
	private EditText editPassword;
	private CheckBox checkDisplayPassword;

	public HotspotSettingsDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		storage = new Storage(context);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		// Order matters: loadSettings assigns editSsid and editPassword, and initializeControls
		// then attaches watchers to them; in the reverse order those fields would still be null.
		super.onBindDialogView(view);
		loadSettings(view);
		initializeControls(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void showDialog(Bundle state)
	{
		// super must run first, because getDialog and its buttons exist only once the dialog is
		// shown; replacing the positive button's listener stops the default handling that would
		// always close the dialog, so invalid input keeps it open.
		super.showDialog(state);
		final Dialog dialog = getDialog();
		if (dialog instanceof AlertDialog)
		{
			AlertDialog alertDialog = (AlertDialog) dialog;
			Button okButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					boolean dismiss = true;
					// Both checks run even when the first one fails, so the password label and the
					// name label can be flagged at the same time.
					if (PasswordStrength.TooShort == getPasswordStrength())
					{
						strengthText.setBackgroundColor(BackgroundError);
						strengthText.setTextColor(ColorError);
						dismiss = false;
					}

					// Example: the name "ab" has length 2, which is less than 3, so ssidText is
					// shown in error colors and the dialog stays open.
					if (3 > editSsid.getText().toString().length())
					{
						ssidText.setVisibility(View.VISIBLE);
						ssidText.setBackgroundColor(BackgroundError);
						ssidText.setTextColor(ColorError);
						dismiss = false;
					}

					if (dismiss)
					{
						// Only this path calls saveSettings; onDialogClosed writes nothing, so
						// closing the dialog any other way leaves the stored values unchanged.
						dialog.dismiss();
						saveSettings();
					}
				}
			});
		}
	}

	private void initializeControls(View view)
	{
		CheckBox displayPassword = (CheckBox) view.findViewById(R.id.displayPassword);
		displayPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
			                             boolean isChecked)
			{
				// Checked shows plain text, and unchecked restores the password input type with
				// masking; loadSettings applies the same pair of settings when the dialog opens.
				if (isChecked)
				{
					editPassword
					  .setInputType(InputType.TYPE_CLASS_TEXT);
					// hide password: PasswordTransformationMethod
					// display password: null
					editPassword.setTransformationMethod(null);
				} else
				{
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT
					                          | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editPassword
					  .setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});

		Button generateNewPasswordButton = (Button) view.findViewById(R.id.generateNewPasswordButton);
		generateNewPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				generateNewPassword();
			}
		});

		this.ssidText = (TextView) view.findViewById(R.id.ssidText);
		// Any edit hides the name error label and then filters the text. The setText call inside
		// textChanged fires this watcher a second time, but that pass finds nothing to strip, so
		// the recursion stops.
		editSsid.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				ssidText.setVisibility(View.INVISIBLE);
				textChanged(editSsid);
			}
		});

		this.strengthText = (TextView) view.findViewById(R.id.strengthText);
		editPassword.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Clears the error background set by the OK handler; displayPasswordStrength then
				// sets the text color and label for the new password.
				strengthText.setBackgroundColor(BackgroundDefault);
				textChanged(editPassword);
				displayPasswordStrength();
			}
		});

		// Shows the strength of the loaded password before the user edits anything.
		displayPasswordStrength();
	}

	private void generateNewPassword()
	{
		// setText fires the password watcher, so the generated password is filtered and its
		// strength is shown like a typed one.
		String password = new PasswordGenerator().createPassword();
		editPassword.setText(password);
	}

	private void loadSettings(View view)
	{
		this.settings = storage.loadSettings();

		this.editSsid = (EditText) view.findViewById(R.id.editSsid);
		editSsid.setText(settings.getSsid());
		this.editPassword = (EditText) view.findViewById(R.id.editPassword);
		editPassword.setText(settings.getPassword());

		// This is the same key that saveSettings writes.
		boolean displayPass = storage.getSharedPreferences().getBoolean(SettingsAttributes.DISPLAY_PASSWORD, false);

		checkDisplayPassword = (CheckBox) view.findViewById(R.id.displayPassword);
		// Runs before initializeControls attaches the checkbox listener, so setChecked here only
		// sets the box and masking is applied directly.
		if (displayPass)
		{
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			// hide password: PasswordTransformationMethod
			// display password: null
			editPassword.setTransformationMethod(null);
			checkDisplayPassword.setChecked(displayPass);
		} else
		{
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT
			                          | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editPassword
			  .setTransformationMethod(new PasswordTransformationMethod());
		}
	}

	private void saveSettings()
	{
		// Copies the fields into the Settings object loaded earlier, then writes it and the
		// display flag in a single commit.
		settings.setSsid(editSsid.getText().toString());
		settings.setPassword(editPassword.getText().toString());

		SharedPreferences.Editor editor = storage.getSharedPreferences().edit();
		Storage.writeSettings(editor, settings);
		editor.putBoolean(SettingsAttributes.DISPLAY_PASSWORD, checkDisplayPassword.isChecked());
		// commit writes synchronously on the calling thread before it returns.
		editor.commit();
	}

	/**
	 * Restricts the input of an EditText control to printable ASCII characters
	 *
	 * @param edit The EditText control
	 */
	private void textChanged(EditText edit)
	{
		// Example: "ab\tc" becomes "abc", because a tab lies outside the kept range; the cursor is
		// moved to the end, since setText would otherwise reset it.
		String text = edit.getText().toString();
		String safe = text.replaceAll(
		"[^\\u0020-\\u007e]", ""); // 0020 -> SPACE, 007E -> TILDE
		if (!safe.equals(text))
		{
			edit.setText(safe);
			edit.setSelection(safe.length());
		}
	}

	private PasswordStrength displayPasswordStrength()
	{
		// A new meter is built on every call, so nothing is cached between edits; this updates the
		// label's color and text and also returns the strength.
		final String password = editPassword.getText().toString();
		final PasswordStrengthMeter passwordStrengthMeter = new PasswordStrengthMeter();
		passwordStrengthMeter.setPassword(password);

		strengthText.setTextColor(passwordStrengthMeter.getStrengthColor());
		strengthText.setText(passwordStrengthMeter.getStrengthText(getContext()));

		return passwordStrengthMeter.getStrength();
	}

	private PasswordStrength getPasswordStrength()
	{
		// Computes the same strength as displayPasswordStrength without restyling the label, so
		// the OK handler can set its own error colors.
		final String password = editPassword.getText().toString();
		final PasswordStrengthMeter passwordStrengthMeter = new PasswordStrengthMeter();
		passwordStrengthMeter.setPassword(password);

		return passwordStrengthMeter.getStrength();
	}

	/**
	 * When notified, refreshes the strength label from the current password.
	 */
	private final SimpleEventListenerAdapter<Object> sizeMeasured = new SimpleEventListenerAdapter<Object>()
	{

		@Override
		public void notify(Object sender, String args)
		{
			displayPasswordStrength();
		}
	};
}
