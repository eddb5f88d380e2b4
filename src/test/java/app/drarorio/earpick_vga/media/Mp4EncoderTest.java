/*
 * Tests Mp4Encoder with a media framework and MediaStore installed by Phone. Frames given to
 * sendFrame are written only while recording, and the state callback reports ENCODER_START and
 * ENCODER_STOP. The single saved video is read back to count its bytes.
 */
package app.drarorio.earpick_vga.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.drarorio.earpick_vga.util.FileUtil;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Mp4EncoderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States can arrive on another thread while the test polls them, so the list is a
     * CopyOnWriteArrayList.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);

    private Mp4Encoder startedEncoder() throws Exception {
        Phone.installMediaFramework();
        Phone.installMediaStore();
        Mp4Encoder encoder = new Mp4Encoder(app, 64, 48, 512000, 15);
        encoder.setCallback(states::add);
        encoder.start();
        frame.eraseColor(Color.GREEN);
        return encoder;
    }

    /** The one video saved, as many bytes as it holds. */
    private int savedVideoLength() throws Exception {
        List<FileUtil.MediaStoreFile> videos = FileUtil.getMediaStoreFiles(app, FileUtil.VIDEO);
        // Exactly one video must be saved; otherwise the length below could belong to the wrong
        // file.
        assertEquals(1, videos.size());
        try (InputStream in = app.getContentResolver().openInputStream(videos.get(0).getUri())) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void onlyFramesWhileRecordingAreWrittenAndThoseQueuedAtTheStopToo() throws Exception {
        Mp4Encoder encoder = startedEncoder();

        encoder.sendFrame(frame);   // not recording yet: dropped
        encoder.startRecord();
        assertTrue(Phone.waitFor(() -> states.contains(Mp4Encoder.ENCODER_START), 3000));
        assertTrue(encoder.isRecording());
        for (int i = 0; i < 3; i++) encoder.sendFrame(frame);
        encoder.stopRecord();   // the three queued frames are still written
        assertTrue(Phone.waitFor(() -> states.contains(Mp4Encoder.ENCODER_STOP), 3000));
        encoder.stop();

        // Each frame adds 64 × 48 × 3 / 2 = 4608 bytes, so three frames make 13824, and the frame
        // sent before startRecord is not among them.
        assertEquals(3 * 64 * 48 * 3 / 2, savedVideoLength());
    }

    @Test
    public void stoppingTheEncoderFinishesTheRecordingUnderWay() throws Exception {
        Mp4Encoder encoder = startedEncoder();
        encoder.startRecord();
        assertTrue(Phone.waitFor(() -> states.contains(Mp4Encoder.ENCODER_START), 3000));
        for (int i = 0; i < 2; i++) encoder.sendFrame(frame);
        // stop() without stopRecord still closes the recording.
        encoder.stop();

        assertTrue(Phone.waitFor(() -> states.contains(Mp4Encoder.ENCODER_STOP), 3000));
        // Two frames make 9216 bytes.
        assertEquals(2 * 64 * 48 * 3 / 2, savedVideoLength());
    }
}
