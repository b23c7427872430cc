/*
 * Drives the Push plug-in through the started app. getClientId must answer with the push service's
 * device id and keep the callback open. Every push sent through AppHost must reach each addListen
 * call in order.
 */
package com.jalvodor.AliPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        // Clears the bridge left by earlier tests, so the getClientId caller of this app is the
        // one registered.
        PushRulesTest.freshBridge();
    }

    // The registration's device id, and push messages reaching every listener through the manifest's receiver.
    @Test
    public void clientIdAndMessagesReachThePage() {
        AppHost h = AppHost.start(false);
        Call id = h.call("Push", "getClientId", "[]");
        assertTrue(id.await(1, 2000));
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        assertEquals("{\"message\":\"" + deviceId + "\"}", id.results.get(0).message);
        assertTrue(id.results.get(0).keep);

        Call one = h.call("Push", "addListen", "[]");
        Call two = h.call("Push", "addListen", "[]");
        // The first push's JSON overrides the given title and content and adds type and payload.
        // The second push's JSON has no type, so only the title and message reach the page.
        h.push("Alert", "Something", "{\"title\":\"Alarm\",\"content\":\"Door open\",\"type\":\"alarm\",\"payload\":{\"room\":\"hall\"}}");
        h.push("Hello", "World", "{\"note\":1}");

        for (Call c : new Call[]{one, two}) {
            assertTrue(c.await(2, 2000));
            assertEquals("{\"title\":\"Alarm\",\"message\":\"Door open\",\"type\":\"alarm\",\"payload\":{\"room\":\"hall\"}}",
                    c.results.get(0).message);
            assertEquals("{\"title\":\"Hello\",\"message\":\"World\"}", c.results.get(1).message);
            assertTrue(c.results.get(1).keep);
        }
    }
}
