/*
 * Drives MainActivity under Robolectric and checks that the screen follows the TetheringController
 * held by BeetApplication. It covers the toggle, the status lights and labels, the password
 * reveal, the volume reset, the auto-deactivation countdown and its extend dialog, the alarm that
 * switches sharing off, the menu intents and the news web view. Each test builds the activity with
 * start(), then acts through views or the controller, and calls idle() so that posted main-looper
 * work runs before it asserts. The controller lives in the application, so whatever is changed
 * through it shows on screen after the next idle().
 */
package beet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import appserver.AppServerStub;

import bamboo.core.helpers.StringHelpers;
import bamboo.core.i18n.Formatting;

import beet.android.service.Amount;
import beet.android.service.TetheringController;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by start(). The helpers below read views and the application through it, so they may
     * only be called after start().
     */
    private MainActivity activity;

    private MainActivity start() {
        // setupActivity runs create, start and resume. The idle afterwards drains work posted
        // during startup, so the first assertions see the refreshed screen.
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    private TetheringController controller() {
        // Returns the application-wide controller. Tests drive it directly and read back what the
        // activity shows.
        return ((BeetApplication) activity.getApplication()).getTetheringController();
    }

    private static void idle() {
        // Robolectric's paused main looper runs posted work only when asked to. This runs
        // everything that is due now and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void clickLink(int id) {
        // Link labels carry a ClickableSpan rather than a click listener, so performClick would
        // not reach it. The first span found over the whole text is invoked directly, whatever the
        // label's visibility.
        TextView link = (TextView) activity.findViewById(id);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        idle();
    }

    private static void saveSettings(boolean autoDeactivate, int minutes) {
        // Loads the stored settings, changes only the two auto-deactivation fields and saves them
        // back, so the stored name and password stay as they were.
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        beet.android.service.Settings settings = storage.loadSettings();
        settings.setAutoDeactivateEnabled(autoDeactivate);
        settings.setAutoDeactivateMinutes(minutes);
        storage.saveSettings(settings);
    }

    @Test
    public void switchTurnsHotspotOnAndTheLightsFollow() {
        start();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleSwitch);
        // performClick flips the checked state and fires the listener, which activates the
        // controller, as the assertions below require.
        toggle.performClick();
        idle();
        assertTrue(controller().isActive());
        assertTrue(toggle.isChecked());
        // SDK 35 has no setWifiApEnabled: the code's own status says so
        assertEquals("Hotspot not available on this system", text(R.id.labelSharingLed));
        // getCreatedFromResId reports which drawable resource the ImageView shows, here the error
        // light that goes with that status.
        assertEquals(R.drawable.led_error, shadowOf(((ImageView) activity.findViewById(R.id.imageSharingLed)).getDrawable()).getCreatedFromResId());

        toggle.performClick();
        idle();
        assertFalse(controller().isActive());
        assertEquals("Inactive", text(R.id.labelSharingLed));
        // the countdown is not armed, so asking for it switches nothing off
        controller().getAutoDeactivation().getMinutesToFire();
        idle();
        // No toast means nothing switched the hotspot off automatically, since such a switch-off
        // shows a toast, as alarmTurnsHotspotOff checks.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusLightsShowTheUpstreamNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // The operator name is set before start(), so the first refresh already reads it.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        start();
        // With no network set up, Robolectric's default active network is a connected mobile one,
        // hence the carrier name and the OK light.
        assertEquals("Connected to Carrier", text(R.id.labelConnectivityLed));
        assertEquals(R.drawable.led_ok, shadowOf(((ImageView) activity.findViewById(R.id.imageConnectivityLed)).getDrawable()).getCreatedFromResId());

        // a Wi-Fi upstream cannot be shared
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // newInstance takes the detailed state, type, subtype, availability and state. Here it is
        // a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Makes the controller read the network again. The idle lets its posted update reach the
        // views.
        controller().requestRapidUpdates();
        idle();
        // Even though the Wi-Fi network is connected, the light shows connecting, not OK.
        assertEquals(R.drawable.led_connecting, shadowOf(((ImageView) activity.findViewById(R.id.imageConnectivityLed)).getDrawable()).getCreatedFromResId());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        controller().requestRapidUpdates();
        idle();
        assertEquals("Connecting...", text(R.id.labelConnectivityLed));

        // stats show only while sharing is OK
        assertEquals("", text(R.id.throughput));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.resetVolume).getVisibility());
        // Trace: 2,500,000 Bytes after rescale(5) is expected to print as 2,500 KBytes, that is in
        // thousands with a K prefix and grouped digits.
        Amount volume = new Amount(2500000, "Bytes");
        volume.rescale(5);
        assertEquals("2,500 KBytes", activity.getInjector().getInstance(Formatting.class).format(volume));
    }

    @Test
    public void showPasswordForTenSeconds() {
        start();
        // The link reveals the password view, filled with the controller's current password.
        clickLink(R.id.showPassword);
        TextView password = (TextView) activity.findViewById(R.id.password);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(controller().getSettings().getPassword(), password.getText().toString());
        // Without this check, an empty password on both sides would pass the equality above.
        assertFalse(password.getText().toString().isEmpty());

        // Advances the clock by ten seconds and runs what came due, including the task that hides
        // the password and brings the link back.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, password.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showPassword).getVisibility());
    }

    @Test
    public void resetVolume() {
        // Writes the volume straight into the shared preferences. commit is synchronous, so the
        // value is stored before onCreate reads it.
        new Storage(RuntimeEnvironment.getApplication()).getSharedPreferences().edit()
                .putLong("connectivityVolumeBytes", 5000).commit();
        // the controller reads the stored volume when the application starts
        RuntimeEnvironment.getApplication().onCreate();
        start();
        // Delta 0: the stored 5000 bytes must come back unchanged.
        assertEquals(5000, controller().getConnectivityStatus().getVolume().getValue(), 0);
        clickLink(R.id.resetVolume);
        // The reset shows in the status only after the controller's next update has run.
        controller().requestRapidUpdates();
        idle();
        assertEquals(0, controller().getConnectivityStatus().getVolume().getValue(), 0);
    }

    @Test
    public void extendDialogAddsMinutes() {
        // The countdown is enabled at 30 minutes before start(), so activating sharing arms it.
        saveSettings(true, 30);
        start();
        controller().setActive(true);
        idle();
        assertEquals("Switching off in 30 minutes", text(R.id.autoDeactivateInfoLabel));

        clickLink(R.id.autoDeactivateExtendLabel);
        // ShadowAlertDialog keeps the most recently shown dialog, which is the one the link just
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.autoDeactivateMinutes)).setText("10");
        // Trace: 30 minutes left plus the 10 typed gives 40. The clock does not move, because
        // idle() runs only what is due.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(40, controller().getAutoDeactivation().getMinutesToFire());

        // an empty field falls back to 15 minutes
        clickLink(R.id.autoDeactivateExtendLabel);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.autoDeactivateMinutes)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Trace: 40 plus the 15-minute fallback gives 55.
        assertEquals(55, controller().getAutoDeactivation().getMinutesToFire());

        clickLink(R.id.autoDeactivateExtendLabel);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.autoDeactivateMinutes)).setText("99");
        // Cancel discards the typed 99, so the countdown stays at 55 and the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(55, controller().getAutoDeactivation().getMinutesToFire());
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(instrumentedPackages = "beet.android.service") // its System.currentTimeMillis follows the clock
    public void alarmTurnsHotspotOff() {
        // One minute keeps the countdown short enough that advancing the clock by one minute
        // reaches it.
        saveSettings(true, 1);
        start();
        controller().setActive(true);
        idle();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The clock moves first, so code in beet.android.service that reads the current time sees
        // the minute gone when the alarm fires.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Delivers the next scheduled alarm at once instead of waiting for its time.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        assertFalse(controller().isActive());
        assertEquals("The hotspot was turned off", ShadowToast.getTextOfLatestToast());
        // The toggle must follow the controller back to off.
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleSwitch)).isChecked());
    }

    @Test
    public void menuOpensSettingsShareAndHelp() {
        start();
        // clickMenuItem runs the activity's menu handling. getNextStartedActivity consumes the
        // intent it started, so each check sees only the latest one.
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        // The share link is this prefix followed by a query string, carrying the hotspot's name
        // and password, in URL-safe Base64.
        String prefix = "http://127.0.0.1:9/sh/";
        assertTrue(share.getDataString().startsWith(prefix));
        // Android's Base64 inserts line breaks unless NO_WRAP is given, and a break would split
        // the URL.
        assertFalse(share.getDataString().contains("\n"));
        // Decodes everything after the prefix and splits it into parameters. Name and password
        // must match the controller's settings.
        Map<String, String> query = StringHelpers.toParams(new String(Base64.decode(share.getDataString().substring(prefix.length()), Base64.URL_SAFE)));
        assertEquals(controller().getSettings().getSsid(), query.get("name"));
        assertEquals(controller().getSettings().getPassword(), query.get("password"));

        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals("http://127.0.0.1:9/app/android-help.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newsViewLoadsTheServersPageElseTheBundledOne() throws Exception {
        start();
        // With no server set, the app loads the bundled English page from its assets.
        assertEquals("file:///android_asset/html/info_en.html", waitForPage());

        // Port 0 lets the system pick a free port. getBase gives the address to hand to the app.
        AppServerStub server = new AppServerStub(0);
        String saved = System.getProperty("beet.appServer");
        // beet.appServer points the app at the local server. The next start() builds a fresh
        // activity that picks it up.
        System.setProperty("beet.appServer", server.getBase());
        try {
            start();
            assertEquals(server.getBase() + "/app/news.html", waitForPage());
            // The app must have stored a device token once it has reached the server.
            assertNotNull(new Storage(activity).getSharedPreferences().getString("deviceToken", null));
        } finally {
            System.setProperty("beet.appServer", saved);
            server.stop();
        }
    }

    private String waitForPage() throws InterruptedException {
        // Polls up to 100 rounds of a 100 ms sleep plus idle(), about ten seconds, until the
        // WebView has loaded a URL. It returns null if none came, which fails the caller's
        // assertion.
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }
}
