package com.jalvodor.smarthome.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's own Wi-Fi link: whether the active network is Wi-Fi and the SSID it is joined to.
 */
public class WifiAdmin {

    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifi() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * As the system gives it, so usually in double quotes.
     */
    public String getSSID() {
        return mWifiManager.getConnectionInfo().getSSID();
    }
}
