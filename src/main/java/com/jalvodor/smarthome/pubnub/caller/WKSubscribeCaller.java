/*
 * Turns PubNub subscribe events into JSON and streams them to one Cordova callback that stays
 * open. The "callType" field tells the receiver the kind of event: 1 for a message, 2 for
 * presence, 3 for a status change. Each builder catches its own exceptions and only prints them,
 * so an event that fails to convert sends nothing.
 */
package com.jalvodor.smarthome.pubnub.caller;

import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class WKSubscribeCaller {

    private CallbackContext context;

    public WKSubscribeCaller(CallbackContext context) {
        this.context = context;
    }

    public void callMessage(PNMessageResult messageResult) {
        JSONObject cdrMessage = new JSONObject();
        try {
            // The payload, both channel names and the timetoken are copied from the result as they
            // are.
            cdrMessage.put("callType", 1);
            cdrMessage.put("message", messageResult.getMessage());
            cdrMessage.put("actualChannel", messageResult.getActualChannel());
            cdrMessage.put("subscribedChannel", messageResult.getSubscribedChannel());
            cdrMessage.put("timetoken", messageResult.getTimetoken());
            obCDRMessage(cdrMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callPresence(PNPresenceEventResult presenceResult) {
        JSONObject cdrMessage = new JSONObject();
        try {
            // Presence events carry the event name and state instead of a message body.
            cdrMessage.put("callType", 2);
            cdrMessage.put("actualChannel", presenceResult.getActualChannel());
            cdrMessage.put("subscribedChannel", presenceResult.getSubscribedChannel());
            cdrMessage.put("timetoken", presenceResult.getTimetoken());
            cdrMessage.put("event", presenceResult.getEvent());
            cdrMessage.put("state", presenceResult.getState());
            obCDRMessage(cdrMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callStatus(PNStatus statusResult) {
        JSONObject cdrMessage = new JSONObject();
        try {
            // Status events carry only the HTTP status code and the SDK category, with no channel
            // fields.
            cdrMessage.put("callType", 3);
            cdrMessage.put("statusCode", statusResult.getStatusCode());
            cdrMessage.put("category", statusResult.getCategory());
            obCDRMessage(cdrMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setKeepCallback(true) keeps the Cordova callback alive after this result, so every later
     * event can reuse the same context; without it only the first event would reach the web side.
     */
    public void obCDRMessage(JSONObject obj) {
        PluginResult cdrResult = new PluginResult(PluginResult.Status.OK, obj);
        cdrResult.setKeepCallback(true);
        context.sendPluginResult(cdrResult);
    }
}
