package beet.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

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
 * Prints what the main screen shows and writes its picture to target/main-screen.png.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        // lets the news check fall back to the bundled page
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();

        System.out.println("Switch:       " + (((ToggleButton) activity.findViewById(R.id.toggleSwitch)).isChecked() ? "on" : "off"));
        System.out.println("Connectivity: " + text(activity, R.id.labelConnectivityLed));
        System.out.println("Sharing:      " + text(activity, R.id.labelSharingLed));
        System.out.println("Devices:      " + text(activity, R.id.connectedDevices));
        System.out.println("Throughput:   " + text(activity, R.id.throughput));
        System.out.println("Volume:       " + text(activity, R.id.volume));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:       target/main-screen.png");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
