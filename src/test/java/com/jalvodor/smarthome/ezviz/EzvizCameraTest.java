/*
 * Drives the EzvizCamera plugin actions the way the web page does, reading the answers each Call
 * collects from a freshly started app. Four of the six tests begin with signedIn. It grants the
 * phone-state permission the first call waits on, sets token t1 and adds device C123, which the
 * later device, live, storage and Wi-Fi actions refer to. The helper call fails the test when no
 * answer arrives in time. The helper ok also fails unless the answer is OK, and turns an answer
 * that is a JSON object into a JSONObject. Each test then checks screens, the camera panel
 * fragment and later answers to see an action's effect.
 */
package com.jalvodor.smarthome.ezviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.net.Uri;
import android.view.View;

import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.ezviz.records.PlayBackListActivity;
import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;
import com.jalvodor.yosmart.R;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Ezviz account, live, storage and records, and Wi-Fi set-up through the page's EzvizCamera calls. */
@RunWith(RobolectricTestRunner.class)
public class EzvizCameraTest {

    /**
     * Statuses are compared as ordinals of the Cordova status enum, the int form each Call result
     * carries.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * One day in milliseconds, 86,400,000; the long keeps sums such as now - 7 * DAY in the same
     * long arithmetic as currentTimeMillis.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Set by each test when it starts the app; every helper reads it, so it must be set before
     * they run.
     */
    private AppHost h;

    /**
     * The Call is returned even when its answer is not OK, so a test can check the ERROR answers
     * it expects.
     */
    private Call call(String action, String args) {
        Call c = h.call("EzvizCamera", action, args);
        assertTrue(action + " answered", c.await(1, 3000));
        return c;
    }

    private JSONObject ok(String action, String args) throws Exception {
        Call c = call(action, args);
        assertEquals(action + ": " + c.last(), OK, c.last().status);
        // Answers that are not JSON objects, such as the bare "0" and "1" codes or an empty
        // message, come back as null, so callers read fields only for actions answering with an
        // object.
        return c.last().message == null || c.last().message.isEmpty() || !c.last().message.startsWith("{")
                ? null : new JSONObject(c.last().message);
    }

    /** The app started, READ_PHONE_STATE granted on the first call, token t1 set, C123 added and listed. */
    private void signedIn() throws Exception {
        h = AppHost.start(false);
        // Sent before any permission is settled: the call is held, so it has no result yet.
        Call token = h.call("EzvizCamera", "setAccessToken", "[\"t1\"]");
        assertTrue(token.results.isEmpty());
        // Granting replays the held call, which then answers OK.
        h.permission(true);
        assertEquals(OK, token.last().status);
        // Adding C123 with its verify code answers code 200; the tests refer to this device
        // afterwards.
        assertEquals(200, ok("addDevice", "[{\"deviceId\":\"C123\",\"password\":\"ABCDEF\"}]").getInt("code"));
    }

    /**
     * The fragment now in the main activity's camera slot, or null while no panel is shown.
     */
    private Fragment panel() {
        return h.activity().getFragmentManager().findFragmentById(R.id.camera_fragment);
    }

    @Test
    public void accountAndDevices() throws Exception {
        signedIn();
        // The user name is derived from the token, so t1 gives user_t1.
        assertEquals("user_t1", ok("getUserInfo", "[]").getJSONObject("userInfo").getString("username"));
        // Adding a serial already in the account fails with ERROR, and the code sits inside the
        // JSON message.
        Call again = call("addDevice", "[{\"deviceId\":\"C123\",\"password\":\"ABCDEF\"}]");
        assertEquals(ERROR, again.last().status);
        assertEquals(120017, new JSONObject(again.last().message).getInt("code"));

        JSONArray devices = ok("getDeviceList", "[]").getJSONArray("devices");
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(0);
        assertEquals("C123", device.getString("deviceSerial"));
        assertEquals(1, device.getJSONArray("cameraInfoList").getJSONObject(0).getInt("cameraNo"));
        // EzvizParser leaves an empty list out: the device has no detectors
        assertFalse(device.has("detectorInfoList"));

        assertEquals("C123", ok("getDeviceInfo", "[\"C123\"]").getJSONObject("deviceInfo").getString("deviceSerial"));
        assertEquals("C123", ok("probeDeviceInfo", "[\"C123\"]").getJSONObject("deviceInfo").getString("subSerial"));
        ok("openLoginPage", "[]");
        ok("openCloudPage", "[\"C123\"]");
        // After deletion, getDeviceInfo answers ERROR with a bare code string rather than JSON, so
        // the message is compared as text.
        assertEquals(0, ok("deleteDevice", "[\"C123\"]").getInt("code"));
        Call gone = call("getDeviceInfo", "[\"C123\"]");
        assertEquals(ERROR, gone.last().status);
        assertEquals("120018", gone.last().message);
        assertEquals(0, ok("getDeviceList", "[]").getJSONArray("devices").length());
        // a device not in the account: the SDK's 120018 answers as a delete
        assertEquals(0, ok("deleteDevice", "[\"C123\"]").getInt("code"));
    }

