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

    @Test
    public void onlyFramesWhileRecordingAreWrittenAndThoseQueuedAtTheStopToo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.installMediaFramework();
        Phone.installMediaStore();
        List<Integer> states = new CopyOnWriteArrayList<>();
        Mp4Encoder encoder = new Mp4Encoder(app, 64, 48, 512000, 15);
        encoder.setCallback(states::add);
        encoder.start();
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);

        encoder.sendFrame(frame);   // not recording yet: dropped
        encoder.startRecord();
        assertTrue(Phone.waitFor(() -> states.contains(Mp4Encoder.ENCODER_START), 3000));
        assertTrue(encoder.isRecording());
        for (int i = 0; i < 3; i++) encoder.sendFrame(frame);
        encoder.stopRecord();   // the three queued frames are still written
        assertTrue(Phone.waitFor(() -> states.contains(Mp4Encoder.ENCODER_STOP), 3000));
        encoder.stop();

        List<FileUtil.MediaStoreFile> videos = FileUtil.getMediaStoreFiles(app, FileUtil.VIDEO);
        assertEquals(1, videos.size());
        try (InputStream in = app.getContentResolver().openInputStream(videos.get(0).getUri())) {
            assertEquals(3 * 64 * 48 * 3 / 2, in.readAllBytes().length);
        }
    }
}
