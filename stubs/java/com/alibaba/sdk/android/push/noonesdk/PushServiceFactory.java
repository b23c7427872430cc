// Stand-in for the Alibaba cloud push SDK's PushServiceFactory: holds the one CloudPushService.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static CloudPushService service;

    public static void init(Context context) {
        if (service == null) service = new CloudPushService();
    }

    /** Null until init has run, as in the SDK. */
    public static CloudPushService getCloudPushService() {
        return service;
    }
}