    @Test
    public void liveScreenAndCameraView() throws Exception {
        signedIn();
        ok("getDeviceList", "[]");
        // playCamera opens the full-screen LiveActivity; the fourth argument is the title, which
        // appears quoted on screen.
        ok("playCamera", "[\"C123\", 1, \"ABCDEF\", \"Porch\"]");
        assertTrue(h.waitFor(() -> h.foreground() instanceof LiveActivity && h.screen().contains("Playing"), 3000));
        assertTrue(h.screen(), h.screen().contains("\"Porch\""));
        h.back();
        assertTrue(h.waitFor(() -> h.foreground() instanceof MainActivityWithSlide, 2000));

        // showCameraView puts the panel inside the main activity instead; its loading layer turns
        // INVISIBLE once video runs.
        ok("showCameraView", "[\"C123\", 1, \"ABCDEF\", \"Porch\"]");
        assertTrue(h.waitFor(() -> panel() instanceof CameraView
                && h.view("realplay_loading_rl").getVisibility() == View.INVISIBLE, 3000));
        Fragment shown = panel();
        // A second show of the same device keeps the fragment already shown rather than replacing
        // it.
        ok("showCameraView", "[\"C123\", 1, \"ABCDEF\", \"Porch\"]");
        h.idle(100);
        assertSame(shown, panel());

        ok("addDevice", "[{\"deviceId\":\"C456\",\"password\":\"XYZ\"}]");
        ok("getDeviceList", "[]");
        // a wrong verify code shows the panel's failure state
        ok("replaceCamereView", "[\"C456\", 1, \"WRONG\", \"Gate\"]");
        // The panel moves to C456 even though it cannot play, and shows the error text.
        assertTrue(h.waitFor(() -> ((CameraView) panel()).isThisDevice("C456")
                && h.screen().contains("Cannot play (error 400036)"), 3000));
        h.tap("hardMonitor");
        assertTrue(h.waitFor(() -> panel() == null, 2000));
        // Sent without waiting for an answer: with no panel shown, a replace opens none, as seen
        // after 200 ms of idling.
        h.call("EzvizCamera", "replaceCamereView", "[\"C456\", 1, \"XYZ\", \"Gate\"]");
        h.idle(200);
        assertNull(panel());

        ok("showCameraView", "[\"C456\", 1, \"XYZ\", \"Gate\"]");
        assertTrue(h.waitFor(() -> panel() != null, 2000));
        ok("closeCameraView", "[]");
        assertTrue(h.waitFor(() -> panel() == null, 2000));

        // playCamera answers a bare code when it does not play: "1" for a serial not in the
        // account, "0" for camera number 2 of C123.
        assertEquals("1", call("playCamera", "[\"C999\", 1, \"ABCDEF\", \"X\"]").last().message);
        assertEquals("0", call("playCamera", "[\"C123\", 2, \"ABCDEF\", \"X\"]").last().message);
    }

