/*
 * Shows the live image from the device that the application object holds, and lets the user take
 * photos, record video, mirror the image, rotate the screen, lock the controls and adjust a roll
 * offset. onCreate takes the device, registers this activity as its callback, starts transmission
 * and attaches the screen view; onDestroy undoes the same steps in reverse order. Device and
 * encoder callbacks reach the views in two ways: battery updates go through runOnUiThread with one
 * shared BatteryRunnable, and photo, record and encoder states go as messages to mainHandler.
 * onResume raises the system screen brightness to at least 90% of the maximum and onPause restores
 * it; both hold and let go of a Wi-Fi lock. reLayout rewires the constraints of every control
 * whenever the configuration changes, switching between a portrait and a landscape arrangement.
 */
package app.drarorio.earpick_vga.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.drarorio.earpick_vga.R;
import app.drarorio.earpick_vga.application.Earpick;
import app.drarorio.earpick_vga.common.DeviceDriver;
import app.drarorio.earpick_vga.common.EarpickDevice;
import app.drarorio.earpick_vga.media.Mp4Encoder;
import app.drarorio.earpick_vga.util.FileUtil;
import app.drarorio.earpick_vga.view.RotateTuner;

/**
 * The activity is itself the click handler and the receiver of device and encoder callbacks. Of
 * these callbacks, only onDeviceConnStateChange touches views directly; the others post their work
 * to the UI thread.
 */
