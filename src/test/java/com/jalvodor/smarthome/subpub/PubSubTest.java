/*
 * Tests the in-process publish and subscribe of Pub2SubSys and SuberCollection with a listener
 * that records each message as text. On subscribing, a listener gets the channel's merged state at
 * once as an all message. It then gets a syc message for each publish until it unsubscribes.
 * Publishes merge key by key, with later values winning, and a listener found inactive on a
 * publish is removed for good.
 */
package com.jalvodor.smarthome.subpub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PubSubTest {

    /** Records what it receives as "type channel {map}" lines. */
    static class Recorder implements SubLitener {
        /**
         * Each entry holds a HashMap copy of the message, so later changes to the published map
         * cannot alter what was recorded.
         */
        final List<String> got = new ArrayList<>();
        /**
         * Returned by isActive; setting it false lets the collection drop this listener on its
         * next publish.
         */
        boolean active = true;

        @Override
        public void onReceiveMessage(Map message, Type type, String channel) {
            got.add(type + " " + channel + " " + new HashMap<Object, Object>(message));
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    // The merged state at once, every later publish, nothing after unSubscri.
    @Test
    public void subscriberGetsStateThenPublishesUntilUnsubscribed() {
        Pub2SubSys sys = Pub2SubSys.getInstance();
        sys.publish("j10-hall", map("light", "on"));
        Recorder r = new Recorder();
        // The id returned here is what unSubscri needs to remove this listener.
        String id = sys.subscri("j10-hall", r);
        sys.publish("j10-hall", map("door", "open"));
        sys.unSubscri("j10-hall", id);
        sys.publish("j10-hall", map("door", "shut"));

        assertEquals(2, r.got.size());
        assertEquals("all j10-hall {light=on}", r.got.get(0));
        assertEquals("syc j10-hall {door=open}", r.got.get(1));
    }

    @Test
    public void stateMergesLaterKeysOverEarlierOnes() {
        SuberCollection c = new SuberCollection();
        c.publish("a", map("x", 1));
        c.publish("a", map("y", 2));
        c.publish("a", map("x", 3));
        // A null publish leaves the state as it was: x=3 overwrote x=1 and y=2 stays, while
        // channel b, never published, gives an empty all map.
        c.publish("a", null);
        Recorder r = new Recorder();
        c.subscri("a", r);
        c.subscri("b", r);

        assertEquals("all a {x=3, y=2}", r.got.get(0));
        assertEquals("all b {}", r.got.get(1));
    }

    @Test
    public void inactiveListenerIsDroppedAndOthersStillServed() {
        SuberCollection c = new SuberCollection();
        Recorder gone = new Recorder();
        Recorder stays = new Recorder();
        c.subscri("a", gone);
        c.subscri("a", stays);
        gone.active = false;
        c.publish("a", map("x", 1));
        gone.active = true; // dropped on that publish: it does not come back
        c.publish("a", map("x", 2));

        assertEquals(1, gone.got.size());
        // stays got its all on subscribe plus both syc messages, while gone got only its all.
        assertEquals(3, stays.got.size());
        assertTrue(stays.got.get(2).startsWith("syc a {x=2}"));
    }
}
