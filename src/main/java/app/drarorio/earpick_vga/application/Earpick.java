/*
 * Keeps one EarpickDevice for the whole app and tells it when the active network becomes, or stops
 * being, a connected Wi-Fi link. onCreate builds the device, looks up the ConnectivityManager and
 * registers a receiver for connectivity broadcasts. The receiver compares each broadcast's active
 * network with the wifiConnected flag. It calls dev.notifyWiFiStateChange only when that flag
 * flips. Other components reach the device through getDevice.
 */
package app.drarorio.earpick_vga.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import app.drarorio.earpick_vga.common.EarpickDevice;

public class Earpick extends Application {
    private final static String TAG = "EarpickApplication";

    /**
     * Set once in onCreate, so getDevice returns null before the application is created.
     */
    EarpickDevice dev;
    /**
     * The last Wi-Fi state reported to the device. Because it starts false, the first broadcast
     * showing connected Wi-Fi sends true.
     */
    boolean wifiConnected = false;
    ConnectivityManager connectivityManager;
    WiFiBroadcastReceiver wiFiBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        dev = new EarpickDevice(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The device and manager are assigned before the receiver is registered, so no broadcast
        // can reach onReceive while they are still null.
        wiFiBroadcastReceiver = new WiFiBroadcastReceiver();
        registerReceiver(wiFiBroadcastReceiver, intentFilter);
    }

    public EarpickDevice getDevice() {
        return dev;
    }

    private class WiFiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // A broadcast with no action or no extras is ignored entirely.
            if (action != null && extras != null) {
                Log.d(TAG, action);
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (connectivityManager != null) {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // No active network, a non-Wi-Fi network, or a network that is not even
                        // connecting all count as disconnected. The device is told only if the
                        // flag was true, so repeated broadcasts do not notify twice.
                        if (networkInfo == null ||
                                networkInfo.getType() != ConnectivityManager.TYPE_WIFI ||
                                !networkInfo.isConnectedOrConnecting()) {
                            if (wifiConnected) {
                                Log.d(TAG, "network disconnect");
                                wifiConnected = false;
                                dev.notifyWiFiStateChange(wifiConnected);
                            }
                        } else {
                            // Wi-Fi that is still connecting lands here but fails isConnected, so
                            // nothing is sent and the flag keeps its old value until a later
                            // broadcast.
                            if (networkInfo.isConnected() &&
                                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                                    !wifiConnected) {
                                Log.d(TAG, "network connected");
                                wifiConnected = true;
                                dev.notifyWiFiStateChange(wifiConnected);
                            }
                        }
                    }
                }
            }
        }
    }
}
