package app.drarorio.earpick_vga.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.drarorio.earpick_vga.R;
import app.drarorio.earpick_vga.util.TransformUtil;
import app.drarorio.earpick_vga.util.UIUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 	Video Activity
 * 	Play a recorded video, supports full screen
 * */

public class VideoActivity extends Activity 
    implements View.OnClickListener, SurfaceHolder.Callback,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "VideoActivity";

    ///// Orientation /////
    private static final int SCREEN_ORIENTATION_90 = 0;
    /**
     * Not used; orientation is set through ActivityInfo constants.
     */
    private static final int SCREEN_ORIENTATION_270 = 1;

    // video player & progress update task
    private MediaPlayer player;
    private ProgressUpdateTask progressUpdateTask;
    /**
     * Created only in onPrepared, so it stays null if preparation never completes.
     */
    private Timer timer;

    private String filename = null;
    private Uri uri = null;
    // flag for entering full screen
    private boolean fullScreen;
    /**
     * Set only in onPrepared. Seeking and starting are gated on it so the player is not driven
     * before it is prepared.
     */
    private boolean ready;
    /**
     * While the user drags, the timer stops pushing progress so the thumb does not jump back.
     */
    private boolean isSeekBarChanging;
    /**
     * Remembers whether playback was running when the activity paused, so onResume restarts it
     * only in that case.
     */
    private boolean isPlayingBeforePause;

    // dimensions of a video
    private int videoWidth, videoHeight;

    // control views in activity
    private View ctrlBar;
    private ImageButton backButton;
    private ImageButton playPause;
    private ImageButton fullscreenButton;
    private TextView progress;
    private TextView duration;
    private SeekBar seekBar;
    private ProgressBar progressBar; // show the progress in full screen
    private SurfaceView surfaceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // draw the system bar backgrounds and use a translucent navigation bar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        init();
    }

    private void init() {

        // get the file name of video sent from previous activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Intent intent = getIntent();
            filename = intent.getStringExtra("path");
        } else {
            Intent intent = getIntent();
            uri = intent.getParcelableExtra("uri");
        }
        // initial a player object for video
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);

        try {
            if (filename != null) {
                player.setDataSource(filename);
            } else {
                player.setDataSource(this, uri);
            }
            // Preparation runs in the background and ends in onPrepared, which starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // task that shows the current playback progress
        progressUpdateTask = new ProgressUpdateTask();

        // find views from xml
        backButton = findViewById(R.id.btn_back);
        fullscreenButton = findViewById(R.id.btn_fullscreen);
        duration = findViewById(R.id.txt_duration);
        progress = findViewById(R.id.txt_progress);
        playPause = findViewById(R.id.btn_play_pause);
        ctrlBar = findViewById(R.id.bar_ctrl);
        progressBar = findViewById(R.id.seek_bar_fullscreen);
        seekBar = findViewById(R.id.seek_bar_normal);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && ready) {
                    // Only user drags seek; programmatic setProgress calls from the timer report
                    // fromUser false.
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarChanging = true;
                // pause video
                if (ready && player.isPlaying()) {
                    player.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekBarChanging = false;
                // seek to the chosen position and resume playback
                if (ready) {
                    player.seekTo(seekBar.getProgress());
                    // Playback resumes after a drag even if it was paused before the drag.
                    player.start();
                    playPause.setImageResource(R.drawable.replay_pause);
                } else {
                    // Before preparation there is nothing to seek, so the thumb snaps back to the
                    // start.
                    seekBar.setProgress(0);
                }
            }
        });

        // surface the video is drawn on
        surfaceView = findViewById(R.id.surface_replay);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // click the `return' key
            if (fullScreen) {                     // quit full screen
                fullScreen = false;
                fullscreenButton.setImageResource(R.drawable.fullscreen);
                // Full screen is expressed only through orientation: leaving it forces portrait.
                // The key is consumed so the activity stays open.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        if (isPlayingBeforePause) {
            player.start();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Must be read before pause(), which makes isPlaying() false.
        isPlayingBeforePause = player.isPlaying();
        if (isPlayingBeforePause) {
            player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        // A timer tick already under way holds this lock while it reads the player, so the player
        // is released only after it; later ticks see the activity destroyed.
        synchronized (this) {
            player.release();
        }

        super.onDestroy();
    }

    ///// click listener /////
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {          // click `return' button
            if (fullScreen) {                     // quit full screen
                fullScreen = false;
                fullscreenButton.setImageResource(R.drawable.fullscreen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                finish();
            }
        } else if (id == R.id.btn_play_pause) { // click `play' button
            // Starting needs a prepared player. Pausing checks only isPlaying, which can be true
            // only after onPrepared has started playback.
            if (ready && !player.isPlaying()) { // video not playing
                player.start();
                playPause.setImageResource(R.drawable.replay_pause);
            } else if (player.isPlaying()) {    // video playing
                player.pause();
                playPause.setImageResource(R.drawable.replay_play);
            }
        } else if (id == R.id.layer_touch) {    // toggle control bar visibility
            // playPause visibility is the marker for the whole control set. When the controls are
            // hidden, the thin full-screen progress bar is shown instead.
            if (playPause.getVisibility() == View.INVISIBLE) {
                backButton.setVisibility(View.VISIBLE);
                playPause.setVisibility(View.VISIBLE);
                ctrlBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.INVISIBLE);
                playPause.setVisibility(View.INVISIBLE);
                ctrlBar.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.btn_fullscreen) { // click `full screen' button
            fullScreen = !fullScreen;
            fullscreenButton.setImageResource(fullScreen ? R.drawable.quit_fullscreen : R.drawable.fullscreen);
            // Entering full screen forces landscape and leaving it forces portrait. The resize
            // happens when the configuration change arrives.
            setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    ///// configuration changes for orientation /////
    // When the orientation changes, the video display is adjusted to the new screen size
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refits the video to the new screen dimensions after a rotation.
        adjustSurfaceView();
    }

    ///// callback of surface view /////
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player draws onto this surface; without a display set, the video plays with no
        // picture.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is gone, so playback is paused rather than continued with nothing to draw
        // on.
        if (player.isPlaying()) {
            player.pause();
        }
    }

    ///// media player callback /////
    // adjust player view
    private void adjustSurfaceView() {
        // get the size of screen
        int[] window = UIUtil.getScreenSize(this);
        // adjust the video size to fill a screen
        int width, height;
        // Letterbox fit that keeps the video's aspect ratio; window[0] is used as the screen width
        // and window[1] as its height. Example: a 1280x720 video (1.78) on a 1080x2340 portrait
        // screen (0.46) gets width 1080 and height 607. On a 2340x1080 landscape screen (2.17) it
        // gets height 1080 and width 1920.
        float videoAspectRatio = (float)videoWidth / videoHeight;
        if (videoAspectRatio >= (float)window[0] / window[1]) {
            width = window[0];
            height = (int)(width / videoAspectRatio);
        } else {
            height = window[1];
            width = (int)(height * videoAspectRatio);
        }
        ViewGroup.LayoutParams param = surfaceView.getLayoutParams();
        param.width = width;
        param.height = height;
        surfaceView.setLayoutParams(param);
    }

    // callback when the player finishes preparing
    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The video size is stored before the layout pass below, which divides by these values.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both bars use milliseconds as units, so player positions can be set on them
                // directly.
                seekBar.setMax(mp.getDuration());
                progressBar.setMax(mp.getDuration());
                seekBar.setProgress(0);
                progressBar.setProgress(0);
                duration.setText(TransformUtil.ms2sec(mp.getDuration()));
                // adjust the video layout
                adjustSurfaceView();
            }
        });

        // start a timer updating the video progress bar
        timer = new Timer();
        // Runs on the Timer thread every 50 ms from the first tick. View updates are posted to the
        // UI thread through the one shared ProgressUpdateTask.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (VideoActivity.this) {
                    if (!isDestroyed() && !isSeekBarChanging && player.isPlaying()) {
                        // One position read gives both, so the bar and the time text agree.
                        progressUpdateTask.progressPosition = player.getCurrentPosition();
                        progressUpdateTask.progressTime = TransformUtil.ms2sec(progressUpdateTask.progressPosition);
                        runOnUiThread(progressUpdateTask);
                    }
                }
            }
        }, 0, 50);

        // Set before start() so UI handlers accept seeks and play/pause from now on.
        ready = true;
        player.start();
    }

    // callback when the player finishes play
    @Override
    public void onCompletion(MediaPlayer mp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPause.setImageResource(R.drawable.replay_again);
                // Fills the bars to the end, since the last timer tick may fall short of the full
                // duration.
                seekBar.setProgress(player.getDuration());
                progressBar.setProgress(player.getDuration());
                // show the ctrl bar
                backButton.setVisibility(View.VISIBLE);
                playPause.setVisibility(View.VISIBLE);
                ctrlBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    ///// runnable /////
    // update the time of video progress
    class ProgressUpdateTask implements Runnable {
        /**
         * Playback position in milliseconds, matching the seek bar maximum set from getDuration().
         */
        int progressPosition;
        String progressTime;

        @Override
        public void run() {
            // The timer writes the pair under the same lock.
            synchronized (VideoActivity.this) {
                seekBar.setProgress(progressPosition);
                progressBar.setProgress(progressPosition);
                progress.setText(progressTime);
            }
        }
    }
}
