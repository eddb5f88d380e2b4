/*
 * Tests the home screen: its starting disconnected state, connecting and disconnecting as Wi-Fi
 * events arrive, a failed verification, the battery text, the buttons that open the preview, Wi-Fi
 * settings and the album, the hidden firmware-version toggle, and exiting on a double back. The
 * connection shows in two images: the start button's icon and the connection-state view's
 * background. assertImages checks both by the resource each drawable was created from.
 */
package app.drarorio.earpick_vga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.drarorio.earpick_vga.CameraCase;
import app.drarorio.earpick_vga.R;
import app.drarorio.earpick_vga.common.EarpickDevice;
import standin.Phone;

public class MainActivityTest extends CameraCase {

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void assertImages(int start, int state) {
        assertEquals(start, icon(home, R.id.btn_start));
        // The background's resource id is read through its shadow, the same way icon reads an
        // image view's drawable.
        assertEquals(state, shadowOf(home.findViewById(R.id.img_connection_state).getBackground()).getCreatedFromResId());
    }

    @Test
    public void appStartsOnTheDisconnectedHomeScreen() {
        assertEquals(home.getString(R.string.wifi_state_disconnected), text(R.id.txt_wifi_state));
        // When disconnected, the battery field shows the same disconnected text as the Wi-Fi
        // field.
        assertEquals(home.getString(R.string.wifi_state_disconnected), text(R.id.txt_battery));
        assertEquals("App v1.0", text(R.id.txt_version));
        assertImages(R.drawable.start_disabled, R.drawable.device_disconnected);
        AnimationDrawable animation = (AnimationDrawable) home.getResources().getDrawable(R.drawable.conn_anim);
        // The connection animation has two frames.
        assertEquals(2, animation.getNumberOfFrames());
    }

    @Test
    public void connectsThroughVerifyAndHandshakeAndDisconnectsWhenWifiIsLost() {
        connect();
        assertEquals(EarpickDevice.STATE_CONNECTED, device.getConnState());
        assertEquals("EarpickVGA", text(R.id.txt_wifi_state));
        assertEquals(home.getString(R.string.battery_state_waiting), text(R.id.txt_battery));
        assertImages(R.drawable.btn_start, R.drawable.device_connected);

        Phone.wifiLost(app);
        // The state is checked without waiting, so losing Wi-Fi must disconnect at once.
        assertEquals(EarpickDevice.STATE_DISCONNECTED, device.getConnState());
        assertEquals(home.getString(R.string.wifi_state_disconnected), text(R.id.txt_wifi_state));
        assertImages(R.drawable.start_disabled, R.drawable.device_disconnected);
    }

    @Test
    public void deviceWhosePortIsTakenConnectsFromAnotherPort() {
        // A second device starts while the app's own device holds RX_PORT; it must still connect,
        // and finally releases it even if the wait fails.
        EarpickDevice second = new EarpickDevice(app);   // the app's own device holds the port
        try {
            second.notifyWiFiStateChange(true);
            assertTrue(Phone.waitFor(() -> second.getConnState() == EarpickDevice.STATE_CONNECTED, 5000));
        } finally {
            second.release();
        }
    }

    @Test
    public void wrongCipherShowsVerifyFailed() {
        // With the wrong cipher, verification fails: a toast appears and every connected indicator
        // stays off.
        camera.wrongCipher(true);
        Phone.wifiConnected(app, "EarpickVGA");
        String failed = home.getString(R.string.alert_device_verify_failed);
        assertTrue(Phone.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertImages(R.drawable.start_disabled, R.drawable.device_disconnected);
        assertFalse(device.getConnState() == EarpickDevice.STATE_CONNECTED);
    }

    @Test
    public void batteryShowsTheAverageOfTheVoltagePackets() throws Exception {
        connect();
        camera.sendVoltage(4150);
        // A single 4150 packet reads as 100%.
        assertTrue(Phone.waitFor(() -> text(R.id.txt_battery).equals("100%"), 3000));
        camera.sendVoltage(3650);   // average 3900: 57, shown in steps as 60
        assertTrue(Phone.waitFor(() -> text(R.id.txt_battery).equals("60%"), 3000));
    }

    @Test
    public void startOpensThePreviewOnlyWhenConnected() {
        home.findViewById(R.id.btn_start).performClick();
        // Without a connection, start only toasts and launches nothing.
        assertEquals(home.getString(R.string.alert_device_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        connect();
        home.findViewById(R.id.btn_start).performClick();
        assertEquals(PreviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAndAlbumButtonsOpenTheirScreens() {
        home.findViewById(R.id.btn_go_setting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        home.findViewById(R.id.btn_album).performClick();
        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
    }

    @Test
    public void threeQuickTapsOnTheHiddenButtonToggleTheFirmwareVersion() {
        connect();
        // Three taps show the firmware version. The next two taps change nothing, and the third
        // tap of that second round hides it again.
        for (int i = 0; i < 3; i++) home.findViewById(R.id.btn_ghost).performClick();
        assertEquals("App v1.0 / Firmware v1.2", text(R.id.txt_version));
        for (int i = 0; i < 2; i++) home.findViewById(R.id.btn_ghost).performClick();
        assertEquals("App v1.0 / Firmware v1.2", text(R.id.txt_version));
        home.findViewById(R.id.btn_ghost).performClick();
        assertEquals("App v1.0", text(R.id.txt_version));
    }

    @Test
    public void backTwiceExits() {
        pressBack(home);
        // The first back only shows the hint; the second back finishes the activity.
        assertEquals(home.getString(R.string.hint_click_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        pressBack(home);
        assertTrue(home.isFinishing());
    }
}
