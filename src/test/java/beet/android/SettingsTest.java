/*
 * Opens SettingsActivity's preference dialogs and checks that they validate input and that saved
 * values reach the application's TetheringController. open() builds a fresh activity, taps the
 * preference with the given key and returns the dialog that became the latest AlertDialog.
 * controller() reads the activity set by open(), so open() must be called first.
 */
package beet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import beet.android.service.TetheringController;

import com.michaelnovakjr.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity activity;

    private AlertDialog open(String key) {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        Preference preference = activity.findPreference(key);
        // Taps the preference through the list callback, using its order as the list position, so
        // this relies on the order matching its place in the list.
        activity.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private TetheringController controller() {
        return ((BeetApplication) activity.getApplication()).getTetheringController();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotspotDialogChecksAndSavesNameAndPassword() {
        AlertDialog dialog = open("hotspotConfiguration");
        EditText ssid = (EditText) dialog.findViewById(R.id.editSsid);
        EditText password = (EditText) dialog.findViewById(R.id.editPassword);
        TextView strength = (TextView) dialog.findViewById(R.id.strengthText);
        assertEquals(controller().getSettings().getSsid(), ssid.getText().toString());

        ssid.setText("ab");
        password.setText("abc");
        // A three-letter password is rated Too short as it is typed.
        assertEquals("Too short", strength.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With a two-letter name and a weak password, OK keeps the dialog open and shows the SSID
        // hint.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ssidText).getVisibility());
        assertEquals(HotspotSettingsDialogPreference.BackgroundError, ((android.graphics.drawable.ColorDrawable) strength.getBackground()).getColor());

        // Generating fills in a password strong enough to drop the Too short rating. The value is
        // kept to compare with what gets saved.
        dialog.findViewById(R.id.generateNewPasswordButton).performClick();
        String generated = password.getText().toString();
        assertNotEquals("Too short", strength.getText().toString());
        ssid.setText("My Hotspot");
        // A longer name hides the SSID hint again.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ssidText).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // the controller hands the saved settings to the service
        assertEquals("My Hotspot", controller().getSettings().getSsid());
        assertEquals(generated, controller().getSettings().getPassword());
    }

    @Test
    public void timerDialogSavesAndTheCountdownFollows() {
        AlertDialog dialog = open("timerConfiguration");
        CheckBox enabled = (CheckBox) dialog.findViewById(R.id.autoDeactivateEnabled);
        NumberPicker minutes = (NumberPicker) dialog.findViewById(R.id.autoDeactivateMinutes);
        // Auto-deactivation starts off in fresh settings, so the minutes picker is disabled until
        // the box is checked.
        assertFalse(enabled.isChecked());
        assertFalse(minutes.isEnabled());

        enabled.setChecked(true);
        assertTrue(minutes.isEnabled());
        // 5000 is expected to be clamped to the picker's upper bound of 24 * 60 = 1440 minutes.
        minutes.setCurrent(5000);
        assertEquals(24 * 60, minutes.getCurrent());
        minutes.setCurrent(45);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(controller().getSettings().isAutoDeactivateEnabled());
        assertEquals(45, controller().getSettings().getAutoDeactivateMinutes());
        // Activating sharing arms the countdown with the saved 45 minutes.
        controller().setActive(true);
        assertTrue(controller().getAutoDeactivation().isArmed());
        assertEquals(45, controller().getAutoDeactivation().getMinutesToFire());
    }
}
