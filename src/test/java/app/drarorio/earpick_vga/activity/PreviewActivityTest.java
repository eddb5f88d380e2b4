/*
 * Robolectric tests that drive PreviewActivity against the camera on the local UDP port. Each test
 * calls connect(), opens the activity through an ActivityController from openPreview(), pushes
 * frames, voltage and accelerometer packets through `camera`, and then checks views, preferences
 * and system settings. Frames and sensor packets reach the activity on other threads, so most
 * checks poll with Phone.waitFor and a timeout instead of asserting at once. Orientation changes
 * are set through qualifiers and delivered with configurationChange.
 */
package app.drarorio.earpick_vga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.drarorio.earpick_vga.CameraCase;
import app.drarorio.earpick_vga.R;
import app.drarorio.earpick_vga.view.RotateTuner;
import standin.Phone;

public class PreviewActivityTest extends CameraCase {

    /**
     * Returns the bitmap on the preview screen, or null while the view holds no BitmapDrawable,
     * which lets callers wait for the first frame.
     */
    private static Bitmap shown(PreviewActivity preview) {
        ImageView screen = preview.findViewById(R.id.img_screen);
        return screen.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) screen.getDrawable()).getBitmap() : null;
    }

    @Test
    public void previewEnablesTheCameraShowsItsPicturesAndDisablesItOnClose() {
        connect();
        ActivityController<PreviewActivity> controller = openPreview();
        PreviewActivity preview = controller.get();
        // The camera turns on only when the app sends its enable command, so this proves the
        // activity enabled it on opening.
        assertTrue(Phone.waitFor(camera::isCameraOn, 3000));
        assertTrue(Phone.waitFor(() -> shown(preview) != null, 3000));

        Bitmap frame = shown(preview);
        // The decoded frame keeps the 64 by 48 size of the camera's pictures; its left side is red
        // and its right side blue, which the mirror check below relies on.
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
        assertTrue(Color.red(frame.getPixel(8, 24)) > 200 && Color.blue(frame.getPixel(8, 24)) < 60);
        assertTrue(Color.blue(frame.getPixel(56, 24)) > 200 && Color.red(frame.getPixel(56, 24)) < 60);

        // Tearing the activity down must send the disable command, which turns isCameraOn back to
        // false.
        controller.pause().stop().destroy();
        assertTrue(Phone.waitFor(() -> !camera.isCameraOn(), 3000));
    }

    /**
     * Sends the same sample eight times, with x = 10000·sin and z = 10000·cos of the angle; for 30
     * degrees that is x = 5000 and z = 8660.
     */
    private void tilt(double degrees) throws Exception {
        for (int i = 0; i < 8; i++)
            camera.sendAccelerometer((short) (10000 * Math.sin(Math.toRadians(degrees))), (short) 0,
                    (short) (10000 * Math.cos(Math.toRadians(degrees))));
    }

    /**
     * Sends only a down and an up event ten milliseconds apart, with no move in between, so the
     * tuner must take its change from the up position alone.
     */
    private static void drag(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void rollAndTunerOffsetRotateThePictureAndMirrorFlipsIt() throws Exception {
        connect();
        ActivityController<PreviewActivity> controller = openPreview();
        PreviewActivity preview = controller.get();
        ImageView screen = preview.findViewById(R.id.img_screen);
        tilt(30);
        // The screen turns against the roll: a 30 degree tilt gives a rotation of -30.
        assertTrue(Phone.waitFor(() -> Math.abs(screen.getRotation() + 30) < 0.5, 3000));

        RotateTuner tuner = preview.findViewById(R.id.tuner);
        // Dragging left by width / 6.3 pixels raises the value; on a 630 pixel wide tuner that is
        // a 100 pixel drag.
        drag(tuner, 100, 100 - tuner.getWidth() / 6.3f);   // one block: +10
        assertEquals(10, tuner.getValue(), 0.5);
        // The offset adds to the turned picture: 10 - 30 = -20 degrees.
        assertEquals(tuner.getValue() - 30, screen.getRotation(), 0.5);
        SharedPreferences preferences = preview.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The offset is already stored in the "preference" file under "roll_offset" while the
        // activity is still open.
        assertEquals(tuner.getValue(), preferences.getFloat("roll_offset", 0), 0);

        preview.findViewById(R.id.btn_mirror).performClick();
        // Mirroring flips the picture left to right, so the blue right side now shows at x = 8.
        assertTrue(Phone.waitFor(() -> Color.blue(shown(preview).getPixel(8, 24)) > 200, 3000));
        // While mirrored the rotation changes sign: 30 - 10 = 20 degrees.
        assertEquals(30 - tuner.getValue(), screen.getRotation(), 0.5);
        // A second click turns the mirror off again.
        preview.findViewById(R.id.btn_mirror).performClick();
        controller.pause().stop().destroy();

        // The reopened activity reads the stored offset back into its tuner and, once a frame is
        // shown, turns the screen by that offset minus the roll.
        PreviewActivity again = openPreview().get();
        assertEquals(preferences.getFloat("roll_offset", 0), ((RotateTuner) again.findViewById(R.id.tuner)).getValue(), 0);
        ImageView screenAgain = again.findViewById(R.id.img_screen);
        assertTrue(Phone.waitFor(() -> shown(again) != null && Math.abs(screenAgain.getRotation() - (tuner.getValue() - 30)) < 0.5, 3000));
    }

    @Test
    public void newTunerColourRedrawsItsScale() {
        connect();
        RotateTuner tuner = openPreview().get().findViewById(R.id.tuner);
        tuner.setColor(Color.RED);
        // Idling the main looper lets any redraw posted by setColor run before the tuner is drawn
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Bitmap drawn = Bitmap.createBitmap(tuner.getWidth(), tuner.getHeight(), Bitmap.Config.ARGB_8888);
        tuner.draw(new Canvas(drawn));
        // The mark of 10 lies width / 6.3 pixels right of the middle; for a 630 pixel wide tuner
        // it is at 315 + 100 = 415.
        int ten = tuner.getWidth() / 2 + (int) (tuner.getWidth() / 6.3f);   // the mark and label of 10
        boolean red = false;
        // Any red pixel in a five pixel band around that mark, over the full height, counts, so
        // the exact x of the line or label does not matter.
        for (int x = ten - 2; x <= ten + 2; x++)
            for (int y = 0; y < drawn.getHeight(); y++)
                red |= Color.red(drawn.getPixel(x, y)) > 200 && Color.green(drawn.getPixel(x, y)) < 60;
        assertTrue(red);
    }

    @Test
    public void lockHidesTheControlsAndRotateScreenRelaysOutBothWays() {
        connect();
        ActivityController<PreviewActivity> controller = openPreview();
        PreviewActivity preview = controller.get();
        View shutter = preview.findViewById(R.id.btn_shutter);
        // Lock leaves the controls INVISIBLE, not GONE, so the layout keeps their space.
        preview.findViewById(R.id.btn_lock).performClick();
        assertEquals(View.INVISIBLE, shutter.getVisibility());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.btn_back).getVisibility());
        preview.findViewById(R.id.btn_lock).performClick();
        assertEquals(View.VISIBLE, shutter.getVisibility());

        RotateTuner tuner = preview.findViewById(R.id.tuner);
        preview.findViewById(R.id.btn_rotate_screen).performClick();
        // The button only requests landscape; the configuration change that follows is delivered
        // by hand with new qualifiers.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preview.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        // In landscape the tuner stands at the right edge, and the screen's width follows its
        // height at 1:1.
        assertEquals(RotateTuner.VERTICAL_RIGHT, tuner.getOrientation());
        assertEquals("w,1:1", ((ConstraintLayout.LayoutParams) preview.findViewById(R.id.img_screen).getLayoutParams()).dimensionRatio);

        // Back in landscape returns to portrait and keeps the activity; only back in portrait
        // finishes it.
        pressBack(preview);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, preview.getRequestedOrientation());
        assertFalse(preview.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        assertEquals(RotateTuner.HORIZONTAL_BELOW, tuner.getOrientation());
        assertEquals("h,1:1", ((ConstraintLayout.LayoutParams) preview.findViewById(R.id.img_screen).getLayoutParams()).dimensionRatio);

        pressBack(preview);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void disconnectCoverFollowsTheConnectionAndTransmissionRestarts() throws Exception {
        connect();
        PreviewActivity preview = openPreview().get();
        View cover = preview.findViewById(R.id.img_disconnect_cover);
        // The cover stays hidden while the Wi-Fi link holds.
        assertEquals(View.INVISIBLE, cover.getVisibility());

        Phone.wifiLost(app);
        // Losing Wi-Fi shows the cover at once, with no wait.
        assertEquals(View.VISIBLE, cover.getVisibility());

        camera.close();   // the camera lost its link too and waits for enable again
        // close returns only after the old socket has freed port 20001, so newCamera() can bind
        // it; the new camera starts with the camera off.
        camera = newCamera();
        Phone.wifiConnected(app, "EarpickVGA");
        assertTrue(Phone.waitFor(() -> cover.getVisibility() == View.INVISIBLE, 5000));
        // Because the new camera starts off, this proves the app sent enable again after the
        // reconnect, rather than only hiding the cover.
        assertTrue(Phone.waitFor(camera::isCameraOn, 3000));
    }

    @Test
    public void brightnessIsRaisedWhileShownAndRestoredAfterwards() {
        ContentResolver settings = app.getContentResolver();
        // Manual mode with a brightness of 100 gives a known value to restore.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        connect();
        ActivityController<PreviewActivity> controller = openPreview();
        // The value set while shown differs from the 100 saved, so the restore after pause is
        // visible.
        assertEquals(229, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, 0));
        controller.pause();
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, 0));

        // Denying the write-settings operation makes the next resume leave the brightness alone
        // and show a dialog instead.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        controller.resume();
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Sends one voltage packet in millivolts and waits until the battery text shows the expected
     * percentage.
     */
    private void voltage(PreviewActivity preview, int millivolts, String shown) throws Exception {
        camera.sendVoltage(millivolts);
        TextView text = preview.findViewById(R.id.txt_battery);
        assertTrue(Phone.waitFor(() -> text.getText().toString().equals(shown), 3000));
    }

    @Test
    public void batteryIconTextBlinkAndLowBatteryAlert() throws Exception {
        connect();
        PreviewActivity preview = openPreview().get();
        View alert = preview.findViewById(R.id.alert_low_battery);
        View battery = preview.findViewById(R.id.img_battery);

        // The level shown follows the mean of the readings sent in this test, not the latest one:
        // (3640 + 3500 + 4200 + 3000) / 4 = 3585, so the final 3000 still reads 10%.
        voltage(preview, 3640, "20%");   // 20: no blink, and no alert yet
        assertEquals(R.drawable.battery_2, icon(preview, R.id.img_battery));
        assertEquals(null, battery.getAnimation());
        assertEquals(View.INVISIBLE, alert.getVisibility());

        voltage(preview, 3500, "10%");   // average 3570: 10 blinks and slides the alert in
        assertEquals(R.drawable.battery_0_red_1, icon(preview, R.id.img_battery));
        assertTrue(battery.getAnimation() != null);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The alert slides out by itself within seven seconds of the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.INVISIBLE, alert.getVisibility());

        voltage(preview, 4200, "40%");   // average 3780: 40 stops the blink
        assertEquals(R.drawable.battery_4, icon(preview, R.id.img_battery));
        assertEquals(null, battery.getAnimation());

        voltage(preview, 3000, "10%");   // average 3585: low again within 30 s, no alert
        assertEquals(View.INVISIBLE, alert.getVisibility());
    }
}
