/*
 * Tests the roll filter, which takes raw accelerometer samples through input and returns the roll
 * in degrees through get; tilt builds samples of length 10000 at the given angle.
 */
package app.drarorio.earpick_vga.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MotionRollFilterTest {

    private final MotionRollFilter filter = new MotionRollFilter();

    /** One accelerometer sample whose roll is the given angle, as the device reports it. */
    private void tilt(double degrees, int times) {
        for (int i = 0; i < times; i++)
            filter.input((short) (10000 * Math.sin(Math.toRadians(degrees))), (short) 0,
                    (short) (10000 * Math.cos(Math.toRadians(degrees))));
    }

    @Test
    public void outliersAreRejectedUntilFourInARowStartAFreshHistory() {
        tilt(10, 10);
        // Ten steady samples settle the roll on their angle.
        assertEquals(10, filter.get(), 0.5);

        tilt(60, 3);
        // A jump from 10 to 60 degrees is treated as an outlier for the first three samples, and
        // the roll stays at 10.
        assertEquals(10, filter.get(), 0.5);

        tilt(60, 2);   // the fourth rejection clears the history, the fifth starts it again
        tilt(60, 5);
        assertEquals(60, filter.get(), 0.5);
    }

    @Test
    public void rollFreezesWhileShakingAndFollowsAgainWhenSteady() {
        tilt(10, 10);
        // Thirty samples swinging between 0 and 20 degrees count as shaking and freeze the roll.
        for (int i = 0; i < 30; i++) tilt(i % 2 == 0 ? 0 : 20, 1);
        float frozen = filter.get();

        tilt(40, 1);
        tilt(45, 3);
        // Still frozen: four samples after the shaking are not enough to follow them.
        assertEquals(frozen, filter.get(), 0.01);

        tilt(45, 40);
        // Forty steady samples release the roll, which then follows the new angle.
        assertEquals(45, filter.get(), 0.5);
    }
}
