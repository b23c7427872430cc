package com.jalvodor.smarthome.esp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;

/**
 * Sends the network (SSID, password and the BSSID the phone is on) to the ESP devices with EspTouch.
 * The callbacks come from a background thread.
 */
public abstract class SmartConfigHelper {

    public static final String STATUS_START = "start";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILED = "failed";

    private final Activity mActivity;

    public SmartConfigHelper(Activity activity) {
        mActivity = activity;
    }

    public abstract void onStatusChange(String msg, boolean isStop);

    public abstract void onResult(IEsptouchResult result);

    public void start(final String ssid, final String password) {
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final String bssid = wifiManager.getConnectionInfo().getBSSID();
        onStatusChange(STATUS_START, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int configured = 0;
                // 0: every device that answers before the task's time runs out
                for (IEsptouchResult result : new EsptouchTask(ssid, bssid, password).executeForResults(0)) {
                    if (result.isSuc()) {
                        configured++;
                        onResult(result);
                    }
                }
                onStatusChange(configured > 0 ? STATUS_SUCCESS : STATUS_FAILED, true);
            }
        }).start();
    }
}
