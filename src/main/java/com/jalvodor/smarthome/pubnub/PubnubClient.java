/*
 * Wraps one PubNub SDK instance for the app. The constructor builds it from getConfig and attaches
 * a single SubscribeCaller, so subscribe events reach the WKSubscribeCaller passed to setListener
 * through that shared listener. Publishing turns a JSONObject into a Map with DataUtil and reports
 * back through a WKPublishCaller, while subscribe and unsubscribe take comma-separated channel
 * lists. getClient hands out a lazily created shared instance.
 */
package com.jalvodor.smarthome.pubnub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.jalvodor.smarthome.pubnub.caller.SubscribeCaller;
import com.jalvodor.smarthome.pubnub.caller.WKPublishCaller;
import com.jalvodor.smarthome.pubnub.caller.WKSubscribeCaller;
import com.jalvodor.smarthome.utils.DataUtil;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.enums.PNHeartbeatNotificationOptions;
import com.pubnub.api.enums.PNLogVerbosity;
import com.pubnub.api.enums.PNReconnectionPolicy;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class PubnubClient {

    private static PubnubClient ins;

    /**
     * The context is used only on the first call; later calls return the existing client and
     * ignore their argument.
     */
    public static PubnubClient getClient(Context context) {
        if (ins == null) ins = new PubnubClient(context);
        return ins;
    }

    private PubNub pubnubIns;
    private SubscribeCaller mainListener;

    public PubnubClient(Context context) {
        pubnubIns = new PubNub(getConfig(context));
        mainListener = new SubscribeCaller();
        pubnubIns.addListener(mainListener);
    }

    public void publish(String channel, JSONObject objMessage, WKPublishCaller listener, boolean shouldStore) {
        // Sends the message as a map in a POST body; shouldStore decides whether PubNub keeps it
        // in channel history, and the outcome arrives later on listener.
        pubnubIns.publish().message(DataUtil.jsonObj2Map(objMessage)).channel(channel).shouldStore(shouldStore).usePOST(true).async(listener);
    }

    public void subscribe(String channels) {
        // Splits on commas without trimming, so "a, b" becomes channels "a" and " b"; a string
        // with no comma gives a one-channel list.
        List<String> list = Arrays.asList(channels.split(","));
        pubnubIns.subscribe().channels(list).execute();
    }

    public void unsubscribe(String channels) {
        List<String> list = Arrays.asList(channels.split(","));
        pubnubIns.unsubscribe().channels(list).execute();
    }

    /**
     * Replaces the target on the one SubscribeCaller registered in the constructor rather than
     * adding a second PubNub listener.
     */
    public void setListener(WKSubscribeCaller caller) {
        this.mainListener.setListener(caller);
    }

    public void reconnect() {
        pubnubIns.reconnect();
    }

    private boolean isApkDebugable(Context context) {
        boolean isDebug = false;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // Debuggable means the FLAG_DEBUGGABLE bit is set; a null ApplicationInfo or any
            // exception leaves the result false.
            isDebug = applicationInfo != null
                    && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }
        return isDebug;
    }

    public PNConfiguration getConfig(Context context) {
        PNConfiguration pnConfiguration = new PNConfiguration();
        // The device's ANDROID_ID becomes the PubNub UUID when present and non-empty; otherwise
        // the SDK keeps its own default.
        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uuid != null && !"".equals(uuid)) {
            pnConfiguration.setUuid(uuid);
        }

        String PUBNUB_PUBLISH_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
        String PUBNUB_SUBSCRIBE_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
        pnConfiguration.setSubscribeKey(PUBNUB_SUBSCRIBE_KEY);
        pnConfiguration.setPublishKey(PUBNUB_PUBLISH_KEY);
        // Debuggable builds log full request and response bodies, other builds log nothing.
        if (isApkDebugable(context)) {
            pnConfiguration.setLogVerbosity(PNLogVerbosity.BODY);
        } else {
            pnConfiguration.setLogVerbosity(PNLogVerbosity.NONE);
        }
        pnConfiguration.setSecure(true);
        // Setting "pubnub.origin" (host:port, absent by default) points the client at a local server over plain HTTP.
        String origin = System.getProperty("pubnub.origin");
        // Must run after setSecure(true) above, because a configured origin switches TLS back off
        // for that host.
        if (origin != null) pnConfiguration.setOrigin(origin).setSecure(false);

        // PubNub reads these timeouts in seconds: 5 to connect, 10 for a subscribe request, 20 for
        // every other request.
        pnConfiguration.setConnectTimeout(5);
        pnConfiguration.setSubscribeTimeout(10);
        pnConfiguration.setNonSubscribeRequestTimeout(20);
        pnConfiguration.setHeartbeatNotificationOptions(PNHeartbeatNotificationOptions.ALL);
        // After a dropped connection the SDK retries at a fixed interval instead of a growing one.
        pnConfiguration.setReconnectionPolicy(PNReconnectionPolicy.LINEAR);
        return pnConfiguration;
    }
}
