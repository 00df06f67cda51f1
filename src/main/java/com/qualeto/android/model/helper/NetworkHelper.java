/*
 * Both checks ask the system connectivity service for the active network on every call, so each
 * answer reflects the moment it is asked.
 */
package com.qualeto.android.model.helper;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Answers whether the device is online, and whether through Wi-Fi.
 */
@Singleton
public class NetworkHelper {
    private final ConnectivityManager connectivityManager;

    @Inject
    public NetworkHelper(Application application) {
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null active network means the device has no default network, which counts as offline.
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A connected network of any other type, such as mobile data, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
