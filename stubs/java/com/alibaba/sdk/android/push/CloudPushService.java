// Stand-in for the Alibaba cloud push SDK's CloudPushService: register always succeeds, answering
// on the main thread afterwards with a device id it generates (kept for the process).
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class CloudPushService {

    private String deviceId;

    public void register(Context context, final CommonCallback callback) {
        if (deviceId == null) deviceId = UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess("success");
            }
        });
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** No statistics are kept here. */
    public void onAppStart() {
    }

    /** The stand-in writes no log. */
    public void setLogLevel(int level) {
    }
}
