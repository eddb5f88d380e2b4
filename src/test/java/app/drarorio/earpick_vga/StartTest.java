package app.drarorio.earpick_vga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.drarorio.earpick_vga.activity.MainActivity;
import app.drarorio.earpick_vga.application.Earpick;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void releaseDevice() {
        ((Earpick) RuntimeEnvironment.getApplication()).getDevice().release();
    }

    @Test
    public void appStartsOnTheDisconnectedHomeScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Earpick);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.txt_wifi_state)).getText().toString());
        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.txt_battery)).getText().toString());
        assertEquals("App v1.0", ((TextView) activity.findViewById(R.id.txt_version)).getText().toString());
        ImageButton start = activity.findViewById(R.id.btn_start);
        assertEquals(R.drawable.start_disabled, shadowOf(start.getDrawable()).getCreatedFromResId());
        ImageView state = activity.findViewById(R.id.img_connection_state);
        assertEquals(R.drawable.device_disconnected, shadowOf(state.getBackground()).getCreatedFromResId());
        AnimationDrawable animation = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.conn_anim);
        assertEquals(2, animation.getNumberOfFrames());
    }
}
