/*
 * Sets the app-server property before the activity is built, so the app reads the stub's address
 * when it starts. The test then waits until the news WebView has loaded a URL and stops the stub.
 * After that it reads each status view and renders the window's decor view into a bitmap.
 */
package beet.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import appserver.AppServerStub;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, as the launcher starts it: BeetApplication, then MainActivity.
 * The app's server is the stand-in AppServerStub on this machine. Prints what the main screen shows
 * and writes its picture to target/main-screen.png.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppServerStub server = new AppServerStub(0);
        // Must be set before the activity exists, since the app reads it while starting.
        System.setProperty("beet.appServer", server.getBase());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume, and visible attaches the window so the decor view
        // has a size to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        WebView news = (WebView) activity.findViewById(R.id.webView);
        // Up to 100 waits of 100 ms (about ten seconds), idling the main looper each time so the
        // page load the app queued can run; the loop ends as soon as a URL has been loaded, and if
        // none loads, News prints null.
        for (int i = 0; i < 100 && shadowOf(news).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Stopped before printing, because the printout reads only what the views already hold.
        server.stop();

        System.out.println("Switch:       " + (((ToggleButton) activity.findViewById(R.id.toggleSwitch)).isChecked() ? "on" : "off"));
        System.out.println("Connectivity: " + text(activity, R.id.labelConnectivityLed));
        System.out.println("Sharing:      " + text(activity, R.id.labelSharingLed));
        System.out.println("Devices:      " + text(activity, R.id.connectedDevices));
        System.out.println("Throughput:   " + text(activity, R.id.throughput));
        System.out.println("Volume:       " + text(activity, R.id.volume));
        System.out.println("News:         " + shadowOf(news).getLastLoadedUrl());

        View screen = activity.getWindow().getDecorView();
        // Under the NATIVE graphics mode, draw produces real pixels; the bitmap takes the decor
        // view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:       target/main-screen.png");
    }

    private static String text(MainActivity activity, int id) {
        // Casts to TextView, so each id passed in must name a TextView or a subclass of it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
