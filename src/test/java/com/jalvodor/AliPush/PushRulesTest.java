/*
 * Checks how PushMessage turns a Bundle or a CPushMessage into the JSON the page gets, and how
 * MessageBridge hands the client id to callers. Before each test, the bridge's static ins field is
 * reset through reflection. A Page callback records what the bridge sends instead of passing it to
 * a web view.
 */
package com.jalvodor.AliPush;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    /** A page callback that records what the plug-in side sends. */
    static class Page extends CallbackContext {
        final List<String> got = new ArrayList<>();

        Page(String id) {
            super(id, null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Records the message text, with " keep" appended when the result keeps the callback
            // open; the assertions compare this as one string.
            got.add(result.getMessage() + (result.getKeepCallback() ? " keep" : ""));
        }
    }

    private MessageBridge bridge;

    /** MessageBridge keeps only the first client-id caller for the process; each test is a fresh start. */
    static MessageBridge freshBridge() throws Exception {
        Field ins = MessageBridge.class.getDeclaredField("ins");
        ins.setAccessible(true);
        // Clearing the static field makes getInstance build a new bridge with no client id and no
        // caller.
        ins.set(null, null);
        return MessageBridge.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        bridge = freshBridge();
    }

    @Test
    public void bundleTakesTitleAndContentThenPayloadOverrides() {
        Bundle b = new Bundle();
        b.putString("title", "T");
        b.putString("content", "C");
        // The JSON's content C2 replaces the bundle's C as the message while the title T stays.
        // Because a type is present, both the type and the payload are copied.
        b.putByteArray("payload", "{\"content\":\"C2\",\"type\":\"alarm\",\"payload\":{\"room\":\"hall\"}}".getBytes());
        assertEquals("{\"title\":\"T\",\"message\":\"C2\",\"type\":\"alarm\",\"payload\":{\"room\":\"hall\"}}",
                PushMessage.fromBundle(b).parseJSON().toString());

        // Without "type" the payload step is skipped; a title already read from the JSON stays.
        b.putByteArray("payload", "{\"title\":\"T2\",\"payload\":{\"room\":\"hall\"}}".getBytes());
        assertEquals("{\"title\":\"T2\",\"message\":\"C\"}", PushMessage.fromBundle(b).parseJSON().toString());

        // Bytes that are not JSON leave the bundle's title and content unchanged.
        b.putByteArray("payload", "not json".getBytes());
        assertEquals("{\"title\":\"T\",\"message\":\"C\"}", PushMessage.fromBundle(b).parseJSON().toString());
    }

    @Test
    public void messageWithoutJsonKeepsItsTitleAndContent() {
        assertEquals("{\"title\":\"T\",\"message\":\"C\"}",
                PushMessage.fromCPushMessage(new CPushMessage("T", "C", null)).parseJSON().toString());
        // A JSON body holding only a type adds that type alongside the title and message.
        assertEquals("{\"title\":\"T\",\"message\":\"C\",\"type\":\"info\"}",
                PushMessage.fromCPushMessage(new CPushMessage("T", "C", "{\"type\":\"info\"}")).parseJSON().toString());
    }

    @Test
    public void clientIdThatCameFirstGoesToTheFirstCallerOnly() {
        // The id arrives before any caller, so it goes only to the first caller set, with keep.
        // The second caller gets nothing.
        bridge.setClientId("dev-1");
        Page first = new Page("c1");
        Page second = new Page("c2");
        bridge.setClientCaller(first);
        bridge.setClientCaller(second);

        assertEquals("[{\"message\":\"dev-1\"} keep]", first.got.toString());
        assertEquals(0, second.got.size());
    }

    @Test
    public void clientIdThatCameLaterIsForwardedEvenWhenEmpty() {
        Page caller = new Page("c1");
        // An empty id set before the caller is not sent to it. Once the caller is set, each later
        // id is sent with keep, including an empty one.
        bridge.setClientId("");
        bridge.setClientCaller(caller);
        bridge.setClientId("dev-2");
        bridge.setClientId("");

        assertEquals("[{\"message\":\"dev-2\"} keep, {\"message\":\"\"} keep]", caller.got.toString());
    }
}
