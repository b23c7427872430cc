// Stand-in for the Alibaba cloud push SDK's Xiaomi channel registration: no Xiaomi channel here, so it does nothing.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MiPushRegister {

    public static void register(Context context, String appId, String appKey) {
    }
}
