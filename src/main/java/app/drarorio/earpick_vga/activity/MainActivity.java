package app.drarorio.earpick_vga.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.drarorio.earpick_vga.R;
import app.drarorio.earpick_vga.application.Earpick;
import app.drarorio.earpick_vga.common.EarpickDevice;
import app.drarorio.earpick_vga.util.FileUtil;

/**
 * 	Main Activity
 * 	Home screen for the application
 * */ 

public class MainActivity extends AppCompatActivity
    implements EarpickDevice.EarpickDeviceCallback, View.OnClickListener {
    /**
     * Tag for log output.
     */
    private static final String TAG = "MainActivity";

    // Request permission for ACCESS_FINE_LOCATION and WRITE_EXTERNAL_STORAGE
    private static final int REQUEST_PERMISSION = 1;
    // version format index
    private static final int VERSION_APP = 0;
    /**
     * Values of versionFormat; the hidden-button triple click switches between these two.
     */
    private static final int VERSION_APP_FIRMWARE = 1;
    // interval within which a second `return' click exits the application
    private static final int DOUBLE_CLICK_INTERVAL = 2000;
    // current format of the version text view
    private int versionFormat = VERSION_APP;   
    // click counter of the hidden button that toggles the version format
    private int clickCnt = 0;
    // time of the last click on the hidden button
    private long lastClickTime = 0;
    // time of the last `return' key press
    long lastBackTime;
    // animation to show the application state
    AnimationDrawable connAnimation;
    // runnable to show the device battery state
    BatteryRunnable batteryRunnable = new BatteryRunnable();
    // initialized when app starts
    EarpickDevice device;
    // get the information of the app
    PackageInfo packageInfo;
    WifiManager wifiManager;

    // views in MainActivity
    TextView textWifiState;
    TextView textBattery;
    TextView textAppVersion;

    ImageButton startButton;
    ImageView imageConnState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // draw the system bar backgrounds and use a translucent navigation bar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // set the callback of device
        device = ((Earpick)getApplication()).getDevice();
        // Registered here as well as in onResume, so the initial state update below can reach this
        // screen before the first resume.
        device.addCallback(this);
        // get the system info about wifi state
        wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        // animation shown while waiting for the device connection
        connAnimation = (AnimationDrawable)getResources().getDrawable(R.drawable.conn_anim);
        // find the views from xml
        startButton = findViewById(R.id.btn_start);
        imageConnState = findViewById(R.id.img_connection_state);
        // The connection animation is shown from the start until the first state update decides
        // what to display.
        imageConnState.setBackground(connAnimation);
        connAnimation.start();
        textWifiState = findViewById(R.id.txt_wifi_state);
        textBattery = findViewById(R.id.txt_battery);
        textAppVersion = findViewById(R.id.txt_version);
        // update the version text view with the app version
        try {
            // packageInfo stays null if the lookup fails, and the version toggle later reads
            // packageInfo.versionName.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            textAppVersion.setText(getString(R.string.text_app_version, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // update the initial state
        onDeviceConnStateChange(device, device.getConnState());
        // Called after the first state update, so the SSID text may show the missing-permission
        // hint until permission is granted and a later state change redraws it.
        requestPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop and destroy all the resources
        connAnimation.stop();
        // The device object comes from the Application, and this screen releases it when it is
        // destroyed.
        device.release();
        device = null;
        // Ends the whole process, so no other activity of the app outlives this screen.
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register callbacks of EarpickDevice
        device.addCallback(this);
        // update the state of device
        onDeviceConnStateChange(device, device.getConnState());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister callbacks of EarpickDevice
        device.removeCallback(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle click event of `return', a second click within the interval quits the application
        if (keyCode == KeyEvent.KEYCODE_BACK) { // click the `return' key
            long currentTime = System.currentTimeMillis();
            // lastBackTime starts at 0, so the first press is always far outside the 2000 ms
            // interval and only shows the hint. Example: presses at 10000 and 11500 ms exit;
            // presses at 10000 and 12500 ms show the hint twice.
            if (currentTime - lastBackTime < DOUBLE_CLICK_INTERVAL) {
                finish(); // quit the application
            } else {
                Toast.makeText(this, R.string.hint_click_again_to_exit, Toast.LENGTH_SHORT).show();
            }
            // Updated on every press, so each press opens a new 2000 ms window.
            lastBackTime = currentTime;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    ///// Callback of device events /////

    // callback when device verify failed
    @Override
    public void onDeviceVerifyFailed(EarpickDevice dev) {
        // Device callbacks may arrive off the UI thread, so all view changes are posted.
        runOnUiThread(new Runnable() {  // ui changes on ui thread
            @Override
            public void run() {
                // adjust the ui state
                Toast.makeText(MainActivity.this,
                    getString(R.string.alert_device_verify_failed), Toast.LENGTH_SHORT).show();
                connAnimation.stop();
                startButton.setImageResource(R.drawable.start_disabled);
                imageConnState.setBackgroundResource(R.drawable.device_disconnected);
                textBattery.setText(getString(R.string.wifi_state_disconnected));
            }
        });
    }
    
    // callback when device connection state changes
    @Override
    public void onDeviceConnStateChange(final EarpickDevice dev, final int state) {
        // Also called directly from onCreate and onResume on the UI thread; there runOnUiThread
        // runs the block at once.
        runOnUiThread(new Runnable() {  // ui changes on ui thread
            @Override
            public void run() {
                // show the ssid of the connected device
                if (dev.isWiFiConnected()) {
                    // check whether location permission granted, the system needs location 
                    // permission to get the connection info
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 
                        PackageManager.PERMISSION_GRANTED) {
                        textWifiState.setText(getString(R.string.alert_location_permission_not_granted));
                    } else {
                        // format the name: remove quotations, ex:"EarpickVGA" → EarpickVGA
                        if (wifiManager != null) {
                            String s = wifiManager.getConnectionInfo().getSSID();
                            // Strips the first and last characters, which are the quotes around
                            // the SSID.
                            textWifiState.setText(s.substring(1, s.length() - 1));
                        } else {
                            textWifiState.setText(getString(R.string.wifi_state_connected));
                        }
                    }
                } else {
                    textWifiState.setText(getString(R.string.wifi_state_disconnected));
                }
                // change the ui depending on the device state
                switch (state) {
                    case EarpickDevice.STATE_DISCONNECTED: {
                        // device is disconnected, device can not be controlled now
                        connAnimation.stop();
                        startButton.setImageResource(R.drawable.start_disabled);
                        imageConnState.setBackgroundResource(R.drawable.device_disconnected);
                        textBattery.setText(getString(R.string.wifi_state_disconnected));
                        break;
                    }
                    case EarpickDevice.STATE_CONNECTED: {
                        // device is already connected
                        connAnimation.stop();
                        startButton.setImageResource(R.drawable.btn_start);
                        imageConnState.setBackgroundResource(R.drawable.device_connected);
                        textBattery.setText(getString(R.string.battery_state_waiting));
                        break;
                    }
                    case EarpickDevice.STATE_CONNECTING: {
                        // waiting for the device, show the connection animation
                        startButton.setImageResource(R.drawable.start_disabled);
                        // The animation drawable replaces the static state image. The disconnected
                        // and connected cases stop it before swapping the image back.
                        imageConnState.setBackground(connAnimation);
                        connAnimation.start();
                        textBattery.setText(getString(R.string.wifi_state_disconnected));
                        break;
                    }
                }

            }
        });
    }
    // callback when device record state changes, do nothing
    @Override
    public void onDeviceRecordStateChange(EarpickDevice dev, int state) {}

    // callback when device update the battery
    @Override
    public void onDeviceBatteryUpdate(EarpickDevice dev) {
        // run the runnable, update the battery text view
        batteryRunnable.battery = dev.getBattery();
        runOnUiThread(batteryRunnable);
    }
    
    // callback when device take photo result, do nothing
    @Override
    public void onDeviceTakePhotoResult(EarpickDevice dev, int result) {}

    ///// runnables /////
    private class BatteryRunnable implements Runnable {
        /**
         * Raw battery value as reported by the device, written from the callback thread and read
         * on the UI thread.
         */
        int battery;
        // convert battery value to percent, update the battery text view
        @Override
        public void run() {
            int percent;
            // Values above 10 are rounded up to steps of 20. Example: 75 → 80, 81 → 100, 15 → 20,
            // 7 → 7.
            if (battery > 80) {
                percent = 100;
            } else if (battery > 60) {
                percent = 80;
            } else if (battery > 40) {
                percent = 60;
            } else if (battery > 20) {
                percent = 40;
            } else if (battery > 10) {
                percent = 20;
            } else {    // low values are shown as they are
                percent = battery;
            }

            textBattery.setText(getString(R.string.battery_percent, percent));
        }
    }

    ///// click listener /////
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start: {
                // Only a connected device opens the preview; otherwise a hint is shown.
                if (device.getConnState() != EarpickDevice.STATE_CONNECTED) {
                    // alert when device not connected
                    Toast.makeText(this, getString(R.string.alert_device_not_connected), Toast.LENGTH_SHORT).show();
                } else {                            // jump to `preview activity'
                    Intent intent = new Intent(this, PreviewActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.btn_go_setting: {         // jump to the system wifi settings
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                break;
            }
            case R.id.btn_album: {              // jump to `album activity'
                Intent intent = new Intent(this, AlbumActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_ghost: {
                // triple click to toggle the version format
                switch (clickCnt) {
                    case EarpickDevice.STATE_DISCONNECTED: {
                        lastClickTime = System.currentTimeMillis();
                        clickCnt = 1;
                        break;
                    }
                    case 1: {
                        long currentClickTime = System.currentTimeMillis();
                        if (currentClickTime - lastClickTime < 500) {
                            clickCnt = 2;
                        } else {
                            // A slow second click counts as a new first click.
                            clickCnt = 1;
                        }
                        lastClickTime = currentClickTime;
                        break;
                    }
                    case EarpickDevice.STATE_CONNECTED: {
                        long currentClickTime = System.currentTimeMillis();
                        if (currentClickTime - lastClickTime < 500) {
                            if (versionFormat == VERSION_APP) {     // show the app and firmware versions
                                // Only the first two bytes of the firmware version are shown.
                                byte[] version = device.getFirmwareVersion();
                                textAppVersion.setText(getString(R.string.text_app_firmware_version,
                                    packageInfo.versionName, version[0], version[1]));
                                versionFormat = VERSION_APP_FIRMWARE;
                            } else {                                // show the app version only
                                textAppVersion.setText(getString(R.string.text_app_version, packageInfo.versionName));
                                versionFormat = VERSION_APP;
                            }
                            // The counter resets after a toggle, so another three quick clicks are
                            // needed to switch back.
                            clickCnt = 0;
                        } else {                                      // triple click failed
                            clickCnt = 1;
                            lastClickTime = currentClickTime;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    private void requestPermission() {
        // for versions after Android M, check and request for permissions: 
        // ACCESS_FINE_LOCATION: to get ssid info; WRITE_EXTERNAL_STORAGE: to save files
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are requested together if either one is missing.
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) ||
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
            } else {
                // initial file util after obtain the permissions
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                    FileUtil.init();
                }
            }
        } else { // for version below Android M, init file util directly
            // Below Android M, install-time permissions apply, so storage can be used at once.
            FileUtil.init();
        }
    }

    // callback when permission requested
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // file util will only get initialed when WRITE_EXTERNAL_STORAGE 
                // permission granted        
                for (int i = 0 ; i != permissions.length ; i++) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // initial file util after obtain the permissions
                            FileUtil.init();
                        }
                    }
                }
                return;
            }
            default: break;
        }
        // Only request codes other than REQUEST_PERMISSION reach the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
