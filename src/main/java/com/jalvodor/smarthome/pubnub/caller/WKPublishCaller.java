/*
 * Adapts a PubNub publish callback to a Cordova callback: every response, failed or not, goes
 * through success with an "error" flag from the status, and error(0) is sent only when building
 * that reply throws.
 */
package com.jalvodor.smarthome.pubnub.caller;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class WKPublishCaller extends PNCallback<PNPublishResult> {

    private CallbackContext context;

    public WKPublishCaller(CallbackContext context) {
        this.context = context;
    }

    @Override
    public void onResponse(PNPublishResult result, PNStatus status) {
        try {
            JSONObject objResponse = new JSONObject();
            objResponse.put("error", status.isError());
            context.success(objResponse);
        } catch (Exception e) {
            context.error(0);
        }
    }
}
