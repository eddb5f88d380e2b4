/*
 * Tests taking pictures and recording video on the preview screen with the camera connected.
 * openLivePreview connects, opens the preview and waits until a frame is shown. Each test then
 * presses the shutter, record, album or back button. Because saving completes later, tests wait on
 * toasts or on MediaStore contents, and read the saved files back through
 * FileUtil.getMediaStoreFiles and the content resolver.
 */
package app.drarorio.earpick_vga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.drarorio.earpick_vga.CameraCase;
import app.drarorio.earpick_vga.R;
import app.drarorio.earpick_vga.util.FileUtil;
import standin.Phone;

public class CaptureTest extends CameraCase {
    /**
     * 64*48*3/2 is 4608 bytes, one 64x48 frame at 1.5 bytes per pixel; the recorded file holds
     * whole frames of this size.
     */
    private static final int FRAME = 64 * 48 * 3 / 2;

    private ActivityController<PreviewActivity> controller;
    private PreviewActivity preview;

    private PreviewActivity openLivePreview() {
        connect();
        controller = openPreview();
        ImageView screen = controller.get().findViewById(R.id.img_screen);
        // The screen gets a drawable only once frames arrive, so this wait proves the preview is
        // live.
        assertTrue(Phone.waitFor(() -> screen.getDrawable() != null, 3000));
        return controller.get();
    }

    private boolean toasted(int text) {
        // This is false when no toast has been shown, since the latest text is then null.
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private byte[] read(FileUtil.MediaStoreFile file) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(file.getUri())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void shutterSavesTheFrameAsAPictureAndShowsItOnTheAlbumButton() throws Exception {
        preview = openLivePreview();
        preview.findViewById(R.id.btn_shutter).performClick();
        assertTrue(Phone.waitFor(() -> toasted(R.string.hint_picture_saved), 5000));

        List<FileUtil.MediaStoreFile> pictures = FileUtil.getMediaStoreFiles(app, FileUtil.PICTURE);
        assertEquals(1, pictures.size());
        byte[] jpeg = read(pictures.get(0));
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The saved picture is 1920x1080, not the 64x48 of the camera's frames.
        assertEquals(1920, picture.getWidth());
        assertEquals(1080, picture.getHeight());
        assertNotNull(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.img_album_cover)).getDrawable()).getBitmap());
    }

    @Test
    public void shutterNeedsTheConnectionAndTheStoragePermission() {
        preview = openLivePreview();
        // Wi-Fi is lost first, so the shutter must refuse with the not-connected toast.
        Phone.wifiLost(app);
        preview.findViewById(R.id.btn_shutter).performClick();
        assertTrue(toasted(R.string.alert_device_not_connected));

        // Once the storage permission is denied, the shutter toasts and asks for the permission;
        // neither refused click saves a picture.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preview.findViewById(R.id.btn_shutter).performClick();
        assertTrue(toasted(R.string.alert_storage_permission_not_granted));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(FileUtil.getMediaStoreFiles(app, FileUtil.PICTURE).isEmpty());
    }

    private void record() {
        preview.findViewById(R.id.btn_record).performClick();
        assertTrue(Phone.waitFor(() -> icon(preview, R.id.btn_record) == R.drawable.stop_record, 5000));
        // A condition that is always false makes waitFor a fixed 500 ms pause while frames are
        // recorded.
        Phone.waitFor(() -> false, 500);   // frames go on arriving
    }

    @Test
    public void recordButtonRecordsTheFramesToAVideo() throws Exception {
        preview = openLivePreview();
        record();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.chronometer_record_time).getVisibility());
        preview.findViewById(R.id.btn_record).performClick();
        assertTrue(Phone.waitFor(() -> toasted(R.string.hint_video_saved), 5000));
        assertEquals(R.drawable.start_record, icon(preview, R.id.btn_record));

        List<FileUtil.MediaStoreFile> videos = FileUtil.getMediaStoreFiles(app, FileUtil.VIDEO);
        assertEquals(1, videos.size());
        byte[] video = read(videos.get(0));
        // The file is at least one frame long and a whole number of frames.
        assertTrue(video.length >= FRAME && video.length % FRAME == 0);
        // the stand-in encoder keeps the YUV420 planar frame: red on the left, blue on the right
        assertEquals(81, video[0] & 0xff, 6);
        // Bytes 0 and 63 are the first and last pixels of the first row, one in the red half and
        // one in the blue half; the margin of 6 allows for JPEG error.
        assertEquals(41, video[63] & 0xff, 6);
    }

    @Test
    public void albumTappedWhileRecordingOpensAfterTheStop() {
        preview = openLivePreview();
        record();
        // Tapping the album while recording first stops and saves the video, and the album is
        // started only after that.
        preview.findViewById(R.id.btn_album).performClick();
        assertTrue(Phone.waitFor(() -> toasted(R.string.hint_video_saved), 5000));
        assertEquals(AlbumActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAndLeavingThePreviewStopTheRecording() {
        preview = openLivePreview();
        record();
        // Back during recording only stops it and leaves the preview open.
        pressBack(preview);
        assertTrue(Phone.waitFor(() -> toasted(R.string.hint_video_saved), 5000));
        assertFalse(preview.isFinishing());

        record();
        // Earlier toasts are cleared, and the wait then relies on the file count and the device's
        // recording flag instead.
        ShadowToast.reset();
        // Pausing the preview must also stop the recording and save a second video.
        controller.pause();
        assertTrue(Phone.waitFor(() -> FileUtil.getMediaStoreFiles(app, FileUtil.VIDEO).size() == 2
                && !app.getDevice().isRecording(), 5000));
    }
}
