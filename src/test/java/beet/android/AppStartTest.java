/*
 * Starts MainActivity under Robolectric and checks the first screen: the toggle is off and the
 * sharing label reads "Inactive".
 */
package beet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainScreenShowsInactiveStatus() {
        // setupActivity takes the activity through create, start and resume before its views are
        // read.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleSwitch)).isChecked());
        assertEquals("Inactive", ((TextView) activity.findViewById(R.id.labelSharingLed)).getText().toString());
    }
}
