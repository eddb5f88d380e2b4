/*
 * Tests JPEGFactory, which joins the chunks given to processRawData into frames running from an
 * FFD8 head to an FFD9 tail. It checks each frame against the announced size before calling back.
 * The callback copies size() bytes of each frame into the list.
 */
package app.drarorio.earpick_vga.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JPEGFactoryTest {

    private final List<byte[]> frames = new ArrayList<>();
    private final JPEGFactory factory = new JPEGFactory();

    {
        factory.setCallback(jpeg -> frames.add(Arrays.copyOf(jpeg.bytes(), jpeg.size())));
    }

    static byte[] frame(int length) {
        byte[] f = new byte[length];
        // The body bytes run from 0 to 199, so they never hold FF, and no marker appears except
        // the head and tail set below.
        for (int i = 2; i < length - 2; i++) f[i] = (byte) (i % 200);
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xD8;
        f[length - 2] = (byte) 0xFF;
        f[length - 1] = (byte) 0xD9;
        return f;
    }

    private void feed(byte[] data, int from, int to, int size) {
        // Copies the range so each chunk starts at offset 0 of its own array.
        factory.processRawData(Arrays.copyOfRange(data, from, to), 0, to - from, size);
    }

    @Test
    public void frameSplitAcrossPacketsAndAcrossItsTailMarkerIsRebuilt() {
        byte[] jpeg = frame(700);
        feed(jpeg, 0, 300, jpeg.length);
        feed(jpeg, 300, 699, jpeg.length);   // ends on the marker's FF
        byte[] tail = {(byte) 0xD9, 0x00};   // the marker's D9 opens the next packet
        // The trailing 00 after D9 is not part of the frame.
        factory.processRawData(tail, 0, tail.length, jpeg.length);

        assertEquals(1, frames.size());
        assertArrayEquals(jpeg, frames.get(0));
    }

    @Test
    public void frameOfAnotherLengthThanAnnouncedIsDropped() {
        byte[] jpeg = frame(400);
        // The same 400 bytes are dropped when announced as 401 and pass when announced as 400.
        feed(jpeg, 0, 400, 401);
        feed(jpeg, 0, 400, 400);

        assertEquals(1, frames.size());
        assertArrayEquals(jpeg, frames.get(0));
    }

    @Test
    public void newHeadInsideAFrameStartsTheFrameAgain() {
        byte[] broken = frame(300);
        byte[] jpeg = frame(200);
        feed(broken, 0, 150, 200);
        // The second head restarts assembly, so the 150 bytes of the broken frame are dropped.
        feed(jpeg, 0, 200, 200);

        assertEquals(1, frames.size());
        assertArrayEquals(jpeg, frames.get(0));
    }
}
