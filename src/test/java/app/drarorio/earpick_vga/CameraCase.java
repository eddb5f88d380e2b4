package app.drarorio.earpick_vga;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.drarorio.earpick_vga.activity.MainActivity;
import app.drarorio.earpick_vga.activity.PreviewActivity;
import app.drarorio.earpick_vga.application.Earpick;
import app.drarorio.earpick_vga.common.EarpickDevice;
import standin.CameraStandIn;
import standin.Phone;

/** The app on the phone with the camera stand-in beside it, as the jobs run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraCase {
    protected CameraStandIn camera;
    protected Earpick app;
    protected EarpickDevice device;
    protected ActivityController<MainActivity> homeController;
    protected MainActivity home;

    @Before
    public void startApp() throws Exception {
        camera = newCamera();
        app = (Earpick) RuntimeEnvironment.getApplication();
        device = app.getDevice();
        Phone.grantPermissions(app);
        Phone.installMediaFramework();
        Phone.installMediaStore();
        homeController = Robolectric.buildActivity(MainActivity.class).setup();
        home = homeController.get();
    }

    @After
    public void stopApp() {
        device.release();
        camera.close();
        // the device's port is free once its receiving thread has let go of the socket
        Phone.waitFor(() -> {
            try (DatagramSocket socket = new DatagramSocket(EarpickDevice.RX_PORT)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        }, 3000);
    }

    /** The camera stand-in with its 64x48 picture, red on the left and blue on the right. */
    protected static CameraStandIn newCamera() throws IOException {
        return new CameraStandIn().settings(1, 15, 64, 48, 1, 2).addJpeg(jpeg(Color.RED, Color.BLUE));
    }

    /** The drawable resource an image view or button shows. */
    public static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A 64x48 JPEG, its left half one colour and its right half another. */
    public static byte[] jpeg(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        new Canvas(bitmap).drawRect(32, 0, 64, 48, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The back key pressed and released. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Wi-Fi connects and the home screen shows the camera connected. */
    protected void connect() {
        Phone.wifiConnected(app, "EarpickVGA");
        assertTrue(Phone.waitFor(() -> icon(home, R.id.btn_start) == R.drawable.btn_start, 5000));
    }

    /** The start button opens the preview, which the home screen leaves for. */
    protected ActivityController<PreviewActivity> openPreview() {
        home.findViewById(R.id.btn_start).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        homeController.pause();
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup();
    }
}
