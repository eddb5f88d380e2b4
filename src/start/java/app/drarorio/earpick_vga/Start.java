/*
 * Runs the app once under Robolectric so its home screen can be seen, and checks nothing. It
 * grants the permissions, installs the media framework and MediaStore through Phone, and launches
 * MainActivity the way the launcher would. It then reports Wi-Fi connected and waits for the
 * device to connect and report its battery. Finally it prints the screen's texts and writes a PNG
 * of the window.
 */
package app.drarorio.earpick_vga;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.drarorio.earpick_vga.activity.MainActivity;
import app.drarorio.earpick_vga.application.Earpick;
import app.drarorio.earpick_vga.common.EarpickDevice;
import standin.Phone;

/**
 * The start: runs the app in its host. Robolectric creates the app from the manifest; this
 * launches MainActivity and does the phone's part, with the camera stand-in already running.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Earpick app = (Earpick) RuntimeEnvironment.getApplication();
        Phone.grantPermissions(app);
        Phone.installMediaFramework();
        Phone.installMediaStore();
        // ACTION_MAIN with the launcher category, limited to this package, is the intent the
        // home-screen launcher sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Phone.wifiConnected(app, "EarpickVGA");
        EarpickDevice device = app.getDevice();
        // The run does not stop if the connection fails within ten seconds; the result is printed
        // below instead.
        boolean connected = Phone.waitFor(() -> device.getConnState() == EarpickDevice.STATE_CONNECTED, 10000);
        // The result of this wait is ignored, so the battery line shows whatever the screen has
        // after at most three seconds.
        Phone.waitFor(() -> device.getBattery() > 0, 3000);

        System.out.println("Wi-Fi:      " + text(home, R.id.txt_wifi_state));
        System.out.println("Battery:    " + text(home, R.id.txt_battery));
        System.out.println("Connection: " + (connected ? "connected" : "not connected"));
        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and writing fails if its target folder
        // does not exist.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:     " + png.getAbsolutePath());
        // The device is released here, as CameraCase's stopApp does after each test.
        device.release();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
