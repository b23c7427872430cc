package com.jalvodor.smarthome.esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;
import com.jalvodor.yosmart.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EspDevice;

/** Smart config (with its demo screen), local search and validation through the page calls. */
@RunWith(RobolectricTestRunner.class)
public class EspWiFiTest {

    /**
     * Result.status holds the ordinal, so these constants compare against it directly.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private AppHost h;

    @Before
    public void setUp() {
        h = AppHost.start(false);
        // The demo screen below is expected to show this SSID.
        h.wifi("Home", "0a:1b:2c:3d:4e:5f");
    }

    @After
    public void tearDown() throws Exception {
        // A device left running would answer in the next test.
        EspDevice.stop();
    }

    private static JSONObject json(Call c, int i) throws Exception {
        return new JSONObject(c.results.get(i).message);
    }

    /** Waits the time the answers have, then checks nothing more came than expected. */
    private static Call settle(AppHost h, Call c, int n) {
        // The await result is ignored. The count check below catches a shortfall, and also an
        // excess that arrives during the 300 ms idle.
        c.await(n, 10000);
        h.idle(300);
        assertEquals(n, c.results.size());
        return c;
    }

    @Test
    public void smartConfigReportsTheDeviceAndTheDemoListsIt() throws Exception {
        EspDevice.start("esp-1");
        // Three results arrive in order: start and device keep the callback open, and success
        // closes it.
        Call c = settle(h, h.call("EspWiFi", "smartConfig", "[\"Home\", \"secret\"]"), 3);
        assertEquals("start", json(c, 0).getString("type"));
        assertTrue(c.results.get(0).keep);
        JSONObject device = json(c, 1);
        assertEquals("device", device.getString("type"));
        assertEquals("127.0.0.1", device.getString("ip"));
        String bssid = device.getString("bssid");
        // The BSSID comes as 12 characters, and the demo list below shows it followed by the IP.
        assertEquals(12, bssid.length());
        assertTrue(c.results.get(1).keep);
        assertEquals("success", json(c, 2).getString("type"));
        assertFalse(c.results.get(2).keep);

        // testDemo's result is not waited for; idling lets the demo activity come to the front.
        h.call("EspWiFi", "testDemo", "[]");
        h.idle(100);
        assertTrue(h.foreground() instanceof EspSmartConfigDemoActivity);
        assertTrue(h.screen(), h.screen().contains("Home"));
        // Tapping confirm runs a config from the demo screen. Its list ends with three rows: the
        // found device in the second and success in the third.
        h.tap("esp_confirm");
        final ListAdapter rows = ((ListView) h.foreground().findViewById(R.id.esp_results)).getAdapter();
        assertTrue(h.waitFor(() -> rows.getCount() == 3, 5000));
        assertEquals(bssid + " 127.0.0.1", rows.getItem(1));
        assertEquals("success", rows.getItem(2));
    }

    @Test
    public void searchReportsEachDeviceOnceAndValidChecksTheId() throws Exception {
        EspDevice.start("esp-1");
        // One device line arrives with keep, then a closing summary whose size counts the devices
        // found, here 1.
        Call c = settle(h, h.call("EspWiFi", "searchDevice", "[3, \"127.0.0.1\"]"), 2);
        JSONObject device = json(c, 0);
        assertEquals("device", device.getString("type"));
        assertEquals("esp-1", device.getString("deviceId"));
        assertEquals("127.0.0.1", device.getString("ip"));
        assertTrue(c.results.get(0).keep);
        assertEquals(1, json(c, 1).getInt("size"));
        assertFalse(c.results.get(1).keep);

        Call ok = settle(h, h.call("EspWiFi", "validDevice", "[\"esp-1\", \"127.0.0.1\", \"tok\"]"), 1);
        assertEquals(OK, ok.results.get(0).status);
        Call other = settle(h, h.call("EspWiFi", "validDevice", "[\"esp-2\", \"127.0.0.1\", \"tok\"]"), 1);
        // An id other than the running device's gives an ERROR with the text Valid Failed.
        assertEquals(ERROR, other.results.get(0).status);
        assertEquals("Valid Failed", other.results.get(0).message);
    }

    @Test
    public void noDeviceAnswersInTime() throws Exception {
        // All three calls run at once with no device running, and each must still close within the
        // settle wait.
        Call config = h.call("EspWiFi", "smartConfig", "[\"Home\", \"secret\"]");
        Call search = h.call("EspWiFi", "searchDevice", "[2, \"127.0.0.1\"]");
        Call valid = h.call("EspWiFi", "validDevice", "[\"esp-1\", \"127.0.0.1\", \"tok\"]");

        settle(h, config, 2);
        // Smart config gives only the start result and then a closing failed result.
        assertEquals("failed", json(config, 1).getString("type"));
        assertFalse(config.results.get(1).keep);
        settle(h, search, 1);
        assertEquals(0, json(search, 0).getInt("size"));
        settle(h, valid, 1);
        assertEquals("Valid Failed", valid.results.get(0).message);
    }
}