public class PreviewActivity extends AppCompatActivity
        implements View.OnClickListener, EarpickDevice.EarpickDeviceCallback, Mp4Encoder.Mp4EncoderCallback {
    private static final String TAG = "PreviewActivity";
    /**
     * Values of Message.what for mainHandler. MESSAGE_VIDEO is shared by record-state and
     * encoder-state callbacks, which pass their state in arg1.
     */
    private static final int MESSAGE_PICTURE = 0;
    private static final int MESSAGE_VIDEO = 1;
    /**
     * Passed to startActivityForResult for the write-settings screen and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 200;

    WifiManager.WifiLock wifiLock;
    ImageView screen, disconnectCover;
    /**
     * Colour blocks around middleForeground. reLayout places them above and below it in portrait,
     * and to its left and right in landscape. fakeLiuhai gets zero width in portrait and a width
     * of batteryImageMainMargin in landscape.
     */
    View leftTopForeground, middleForeground, rightBottomForeground, fakeLiuhai; //前景色块
    ImageButton backButton, lockScreenButton, shutterButton, recordButton, albumButton, mirrorButton, rotateScreenButton;
    ImageView imageBattery, albumCover;
    TextView textBattery;
    Chronometer recordTime;
    RotateTuner tuner;
    ObjectAnimator fadeInAnimator, fadeOutAnimator;
    AlphaAnimation alphaAnimation;
    View alertLowBattery; //电量不足告警
    /**
     * Minimum gap between two low-battery slide-ins: 30 * 1000 = 30000 ms.
     */
    static final long ALERT_INTERVAL = 30 * 1000; //ms
    /**
     * Starts at -1, so the first check passes: any current time minus -1 is well above 30000.
     */
    long lastAlertTime = -1;
    boolean screenLock;
    boolean landscape;
    boolean imageMirror;
    /**
     * brightness and brightnessMode hold the system values read in adjustBrightness so that
     * recoverBrightness can put them back. minBrightness is the floor that adjustBrightness raises
     * the screen to.
     */
    int brightness, brightnessMode, minBrightness;
    EarpickDevice dev;
    /**
     * Margins of the battery icon as read from the layout in onCreate. reLayout uses the main
     * margin as the top margin in portrait and the left margin in landscape, and the sub margin as
     * the right margin in portrait and the bottom margin in landscape.
     */
    int batteryImageMainMargin;
    int batteryImageSubMargin;
    /**
     * Set when the album button is pressed during a recording. The ENCODER_STOP branch of
     * mainHandler clears it and then opens the album, so the album is only opened once the video
     * has been finalised.
     */
    boolean pendingAlbumIntent;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Records whether alphaAnimation is running on the battery icon, so the animation is started
     * or cleared only once per crossing of the 10% threshold and is not restarted on every update.
     */
    boolean blinking = false;

    /**
     * Started only when fadeInAnimator ends. Because the total time and the tick interval are both
     * 5000 ms, only onFinish does any work.
     */
    CountDownTimer alertHoldTimer = new CountDownTimer( 5000, 5000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // fadeOutAnimator is built in the same posted runnable as fadeInAnimator, and this
            // timer only starts after a fade-in, so fadeOutAnimator is already set when onFinish
            // runs.
            fadeOutAnimator.start();
        }
    };

    /**
     * A single instance is reused for every update. onDeviceBatteryUpdate writes battery and then
     * posts the runnable, so a run always shows the latest value written before it executes.
     */
    private class BatteryRunnable implements Runnable {
        int battery;

        @Override
        public void run() {
            // Picks a 20% step for the icon and text. For example, 75 is above 60 and shows
            // battery_8 with 80; 81 shows 100; 15 is above 10 and shows 20. At 10 or below the red
            // icon is used and the exact value is shown, so 7 shows 7.
            int batteryLevel;
            if (battery > 80) {
                imageBattery.setImageResource(R.drawable.battery_10);
                batteryLevel = 100;
            } else if (battery > 60) {
                imageBattery.setImageResource(R.drawable.battery_8);
                batteryLevel = 80;
            } else if (battery > 40) {
                imageBattery.setImageResource(R.drawable.battery_6);
                batteryLevel = 60;
            } else if (battery > 20) {
                imageBattery.setImageResource(R.drawable.battery_4);
                batteryLevel = 40;
            } else if (battery > 10) {
                imageBattery.setImageResource(R.drawable.battery_2);
                batteryLevel = 20;
            } else {
                imageBattery.setImageResource(R.drawable.battery_0_red_1);
                batteryLevel = battery;
            }
            textBattery.setText(getString(R.string.battery_percent, batteryLevel));

            // Blinking starts at 10% or below and stops above 10%. The blinking flag keeps
            // repeated updates on the same side of the threshold from restarting the animation.
            if (battery > 10) {
                if (blinking) {
                    imageBattery.clearAnimation();
                    blinking = false;
                }
            } else {
                if (!blinking) {
                    imageBattery.startAnimation(alphaAnimation);
                    blinking = true;
                }
            }

            // 20 itself gives no alert, but 19 does. The alert is repeated at most once every
            // ALERT_INTERVAL while the level stays low.
            if (battery < 20) {
                //低电量提示，显示5秒后隐藏
                long currentTimeMills = System.currentTimeMillis();
                if (currentTimeMills - lastAlertTime > ALERT_INTERVAL) {
                    // fadeInAnimator stays null until the runnable posted in onCreate has run
                    // after layout. Until then no alert is shown and lastAlertTime is not moved,
                    // so a later update tries again.
                    if (fadeInAnimator != null) {
                        fadeInAnimator.start();
                        lastAlertTime = currentTimeMills;
                    }
                }
            }
        }
    }

    BatteryRunnable batteryRunnable = new BatteryRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for the whole life of the preview window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_preview);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) { // 沉浸式状态栏相关
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The lock is only created here. onResume acquires it and onPause releases it, so the two
        // calls stay paired over the activity's lifetime.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "PanEarpickWiFiLock");
        preferences = getSharedPreferences("preference", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // Each pass fades from 1 to 0 in 500 ms and the next pass reverses it, so one full blink
        // of the battery icon takes 1000 ms and repeats until clearAnimation.
        alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        screen = findViewById(R.id.img_screen);
        disconnectCover = findViewById(R.id.img_disconnect_cover);
        fakeLiuhai = findViewById(R.id.view_fake_liuhai);
        leftTopForeground = findViewById(R.id.view_left_top_foreground);
        middleForeground = findViewById(R.id.img_foreground);
        rightBottomForeground = findViewById(R.id.view_right_bottom_foreground);
        backButton = findViewById(R.id.btn_back);
        lockScreenButton = findViewById(R.id.btn_lock);
        imageBattery = findViewById(R.id.img_battery);
        // These margins are read before reLayout changes anything. reLayout's portrait branch
        // writes these same values back, which keeps the two fields from following the swaps made
        // elsewhere in reLayout.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)imageBattery.getLayoutParams();
        batteryImageMainMargin = lp.topMargin;
        batteryImageSubMargin = lp.rightMargin;
        textBattery = findViewById(R.id.txt_battery);

        shutterButton = findViewById(R.id.btn_shutter);
        recordButton = findViewById(R.id.btn_record);
        albumCover = findViewById(R.id.img_album_cover);
        albumButton = findViewById(R.id.btn_album);
        recordTime = findViewById(R.id.chronometer_record_time);

        mirrorButton = findViewById(R.id.btn_mirror);
        rotateScreenButton = findViewById(R.id.btn_rotate_screen);
        tuner = findViewById(R.id.tuner);
        // The device receives the negated tuner value, while the preference stores the value as
        // tuned. onCreate reads the preference back into tuner.setValue and does not negate it.
        tuner.setListener(new RotateTuner.TunerListener() {
            @Override
            public void onTuned(float value) {
                dev.setRollOffset(-value);
                editor.putFloat("roll_offset", value);
                editor.apply();
            }
        });
        alertLowBattery = findViewById(R.id.alert_low_battery);
        // Posting defers this work until the view has been measured, so getWidth returns the real
        // width when the two animators are built.
        alertLowBattery.post(new Runnable() {
            @Override
            public void run() {
                // With a single value, ObjectAnimator animates from the view's current
                // translationX to this value. The slide-in ends at +width and the slide-out (built
                // below) ends at -width.
                fadeInAnimator = ObjectAnimator.ofFloat(alertLowBattery, "translationX", alertLowBattery.getWidth());
                fadeInAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The view becomes visible as the slide-in starts, and the fade-out
                        // listener hides it again at its end, so between alerts it takes no part
                        // in drawing.
                        alertLowBattery.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The alert stays on screen for the 5000 ms countdown, then the hold
                        // timer's onFinish slides it out: 500 ms in, 5000 ms held, 500 ms out.
                        alertHoldTimer.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                fadeInAnimator.setDuration(500);

                fadeOutAnimator = ObjectAnimator.ofFloat(alertLowBattery, "translationX", -alertLowBattery.getWidth());
                fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        alertLowBattery.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                fadeOutAnimator.setDuration(500);
            }
        });

        screenLock = false;
        imageMirror = false;
        landscape = false;
        // The callback is registered before transmission starts, and the display is attached last.
        // onDestroy detaches the display, stops transmission and removes the callback, in that
        // order.
        dev = ((Earpick) getApplicationContext()).getDevice();
        dev.addCallback(this);
        dev.startTransmission();
        dev.setDisplay(this, screen);

        // Restores the roll offset saved by the tuner listener. The default is 0 when nothing has
        // been saved.
        float rollOffset = preferences.getFloat("roll_offset", 0);
        tuner.setValue(rollOffset);
        // With the default maximum of 255, 0.9f * 255 = 229.5, which the int cast truncates to
        // 229.
        minBrightness = (int)(0.9f * getMaxBrightness());
    }

    /**
     * Builds a target path and asks the device to save a photo there. When no path is produced,
     * nothing happens and no message is shown. The outcome arrives later through
     * onDeviceTakePhotoResult.
     */
    private void takePhoto() {
        String file = FileUtil.generateFileFullPath(FileUtil.PICTURE);
        if (file == null) {
            return;
        }

        dev.takePhoto(file);
    }

    /**
     * Back works in steps. In landscape it first returns to portrait; in portrait during a
     * recording it stops the recording; only otherwise does it fall through to the default
     * handling. Returning true consumes the key in the first two cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下的如果是BACK
            if (landscape) {
                landscape = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (dev.isRecording()) {
                    dev.stopRecord();
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the release in onPause.
        wifiLock.acquire();
        // The album thumbnail is reloaded every time the screen returns to the front.
        albumCover.setImageBitmap(FileUtil.getAlbumCover(this));
        // On API 23 and above, without write-settings permission, this shows a dialog and leaves
        // the brightness unchanged.
        adjustBrightness();

        // Sets the disconnect cover from the current connection state, independently of the state
        // callbacks.
        int state = dev.getConnState();
        if (state != EarpickDevice.STATE_CONNECTED) {
            disconnectCover.setVisibility(View.VISIBLE);
        } else {
            disconnectCover.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A recording does not continue while the activity is paused. Its stop is reported through
        // the callbacks like any other stop.
        if (dev.isRecording()) {
            dev.stopRecord();
        }
        wifiLock.release();

        recoverBrightness();
    }

    /**
     * The back button follows the same order as onKeyDown, except that its last step is finish()
     * rather than the default key handling.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_back) {
            if (landscape) {
                landscape = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (dev.isRecording()) {
                    dev.stopRecord();
                } else {
                    finish();
                }
            }
        } else if (viewId == R.id.btn_lock) {
            // lockScreen reads screenLock, so the flag must be toggled before lockScreen is
            // called.
            screenLock = !screenLock;
            lockScreenButton.setImageResource(screenLock? R.drawable.lock: R.drawable.unlock);
            lockScreen();
        } else if (viewId == R.id.btn_rotate_screen) {
            // Only requests the new orientation. Repositioning the controls happens in reLayout,
            // which is called from onConfigurationChanged.
            landscape = !landscape;
            setRequestedOrientation(landscape? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (viewId == R.id.btn_mirror) {
            imageMirror = !imageMirror;
            dev.setImageMirror(imageMirror);
            mirrorButton.setImageResource(imageMirror? R.drawable.mirror_h: R.drawable.mirror);
        } else if (viewId == R.id.btn_shutter) {
            // Below API 23 the first condition is false, so the check is skipped. The request uses
            // code 0, and this class has no result handler for it; the user must press the button
            // again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.alert_storage_permission_not_granted), Toast.LENGTH_SHORT).show();
                requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            } else if (dev.getConnState() != EarpickDevice.STATE_CONNECTED) {
                Toast.makeText(this, R.string.alert_device_not_connected, Toast.LENGTH_SHORT).show();
            } else {
                takePhoto();
            }
        } else if (viewId == R.id.btn_record) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.alert_storage_permission_not_granted), Toast.LENGTH_SHORT).show();
                requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            } else if (dev.getConnState() != EarpickDevice.STATE_CONNECTED) {
                Toast.makeText(this, R.string.alert_device_not_connected, Toast.LENGTH_SHORT).show();
            } else {
                // The button icon and the timer do not change here. They are updated in
                // mainHandler when ENCODER_START or ENCODER_STOP arrives, and a false return from
                // startRecord only shows a toast.
                if (!dev.isRecording()) {
                    if (!dev.startRecord()) {
                        Toast.makeText(this, getString(R.string.alert_unable_to_record), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dev.stopRecord();
                }
            }
        } else if (viewId == R.id.btn_album) {
            // Opening the album is deferred until the stop has been reported with ENCODER_STOP;
            // see pendingAlbumIntent.
            if (dev.isRecording()) {
                dev.stopRecord();
                pendingAlbumIntent = true;
            } else {
                Intent intent = new Intent(this, AlbumActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the battery icon's blinking animation, in case it is still running.
        imageBattery.clearAnimation();
        if (dev.isRecording()) {
            dev.stopRecord();
        }
        dev.setDisplay(null, null);
        dev.stopTransmission();
        dev.removeCallback(this);
        // From here on, any use of dev in this activity would fail, so it must come after all of
        // the teardown calls above.
        dev = null;
    }

    @Override
    public void onDeviceConnStateChange(EarpickDevice device, int state) {
        // Any state other than connected shows the cover and stops a running recording.
        // Connecting again restarts transmission.
        if (state != EarpickDevice.STATE_CONNECTED) {
            disconnectCover.setVisibility(View.VISIBLE);
            if (device.isRecording()) {
                device.stopRecord();
            }
        } else {
            disconnectCover.setVisibility(View.INVISIBLE);
            // Transmission is restarted on every report of connected, not only on the first
            // connection.
            device.startTransmission();
        }
    }

    @Override
    public void onDeviceBatteryUpdate(EarpickDevice device) {
        // The value is stored before posting, because run reads it from the field and not from a
        // parameter.
        batteryRunnable.battery = device.getBattery();
        runOnUiThread(batteryRunnable);
    }

    @Override
    public void onDeviceRecordStateChange(EarpickDevice device, int state) {
        // Record-state values share arg1 with encoder states, so they only have an effect when
        // they equal ENCODER_START or ENCODER_STOP.
        Message msg = mainHandler.obtainMessage(MESSAGE_VIDEO);
        msg.arg1 = state;
        msg.sendToTarget();
    }

    @Override
    public void onDeviceTakePhotoResult(EarpickDevice device, int errCode) {
        Message msg = mainHandler.obtainMessage(MESSAGE_PICTURE);
        msg.arg1 = errCode;
        msg.sendToTarget();
    }

    @Override
    public void onEncoderStateChange(int state) {
        Message msg = mainHandler.obtainMessage(MESSAGE_VIDEO);
        msg.arg1 = state;
        msg.sendToTarget();
    }

    /**
     * Created in a field initializer, so the handler is bound to the looper of the thread that
     * constructs the activity. Each message carries its payload in arg1.
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_PICTURE:
                    // Only PHOTO_SAVED refreshes the album cover and shows the toast; any other
                    // code is dropped without feedback.
                    if (msg.arg1 == DeviceDriver.PHOTO_SAVED) {
                        // The thumbnail is reloaded from storage after each saved photo.
                        albumCover.setImageBitmap(FileUtil.getAlbumCover(PreviewActivity.this));
                        Toast.makeText(PreviewActivity.this, getString(R.string.hint_picture_saved), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Device record-state and encoder-state callbacks share this message and its arg1
                // codes. Codes other than ENCODER_START and ENCODER_STOP are ignored.
                case MESSAGE_VIDEO:
                    if (msg.arg1 == Mp4Encoder.ENCODER_START) {  // 开始录像
                        recordButton.setImageResource(R.drawable.stop_record);
                        recordTime.setVisibility(View.VISIBLE);
                        // Setting the base to now makes the chronometer count from zero for each
                        // recording.
                        recordTime.setBase(SystemClock.elapsedRealtime());
                        recordTime.start();
                    } else if (msg.arg1 == Mp4Encoder.ENCODER_STOP){  // 录像结束
                        recordButton.setImageResource(R.drawable.start_record);
                        recordTime.setVisibility(View.INVISIBLE);
                        recordTime.stop();
                        albumCover.setImageBitmap(FileUtil.getAlbumCover(PreviewActivity.this));
                        Toast.makeText(PreviewActivity.this, getString(R.string.hint_video_saved), Toast.LENGTH_SHORT).show();

                        // Cleared before starting the album, so a later ENCODER_STOP does not open
                        // it a second time.
                        if (pendingAlbumIntent) {
                            pendingAlbumIntent = false;
                            Intent intent = new Intent(PreviewActivity.this, AlbumActivity.class);
                            startActivity(intent);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change, not only a change of orientation, leads to a full re-layout.
        super.onConfigurationChanged(newConfig);
        reLayout();
    }

    /**
     * Rewrites the ConstraintLayout parameters of every control for the current orientation.
     * Several margins are swapped between axes instead of being set, so a swapped value is only
     * correct when calls alternate between the two orientations, starting from the layout's
     * portrait values. The battery icon and text use the saved fields and do not depend on this
     * alternation.
     */
    private void reLayout() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {  // 竖屏
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)screen.getLayoutParams();
            // With "h,1:1" the height is computed from the width, so the preview is a square as
            // wide as its constraints allow. The landscape branch uses "w,1:1" to compute the
            // width from the height.
            lp.dimensionRatio = "h,1:1";
            screen.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) middleForeground.getLayoutParams();
            lp.dimensionRatio = "h,1:1";
            middleForeground.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams)leftTopForeground.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToTop = R.id.img_foreground;
            lp.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            leftTopForeground.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams)rightBottomForeground.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToBottom = R.id.img_foreground;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.leftToRight = ConstraintLayout.LayoutParams.UNSET;
            rightBottomForeground.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) backButton.getLayoutParams();
            // Swaps the top and left margins. For example, top 40 and left 16 become top 16 and
            // left 40, and the next call in the other orientation swaps them back.
            int tmp = lp.topMargin;
            lp.topMargin = lp.leftMargin;
            lp.leftMargin = tmp;
            backButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) lockScreenButton.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToRight= ConstraintLayout.LayoutParams.PARENT_ID;
            // Moves the margin from the left axis to the top axis and sets the left margin to 0.
            // The landscape branch makes the opposite move.
            lp.topMargin = lp.leftMargin;
            lp.leftMargin = 0;
            lockScreenButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) imageBattery.getLayoutParams();
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            // Writes the saved values directly, so the icon always gets exactly the margins read
            // in onCreate.
            lp.topMargin = batteryImageMainMargin;
            lp.rightMargin = batteryImageSubMargin;
            imageBattery.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) textBattery.getLayoutParams();
            lp.leftToLeft = R.id.img_battery;
            lp.rightToRight = R.id.img_battery;
            lp.topToBottom = R.id.img_battery;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomMargin = 0;
            lp.leftMargin = 0;
            textBattery.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) shutterButton.getLayoutParams();
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight= ConstraintLayout.LayoutParams.PARENT_ID;
            lp.leftToLeft= ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomMargin = lp.rightMargin;
            lp.rightMargin = 0;
            shutterButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) recordButton.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            // In portrait the record button sits to the right of the shutter, centred on it
            // vertically. In landscape it sits below the shutter.
            lp.bottomToBottom = R.id.btn_shutter;
            lp.topToTop = R.id.btn_shutter;
            lp.leftToRight = R.id.btn_shutter;
            lp.leftMargin = lp.topMargin;
            lp.topMargin = 0;
            recordButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) albumButton.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = R.id.btn_record;
            lp.topToTop = R.id.btn_record;
            lp.rightMargin = lp.bottomMargin;
            lp.bottomMargin = 0;
            albumButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) mirrorButton.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            // In portrait the mirror button sits to the left of the shutter. In landscape it sits
            // above it, so the controls form a row or a column around the shutter.
            lp.rightToLeft = R.id.btn_shutter;
            lp.bottomToBottom = R.id.btn_shutter;
            lp.topToTop = R.id.btn_shutter;
            lp.rightMargin = lp.bottomMargin;
            lp.bottomMargin = 0;
            mirrorButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) rotateScreenButton.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.topToTop = R.id.btn_mirror;
            lp.bottomToBottom = R.id.btn_mirror;
            lp.leftMargin = lp.topMargin;
            lp.topMargin = 0;
            rotateScreenButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams)fakeLiuhai.getLayoutParams();
            // A width of 0 hides the block in portrait. In landscape it takes the width of
            // batteryImageMainMargin.
            lp.width = 0;
            fakeLiuhai.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) alertLowBattery.getLayoutParams();
            lp.leftMargin = 0;
            alertLowBattery.setLayoutParams(lp);
            // In portrait the tuner has a width of 0 and a percent width of 0.75, so it spans 75%
            // of the parent's width below the screen. Landscape swaps this to 75% of the height,
            // to the right of the screen.
            lp = (ConstraintLayout.LayoutParams)tuner.getLayoutParams();
            lp.width = 0;
            lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            lp.topMargin = lp.leftMargin;
            lp.leftMargin = 0;
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = R.id.img_screen;
            lp.leftToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.matchConstraintPercentWidth = 0.75f;
            lp.matchConstraintPercentHeight = 0.0f;
            tuner.setLayoutParams(lp);
            // Tells the tuner which side of the preview it is on, so that it draws to match.
            tuner.setOrientation(RotateTuner.HORIZONTAL_BELOW);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {  // 横屏
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)screen.getLayoutParams();
            lp.dimensionRatio = "w,1:1";
            screen.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) middleForeground.getLayoutParams();
            lp.dimensionRatio = "w,1:1";
            middleForeground.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams)leftTopForeground.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToLeft = R.id.img_foreground;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            leftTopForeground.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams)rightBottomForeground.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.leftToRight = R.id.img_foreground;
            rightBottomForeground.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) backButton.getLayoutParams();
            int tmp = lp.topMargin;
            lp.topMargin = lp.leftMargin;
            lp.leftMargin = tmp;
            backButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) lockScreenButton.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight= ConstraintLayout.LayoutParams.UNSET;
            lp.leftMargin = lp.topMargin;
            lp.topMargin = 0;
            lockScreenButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) imageBattery.getLayoutParams();
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topMargin = 0;
            lp.rightMargin = 0;
            lp.bottomMargin = batteryImageSubMargin;
            lp.leftMargin = batteryImageMainMargin;
            imageBattery.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) textBattery.getLayoutParams();
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            // This second assignment to leftToLeft is the one that takes effect, attaching the
            // text to the parent's left edge beside the battery icon.
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomMargin = batteryImageSubMargin;
            lp.leftMargin = batteryImageMainMargin;
            textBattery.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) shutterButton.getLayoutParams();
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight= ConstraintLayout.LayoutParams.PARENT_ID;
            lp.leftToLeft= ConstraintLayout.LayoutParams.UNSET;
            lp.rightMargin = lp.bottomMargin;
            lp.bottomMargin = 0;
            shutterButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) recordButton.getLayoutParams();
            lp.leftToLeft = R.id.btn_shutter;
            lp.rightToRight = R.id.btn_shutter;
            lp.topToBottom = R.id.btn_shutter;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.leftToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = lp.leftMargin;
            lp.leftMargin = 0;
            recordButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) albumButton.getLayoutParams();
            lp.leftToLeft = R.id.btn_record;
            lp.rightToRight = R.id.btn_record;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomMargin = lp.rightMargin;
            lp.rightMargin = 0;
            albumButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) mirrorButton.getLayoutParams();
            lp.leftToLeft = R.id.btn_shutter;
            lp.rightToRight = R.id.btn_shutter;
            lp.bottomToTop = R.id.btn_shutter;
            lp.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomMargin = lp.rightMargin;
            lp.rightMargin = 0;
            mirrorButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) rotateScreenButton.getLayoutParams();
            lp.leftToLeft = R.id.btn_mirror;
            lp.rightToRight = R.id.btn_mirror;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = lp.leftMargin;
            lp.leftMargin = 0;
            rotateScreenButton.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams)fakeLiuhai.getLayoutParams();
            // The same value that the landscape branch uses as the battery icon's left margin, so
            // both line up with this block.
            lp.width = batteryImageMainMargin;
            fakeLiuhai.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams) alertLowBattery.getLayoutParams();
            lp.leftMargin = batteryImageMainMargin;
            alertLowBattery.setLayoutParams(lp);
            lp = (ConstraintLayout.LayoutParams)tuner.getLayoutParams();
            lp.height = 0;
            lp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            lp.leftMargin = lp.topMargin;
            lp.topMargin = 0;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.leftToRight = R.id.img_screen;
            lp.matchConstraintPercentWidth = 0.0f;
            lp.matchConstraintPercentHeight = 0.75f;
            tuner.setLayoutParams(lp);
            tuner.setOrientation(RotateTuner.VERTICAL_RIGHT);
        }
    }

    /**
     * Only the lock button remains visible while locked. On unlock, the record timer comes back
     * only if a recording is running, because it is otherwise meant to stay hidden.
     */
    private void lockScreen() {
        if (screenLock) {
            backButton.setVisibility(View.INVISIBLE);
            rotateScreenButton.setVisibility(View.INVISIBLE);
            mirrorButton.setVisibility(View.INVISIBLE);
            shutterButton.setVisibility(View.INVISIBLE);
            recordButton.setVisibility(View.INVISIBLE);
            recordTime.setVisibility(View.INVISIBLE);
            albumButton.setVisibility(View.INVISIBLE);
            albumCover.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            rotateScreenButton.setVisibility(View.VISIBLE);
            mirrorButton.setVisibility(View.VISIBLE);
            shutterButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            if (dev.isRecording()) {
                recordTime.setVisibility(View.VISIBLE);
            }
            albumButton.setVisibility(View.VISIBLE);
            albumCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raises the system brightness to at least minBrightness. On API 23 and above without
     * write-settings permission, it shows a dialog that cannot be dismissed by cancelling it
     * outside the buttons, and returns without touching any setting. Coming back from the settings
     * screen runs onResume again, which calls this method once more.
     */
    private void adjustBrightness() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0
            if (!Settings.System.canWrite(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.alert_write_system_setting_permission)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Toast.makeText(PreviewActivity.this,
                                        R.string.alert_need_write_system_setting_permission,
                                        Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.text_goto_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS
                                        , Uri.parse("package:" + getPackageName()));
                                // onActivityResult recognises the return from the settings screen
                                // by this code.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        }

        // 修改屏幕亮度
        ContentResolver contentResolver = getContentResolver();
        try {
            // The mode is read without a default, so a missing setting throws
            // SettingNotFoundException and the brightness below is not read in that case.
            brightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            //设置成手动模式
            if(brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }

            // When no value is stored, 128 is used.
            brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,
                    128);

            // Brightness is only ever raised, never lowered. For example, with minBrightness 229,
            // a stored 100 becomes 229, while 240 is left as it is.
            if (brightness < minBrightness) {
                // 设置系统屏幕亮度
                Settings.System.putInt(contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS, minBrightness);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes adjustBrightness using the fields it saved. If the mode was automatic, only the mode
     * is switched back. If it was manual, the old brightness is written back only when
     * adjustBrightness would have raised it.
     */
    private void recoverBrightness() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0
            if (!Settings.System.canWrite(this)) {
                return;
            }
        }

        // 恢复屏幕亮度
        ContentResolver contentResolver = getContentResolver();
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Settings.System.putInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } else if (brightness < minBrightness){
            Settings.System.putInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
    }

    /**
     * Reads the framework's maximum-brightness integer by resource name. When the lookup returns
     * 0, meaning no such resource, 255 is used.
     */
    private int getMaxBrightness() {
        int maxBrightness = 255;
        Resources system = Resources.getSystem();
        int resId = system.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
        if(resId != 0) {
            maxBrightness =  system.getInteger(resId);
        }
        return maxBrightness;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only reports a refusal with a toast. When the permission has been granted, the
        // brightness change itself happens in the onResume call that follows.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    Toast.makeText(this, R.string.alert_need_write_system_setting_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    /**
     * A failed verification has no effect on this screen.
     */
    @Override
    public void onDeviceVerifyFailed(EarpickDevice device) {

    }
}
