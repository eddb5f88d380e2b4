/*
 * Tests the album screen and the picture and video viewers it opens, on the app that CameraCase
 * starts. Each test saves media through FileUtil's MediaStore path and records the uris in
 * pictures and videos, newest first, which is the order the album is expected to show. It then
 * opens the album from the home screen's button. Each video's first frame and duration are
 * registered with ShadowMediaMetadataRetriever so the grid can show them, and playback runs on a
 * ShadowMediaPlayer given media info for the tapped uri. Grid cells are reached relative to the
 * first visible one, and settle drives the pager's scroll by idling and drawing frame by frame.
 */
package app.drarorio.earpick_vga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.drarorio.earpick_vga.CameraCase;
import app.drarorio.earpick_vga.R;
import app.drarorio.earpick_vga.util.FileUtil;
import app.drarorio.earpick_vga.util.UIUtil;
import standin.Phone;

public class AlbumActivityTest extends CameraCase {
    /**
     * The expected picture uris in album order, with index 0 the newest.
     */
    private final List<Uri> pictures = new ArrayList<>();
    private final List<Uri> videos = new ArrayList<>();
    private AlbumActivity album;

    /** Saved through the app's own MediaStore path, as the preview saves them. */
    private Uri save(int type, byte[] data) throws Exception {
        // The file is created as a MediaStore entry of the given type and then written through the
        // content resolver, the same path the app takes when saving.
        Uri uri = FileUtil.createFile(app, FileUtil.generateFilename(type), type);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(data);
        }
        // Back-to-back saves are kept 5 ms apart; the tests expect each later save to be listed as
        // the newer one.
        Thread.sleep(5);
        return uri;
    }

    /** A video whose first frame and duration the phone's media framework reports. */
    private Uri saveVideo(int color, String durationMs) throws Exception {
        // The bytes are 4608 zeros (64*48*3/2). They are never decoded, because the frame and
        // duration come from the retriever shadow.
        Uri uri = save(FileUtil.VIDEO, new byte[64 * 48 * 3 / 2]);
        // The shadow retriever answers only for the data source it was given, so the frame and
        // duration are registered under the file path stored in the row's DATA column.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            DataSource source = DataSource.toDataSource(row.getString(0));
            Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            // The frame for time 0 is a plain 160x120 colour, so any pixel of the thumbnail, such
            // as its centre (80, 60), matches the colour exactly.
            ShadowMediaMetadataRetriever.addScaledFrame(source, 0, 160, 120, frame);
            // Durations are reported as strings in milliseconds: "65000" is 65 s, which the grid
            // shows as 01:05.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        }
        return uri;
    }

    private void openAlbum() throws Exception {
        pictures.add(save(FileUtil.PICTURE, jpeg(Color.RED, Color.RED)));
        // The green picture is saved after the red one and is therefore newer, so it is inserted
        // at index 0 to keep the list newest first.
        pictures.add(0, save(FileUtil.PICTURE, jpeg(Color.GREEN, Color.GREEN)));
        videos.add(saveVideo(Color.BLUE, "65000"));
        home.findViewById(R.id.btn_album).performClick();
        // The album is built from the intent the home screen actually started, not from a
        // hand-made one.
        album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The video grid may still be filling after setup returns, so this waits up to 3 s for its
        // count to match.
        assertTrue(Phone.waitFor(() -> album.videoGridView.getAdapter().getCount() == videos.size(), 3000));
    }

    private static View cell(GridView grid, int position) {
        // getChildAt indexes only the visible children, so the position is shifted by the first
        // visible one; the result is null for a cell scrolled out of view.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static void longPress(GridView grid, int position) {
        // This calls the listener directly, passing the position as the id too; it throws if no
        // long-click listener is set.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, position);
    }

    private static void tap(GridView grid, int position) {
        grid.performItemClick(cell(grid, position), position, position);
    }

    /** Lets the pager's scroll run for a second of frames, as the screen draws them. */
    private void settle() {
        View screen = album.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // The loop runs 60 steps of 16 ms, about 960 ms. Each step idles the main looper and then
        // draws the screen, so a scroll that advances only while drawn also moves.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    private float sliderBias() {
        // The slider's horizontal bias marks the active tab: 0.2 for pictures and 0.8 for videos,
        // as the swipe test checks.
        return ((ConstraintLayout.LayoutParams) album.findViewById(R.id.slider).getLayoutParams()).horizontalBias;
    }

    private String text(int id) {
        return ((TextView) album.findViewById(id)).getText().toString();
    }

    @Test
    public void picturesNewestFirstWithThumbnailsAndVideosWithFrameAndDuration() throws Exception {
        openAlbum();
        GridView grid = album.pictureGridView;
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(pictures.get(0), ((FileUtil.MediaStoreFile) grid.getAdapter().getItem(0)).getUri());
        assertEquals(pictures.get(1), ((FileUtil.MediaStoreFile) grid.getAdapter().getItem(1)).getUri());
        ImageView thumbnail = cell(grid, 0).findViewById(R.id.image_thumbnail);
        assertTrue(Phone.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable, 3000));
        Bitmap picture = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // JPEG compression shifts colours a little, so only the green channel of the centre pixel
        // is checked, above 200 rather than exact.
        assertTrue(Color.green(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)) > 200);

        album.findViewById(R.id.txt_video).performClick();
        settle();
        // Tapping the video tab moves the pager to page 1.
        assertEquals(1, album.viewPager.getCurrentItem());
        View video = cell(album.videoGridView, 0);
        assertEquals("01:05", ((TextView) video.findViewById(R.id.txt_duration)).getText().toString());
        Bitmap frame = ((BitmapDrawable) ((ImageView) video.findViewById(R.id.image_thumbnail)).getDrawable()).getBitmap();
        // An exact match holds here because the thumbnail is the registered bitmap, not a decoded
        // JPEG.
        assertEquals(Color.BLUE, frame.getPixel(80, 60));
    }

    @Test
    public void unreadableVideoIsKeptInItsOwnCell() throws Exception {
        // This video is saved before openAlbum's video and is therefore older, so it sits in cell
        // 1.
        Uri unreadable = save(FileUtil.VIDEO, new byte[100]);   // no frame or duration to be had
        videos.add(unreadable);
        openAlbum();   // the readable video comes newest, first
        album.findViewById(R.id.txt_video).performClick();
        settle();
        // The unreadable video stays in MediaStore next to the readable one.
        assertEquals(2, FileUtil.getMediaStoreFiles(app, FileUtil.VIDEO).size());
        assertEquals("01:05", ((TextView) cell(album.videoGridView, 0).findViewById(R.id.txt_duration)).getText().toString());
        // With no duration available, the label is left empty.
        assertEquals("", ((TextView) cell(album.videoGridView, 1).findViewById(R.id.txt_duration)).getText().toString());

        tap(album.videoGridView, 1);
        // Even without a frame or duration, tapping the video starts the player with its uri.
        assertEquals(unreadable, shadowOf(album).getNextStartedActivity().getParcelableExtra("uri"));
    }

    @Test
    public void tabsSwipeAndSliderSwitchPages() throws Exception {
        openAlbum();
        album.findViewById(R.id.txt_video).performClick();
        settle();
        assertEquals(1, album.viewPager.getCurrentItem());
        assertEquals(0.8f, sliderBias(), 0.01f);

        int width = album.viewPager.getWidth();
        long t = android.os.SystemClock.uptimeMillis();
        // The drag runs rightward from a quarter of the width, in five moves of an eighth each, to
        // seven eighths within 60 ms; for a width of 480 that is 120 to 420 px. A rightward swipe
        // returns to page 0.
        album.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 4f, 100, 0));
        for (int i = 1; i <= 5; i++)
            album.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, width / 4f + i * width / 8f, 100, 0));
        album.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, width / 4f + 5 * width / 8f, 100, 0));
        settle();
        assertEquals(0, album.viewPager.getCurrentItem());
        assertEquals(0.2f, sliderBias(), 0.01f);
    }

    @Test
    public void selectModeSelectAllCancelAndDelete() throws Exception {
        openAlbum();
        GridView grid = album.pictureGridView;
        // A long press enters select mode with that cell already selected.
        longPress(grid, 1);
        assertEquals(View.VISIBLE, album.findViewById(R.id.bar_operation).getVisibility());
        assertEquals(album.getString(R.string.select_num_one), text(R.id.txt_select_num));
        tap(grid, 0);
        // With both pictures selected, the select-all button offers to unselect all.
        assertEquals(album.getString(R.string.select_num_plural, 2), text(R.id.txt_select_num));
        assertEquals(album.getString(R.string.unselect_all), text(R.id.btn_select_all));
        // Pressing it now clears both selections.
        album.findViewById(R.id.btn_select_all).performClick();
        assertEquals(album.getString(R.string.select_num_none), text(R.id.txt_select_num));
        album.findViewById(R.id.btn_delete).performClick();
        // Delete with nothing selected shows a toast instead of the confirm dialog.
        assertEquals(album.getString(R.string.alert_no_file_selected), ShadowToast.getTextOfLatestToast());
        album.findViewById(R.id.btn_select_all).performClick();
        assertEquals(album.getString(R.string.select_num_plural, 2), text(R.id.txt_select_num));

        album.findViewById(R.id.btn_cancel).performClick();
        // Cancel hides the bar as INVISIBLE, not GONE, and brings back the select button.
        assertEquals(View.INVISIBLE, album.findViewById(R.id.bar_operation).getVisibility());
        assertEquals(View.VISIBLE, album.findViewById(R.id.btn_select).getVisibility());

        album.findViewById(R.id.btn_select).performClick();
        // Select mode entered from the button starts empty; this tap selects the older, red
        // picture.
        tap(grid, 1);
        album.findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper runs whatever the confirm posted before the grid and MediaStore are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getCount());
        List<FileUtil.MediaStoreFile> left = FileUtil.getMediaStoreFiles(app, FileUtil.PICTURE);
        assertEquals(1, left.size());
        // Only the newest, green picture remains.
        assertEquals(pictures.get(0), left.get(0).getUri());
    }

    @Test
    public void shareOpensAChooserWithTheSelectedItems() throws Exception {
        openAlbum();
        longPress(album.pictureGridView, 0);
        album.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A single selection is shared with ACTION_SEND and one stream uri.
        assertEquals(pictures.get(0), share.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(album.pictureGridView, 1);
        album.findViewById(R.id.btn_share).performClick();
        share = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Two selections use ACTION_SEND_MULTIPLE, and the list compares equal only if it is in
        // grid order, newest first.
        assertEquals(pictures, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tappedPictureOpensInThePictureViewer() throws Exception {
        openAlbum();
        // Outside select mode, a tap on cell 1 (the red picture) opens it.
        tap(album.pictureGridView, 1);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), intent.getComponent().getClassName());
        PictureActivity viewer = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img_picture)).getDrawable()).getBitmap();
        // The 64 px width shows the picture at full size, not as a thumbnail.
        assertEquals(64, shown.getWidth());
        assertTrue(Color.red(shown.getPixel(32, 24)) > 200);
    }

    /**
     * This holds the player the video screen creates, captured by the create listener in
     * openVideo.
     */
    private MediaPlayer player;

    private ActivityController<VideoActivity> openVideo() throws Exception {
        openAlbum();
        album.findViewById(R.id.txt_video).performClick();
        settle();
        tap(album.videoGridView, 0);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // ShadowMediaPlayer needs media info for a data source before it is set; here that is
        // 65000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, (Uri) intent.getParcelableExtra("uri")),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The listener is static in ShadowMediaPlayer, so it catches the player VideoActivity
        // creates during setup.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // Idling lets the preparation finish so that playback has started before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void tappedVideoPlaysWithProgressPauseAndSeek() throws Exception {
        VideoActivity video = openVideo().get();
        assertTrue(player.isPlaying());
        assertEquals("01:05", ((TextView) video.findViewById(R.id.txt_duration)).getText().toString());
        // Two seconds of looper time move the shadow player on, and the progress label should then
        // read 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView progress = video.findViewById(R.id.txt_progress);
        assertTrue(Phone.waitFor(() -> progress.getText().toString().equals("00:02"), 3000));

        video.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.replay_play, icon(video, R.id.btn_play_pause));
        video.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.replay_pause, icon(video, R.id.btn_play_pause));

        SeekBar seekBar = video.findViewById(R.id.seek_bar_normal);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Starting a drag pauses playback.
        drag.onStartTrackingTouch(seekBar);
        assertFalse(player.isPlaying());
        seekBar.setProgress(30000);
        // setProgress together with a user-driven onProgressChanged stands for a drag to 30 s;
        // stopping the drag seeks there and plays again.
        drag.onProgressChanged(seekBar, 30000, true);
        drag.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // A 100 ms margin allows for playback moving on after the seek.
        assertEquals(30000, player.getCurrentPosition(), 100);
    }

    @Test
    public void tapTogglesTheControlsAndFullscreenTurnsTheScreen() throws Exception {
        ActivityController<VideoActivity> controller = openVideo();
        VideoActivity video = controller.get();
        // A tap on the touch layer swaps the control bar for the thin fullscreen seek bar, and a
        // second tap swaps them back.
        video.findViewById(R.id.layer_touch).performClick();
        assertEquals(View.INVISIBLE, video.findViewById(R.id.bar_ctrl).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.seek_bar_fullscreen).getVisibility());
        video.findViewById(R.id.layer_touch).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.bar_ctrl).getVisibility());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.seek_bar_fullscreen).getVisibility());

        video.findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertEquals(R.drawable.quit_fullscreen, icon(video, R.id.btn_fullscreen));
        // Requesting landscape does not change Robolectric's configuration by itself, so the
        // rotation is applied by hand.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        View surface = video.findViewById(R.id.surface_replay);
        // In landscape, the surface height equals the second value that getScreenSize returns.
        assertEquals(UIUtil.getScreenSize(video)[1], surface.getLayoutParams().height);

        pressBack(video);
        // The first back leaves fullscreen without finishing; only the second back finishes the
        // screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertEquals(R.drawable.fullscreen, icon(video, R.id.btn_fullscreen));
        assertFalse(video.isFinishing());
        pressBack(video);
        assertTrue(video.isFinishing());
    }
}
