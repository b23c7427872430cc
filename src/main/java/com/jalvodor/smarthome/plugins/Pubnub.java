/*
 * Forwards publish, subscribe, unsubscribe and reconnect requests from the web view to a
 * PubnubClient obtained once in initialize. Each request runs on Cordova's thread pool. Publish
 * results go through a WKPublishCaller that wraps the callback, while subscribe, unsubscribe and
 * reconnect report success as soon as the client call returns. The addListener action gives its
 * callback to the client wrapped in a WKSubscribeCaller.
 */
package com.jalvodor.smarthome.plugins;

import com.jalvodor.smarthome.pubnub.PubnubClient;
import com.jalvodor.smarthome.pubnub.caller.WKPublishCaller;
import com.jalvodor.smarthome.pubnub.caller.WKSubscribeCaller;
import com.jalvodor.smarthome.utils.DataUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class Pubnub extends CordovaPlugin {


    private PubnubClient client;

    private Thread checkThread;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
         // The client is fetched here, before any execute call, so every action handler can use
         // it.
         client = PubnubClient.getClient(this.cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext
            callbackContext) {
        // Arguments are positional: the channel name at index 0 and the message object at index 1.
        if ("publish".equals(action)) {
            publishMessage(DataUtil.getString(args, 0),
                    DataUtil.getJSONObject(args, 1), callbackContext);
            return true;
        }
        if ("subscribe".equals(action)) {
            subscribeChannel(DataUtil.getString(args, 0), callbackContext);
            return true;
        }
        if ("unsubscribe".equals(action)) {
            unsubscribeChannel(DataUtil.getString(args, 0), callbackContext);
            return true;
        }
        if ("reconnect".equals(action)) {
            reconnect(callbackContext);
            return true;
        }
        if ("addListener".equals(action)) {
            // No result is sent here. The callback is only handed to WKSubscribeCaller and set as
            // the client's listener.
            client.setListener(new WKSubscribeCaller(callbackContext));
            return true;
        }
        return false;
    }

    public void publishMessage(final String channel,
                               final JSONObject message,
                               final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // This runnable sends nothing itself. The reply is left to WKPublishCaller.
                client.publish(channel, message,
                        new WKPublishCaller(callbackContext),false);
            }
        });
    }

    public void subscribeChannel(final String channel,
                                 final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                client.subscribe(channel);
                // Success is sent once subscribe returns, without any result from that call.
                callbackContext.success();
            }
        });
    }

    public void unsubscribeChannel(final String channel,
                                   final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                client.unsubscribe(channel);
                callbackContext.success();
            }
        });
    }

    public void reconnect(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                client.reconnect();
                callbackContext.success();
            }
        });
    }
}
