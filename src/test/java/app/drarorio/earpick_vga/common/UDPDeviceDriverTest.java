/*
 * Tests how UDPDeviceDriver assembles JPEG frames from 01 packets. packets() builds those packets
 * the way the camera does, and startedDriver() collects each decoded Bitmap through the callback.
 * receivePacket takes the packets directly, without a socket.
 */
package app.drarorio.earpick_vga.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.drarorio.earpick_vga.CameraCase;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UDPDeviceDriverTest {

    private final List<Bitmap> frames = new ArrayList<>();

    /** Splits the image in `01` packets with the given ids, as the camera sends it. */
    static List<byte[]> packets(byte[] image, int... ids) {
        List<byte[]> packets = new ArrayList<>();
        // The chunk is one byte more than the even share, so the ids cover the whole image; 1000
        // bytes over 3 ids gives 334, 334 and 332.
        int chunk = image.length / ids.length + 1;
        for (int n = 0; n < ids.length; n++) {
            int from = n * chunk, len = Math.min(chunk, image.length - from);
            byte[] p = new byte[7 + len];
            p[0] = 1;
            // Four bytes of packet id, then two of image size, both big-endian; only the low 16
            // bits of the length fit.
            p[1] = (byte) (ids[n] >> 24);
            p[2] = (byte) (ids[n] >> 16);
            p[3] = (byte) (ids[n] >> 8);
            p[4] = (byte) ids[n];
            p[5] = (byte) (image.length >> 8);
            p[6] = (byte) image.length;
            System.arraycopy(image, from, p, 7, len);
            packets.add(p);
        }
        return packets;
    }

    private UDPDeviceDriver startedDriver() {
        UDPDeviceDriver driver = new UDPDeviceDriver(RuntimeEnvironment.getApplication(), 64, 48, 15, 512000);
        // Only onFrame matters here; the other callbacks are left empty.
        driver.setCallback(new DeviceDriver.DeviceDriverCallback() {
            public void onFrame(Bitmap b) { frames.add(b); }
            public void onTakePhotoResult(int result) { }
            public void onRequestSendCommand(CtrlCommand cmd) { }
            public void onRecordStateChange(int state) { }
        });
        driver.start();
        return driver;
    }

    @Test
    public void packetIdGapDropsThePartialFrame() {
        UDPDeviceDriver driver = startedDriver();
        // the red image comes whole, but its ids skip one: it is dropped all the same
        List<byte[]> sent = new ArrayList<>(packets(CameraCase.jpeg(Color.RED, Color.RED), 1, 3));
        sent.addAll(packets(CameraCase.jpeg(Color.BLUE, Color.BLUE), 4, 5, 6));
        for (byte[] p : sent) driver.receivePacket(p, 0, p.length);
        driver.stop();

        // Only the blue frame, with consecutive ids 4 to 6, is decoded.
        assertEquals(1, frames.size());
        assertEquals(64, frames.get(0).getWidth());
        int pixel = frames.get(0).getPixel(32, 24);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void packetsInsideALargerBufferEndWhereTheirSizeSays() {
        UDPDeviceDriver driver = startedDriver();
        for (byte[] p : packets(CameraCase.jpeg(Color.GREEN, Color.GREEN), 1, 2, 3)) {
            // The offset and length passed to receivePacket bound the packet, so the fifteen
            // trailing bytes must not count.
            byte[] buffer = new byte[p.length + 20];   // five bytes before the packet, fifteen after
            System.arraycopy(p, 0, buffer, 5, p.length);
            driver.receivePacket(buffer, 5, p.length);
        }
        driver.stop();

        // All three packets join into one green frame.
        assertEquals(1, frames.size());
        assertTrue(Color.green(frames.get(0).getPixel(32, 24)) > 200);
    }
}