    @Test
    public void storageRecordsAndPicture() throws Exception {
        signedIn();
        ok("getDeviceList", "[]");
        assertEquals("SD card", ok("getStorageStatus", "[\"C123\"]").getJSONArray("storages").getJSONObject(0).getString("name"));

        // start and end 0: the last seven days, recorded every 12 hours
        long now = System.currentTimeMillis();
        // Worked: seven days at one record every 12 hours is 14 slots; whether the oldest slot
        // still fits depends on now, hence 13 or 14.
        final JSONArray records = ok("getLocalRecordList", "[\"C123\", 1, 0, 0]").getJSONArray("recordList");
        int n = records.length();
        assertTrue(n == 13 || n == 14);
        long first = records.getJSONObject(0).getLong("startTime");
        // The first record starts from seven days back (1 s of slack) to half a day later, one
        // 12-hour step.
        assertTrue(first >= now - 7 * DAY - 1000 && first < now - 7 * DAY + DAY / 2);
        assertTrue(records.getJSONObject(n - 1).getLong("stopTime") <= now + 1000);
        // a range given is searched as given
        long start = now - 2 * DAY;
        // A two-day window spans four 12-hour slots, of which three or four fall wholly inside the
        // range.
        JSONArray part = ok("getLocalRecordList", "[\"C123\", 1, " + start + ", " + now + "]").getJSONArray("recordList");
        assertTrue(part.length() == 3 || part.length() == 4);
        assertTrue(part.getJSONObject(0).getLong("startTime") >= start);
        assertTrue(part.getJSONObject(part.length() - 1).getLong("stopTime") <= now);

        ok("playCameraRecord", "[\"C123\", 1, \"ABCDEF\", \"Porch\"]");
        // The playback list heads its rows with the count from the default-window search.
        assertTrue(h.waitFor(() -> h.foreground() instanceof PlayBackListActivity
                && h.screen().contains(records.length() + " recordings"), 3000));
        h.tapRow(0);
        // The first row starts playback, and the screen shows Playing followed by the record's
        // time.
        assertTrue(h.screen(), h.waitFor(() -> h.screen().contains("Playing 20"), 3000));
        h.back();

        String url = ok("getCameraShortcut", "[\"C123\", 1]").getString("url");
        // The shortcut is a file URI, and the file it names must hold bytes.
        assertTrue(url, new File(Uri.parse(url).getPath()).length() > 0);

        // a format removes that device's records; C456, not formatted, keeps its own
        ok("addDevice", "[{\"deviceId\":\"C456\",\"password\":\"XYZ\"}]");
        ok("formatStorage", "[\"C123\", 0]");
        // Right after a format, formatRate reads 100 and C123 lists no records.
        assertEquals(100, ok("getStorageStatus", "[\"C123\"]").getJSONArray("storages").getJSONObject(0).getInt("formatRate"));
        assertEquals(0, ok("getLocalRecordList", "[\"C123\", 1, 0, 0]").getJSONArray("recordList").length());
        // C456 still has records, so a format affects only the serial it names.
        assertTrue(ok("getLocalRecordList", "[\"C456\", 1, 0, 0]").getJSONArray("recordList").length() > 0);
    }

    @Test
    public void wifiSetUpSendsEachStatusOnOneCallbackAndRegistersTheCamera() throws Exception {
        signedIn();
        Call c = h.call("EzvizCamera", "startWifiConnecting", "[\"C7\", \"Home\", \"pw\"]");
        // Wi-Fi set-up reports progress on the one Call: four answers must come within 5 s,
        // carrying "0" to "3" in order.
        assertTrue(c.await(4, 5000));
        for (int i = 0; i < 4; i++) {
            assertEquals(OK, c.results.get(i).status);
            assertEquals(String.valueOf(i), c.results.get(i).message);
            // keep is true on every status, so the page's callback stays registered for the next
            // one.
            assertTrue(c.results.get(i).keep);
        }
        ok("stopWifiConnecting", "[]");
        // registered with the cloud: probed before it is added
        assertEquals("C7", ok("probeDeviceInfo", "[\"C7\"]").getJSONObject("deviceInfo").getString("subSerial"));
        // The set-up camera then adds with the password given at set-up, answering 200 like C123.
        assertEquals(200, ok("addDevice", "[{\"deviceId\":\"C7\",\"password\":\"pw\"}]").getInt("code"));
    }

    @Test
    public void permissionDenialFailsTheCallAndAGrantReplaysTheNext() throws Exception {
        h = AppHost.start(false);
        Call denied = h.call("EzvizCamera", "setAccessToken", "[\"t1\"]");
        h.permission(false);
        // Denying fails the held call with the ILLEGAL_ACCESS_EXCEPTION status.
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), denied.last().status);
        // the next call asks again; granted, it runs, here before any token
        Call user = h.call("EzvizCamera", "getUserInfo", "[]");
        assertTrue(user.results.isEmpty());
        h.permission(true);
        assertTrue(user.await(1, 3000));
        // The denied setAccessToken never ran, so no token exists and getUserInfo fails with a
        // code in its JSON message.
        assertEquals(110002, new JSONObject(user.last().message).getInt("code"));
    }

    @Test
    public void aCallMadeWhileTheRequestIsPendingWaitsForItsAnswer() {
        h = AppHost.start(false);
        Call first = h.call("EzvizCamera", "setAccessToken", "[\"t1\"]");
        // Android cancels the second request at once (empty results): the call waits, it does not ask again
        Call second = h.call("EzvizCamera", "getUserInfo", "[]");
        // Neither call is answered, since nothing grants the pending request here.
        assertTrue(first.results.isEmpty() && second.results.isEmpty());
    }
}
