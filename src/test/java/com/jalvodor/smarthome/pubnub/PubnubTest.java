/*
 * Tests the Pubnub plug-in against a local PubNub-like server whose address reaches the client
 * through the pubnub.origin system property. Each test starts a host and one addListener call
 * whose kept results are JSON events carrying a callType. Per the assertions, callType 3 follows a
 * subscribe, and 1 carries a message with its channel and timetoken. publish answers
 * {"error":false} on success and {"error":true} while the server is down.
 */
package com.jalvodor.smarthome.pubnub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PubNubServer;

@RunWith(RobolectricTestRunner.class)
public class PubnubTest {

    private static final int OK = PluginResult.Status.OK.ordinal();

    private AppHost h;
    private Call listener;

    @Before
    public void start() {
        // Set before the host starts so the address is in place when the plug-in connects.
        System.setProperty("pubnub.origin", "127.0.0.1:" + PubNubServer.start());
        h = AppHost.start(false);
        listener = h.call("Pubnub", "addListener", "[]");
    }

    /** The first event the listener got after index from with this callType (and message text), or null. */
    private JSONObject event(int from, int callType, String message) {
        try {
            // Starting at index from lets a check ignore events that arrived before an earlier
            // step.
            for (int i = from; i < listener.results.size(); i++) {
                JSONObject e = new JSONObject(listener.results.get(i).message);
                // optInt and optString return defaults for missing fields, so an event lacking
                // them does not match.
                if (e.optInt("callType") == callType && (message == null || message.equals(e.optString("message")))) return e;
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    private void publish(String channel, String message, boolean error) {
        // Channel and message are spliced into the JSON arguments as they are, so message must
        // already be valid JSON.
        Call c = h.call("Pubnub", "publish", "[\"" + channel + "\"," + message + "]");
        assertTrue(c.await(1, 5000));
        assertEquals("{\"error\":" + error + "}", c.results.get(0).message);
    }

    private void answersOk(String action, String args) {
        Call c = h.call("Pubnub", action, args);
        assertTrue(c.await(1, 5000));
        assertEquals(OK, c.results.get(0).status);
    }

    // Subscribe, publish, unsubscribe, reconnect through the Pubnub plug-in and the stand-in service.
    @Test
    public void messagesFollowSubscriptions() throws Exception {
        answersOk("subscribe", "[\"kitchen,garage\"]");
        // Waits for the callType 3 event that the subscribe produces before publishing anything.
        assertTrue(h.waitFor(() -> event(0, 3, null) != null, 5000));
        assertTrue(listener.results.get(0).keep);

        publish("kitchen", "{\"light\":\"on\"}", false);
        assertTrue(h.waitFor(() -> event(0, 1, "{\"light\":\"on\"}") != null, 5000));
        JSONObject m = event(0, 1, "{\"light\":\"on\"}");
        assertEquals("kitchen", m.getString("subscribedChannel"));
        assertTrue(m.getLong("timetoken") > 0);

        answersOk("unsubscribe", "[\"kitchen\"]");
        // from marks where the events after the unsubscribe begin.
        int from = listener.results.size();
        publish("kitchen", "{\"light\":\"off\"}", false);
        publish("garage", "{\"door\":\"open\"}", false);
        assertTrue(h.waitFor(() -> event(from, 1, "{\"door\":\"open\"}") != null, 5000));
        // The extra idle gives a kitchen message time to arrive, so its absence shows the
        // unsubscribe took effect rather than a mere delay.
        h.idle(300);
        assertEquals(null, event(from, 1, "{\"light\":\"off\"}"));

        // After reconnect, the remaining garage subscription must still deliver.
        answersOk("reconnect", "[]");
        publish("garage", "{\"door\":\"shut\"}", false);
        assertTrue(h.waitFor(() -> event(from, 1, "{\"door\":\"shut\"}") != null, 5000));
    }

    @Test
    public void publishAnswersErrorWhileTheServiceIsDown() {
        // The server is restarted in finally so later tests find it running.
        PubNubServer.stop();
        try {
            publish("kitchen", "{\"light\":\"on\"}", true);
        } finally {
            PubNubServer.start();
        }
    }
}
