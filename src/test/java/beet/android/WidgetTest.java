/*
 * Checks the home-screen widget end to end: BeetWidgetProvider asks for BeetWidgetService to be
 * started, the test runs that start itself, and the service fills the widget's views from the
 * shared TetheringController. Clicking the off switch activates sharing and flips which switch is
 * visible. Clicking the glass opens MainActivity.
 */
package beet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import beet.android.widget.BeetWidgetProvider;
import beet.android.widget.BeetWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /** Runs the service start that the provider asked for, as the system would. */
    private void runStartedService() {
        // Robolectric records service starts instead of running them. The next recorded intent is
        // taken and handed to a service built here, with flags 0 and start id 1.
        Intent intent = shadowOf(application).getNextStartedService();
        Robolectric.buildService(BeetWidgetService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshToggleAndGlass() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
        // Creating the widget runs the provider's update, which asks for the service start
        // consumed right after.
        int id = widgets.createWidget(BeetWidgetProvider.class, R.layout.widget);
        runStartedService();
        // Gives a view built from the widget's current remote views, so it is fetched again after
        // each update.
        View view = widgets.getViewFor(id);
        assertEquals("Inactive", ((TextView) view.findViewById(R.id.labelSharingLed)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.switchOff).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.switchOn).getVisibility());

        // The provider then asks for another service start, which must also be run before the new
        // state shows.
        view.findViewById(R.id.switchOff).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertTrue(((BeetApplication) application).getTetheringController().isActive());
        view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.switchOn).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.switchOff).getVisibility());
        // Same status as the main screen, since both read the one controller.
        assertEquals("Hotspot not available on this system", ((TextView) view.findViewById(R.id.labelSharingLed)).getText().toString());

        view.findViewById(R.id.glass).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }
}
