/*
 * Runs the IPCam plugin actions against simulated TUTK cameras and checks how a camera handle
 * parses raw control payloads and picks a smart Wi-Fi mode. The cameras fixture runs before each
 * test because IPCamHandle is a process-wide singleton whose handle map outlives a test: it
 * disconnects and drops every handle, and points the simulator at a fresh copy of the camera file.
 * Plugin tests send actions through call and read the resulting camera state through general,
 * which polls getGeneralInfo until the expected values have reached the handle. The rule tests
 * build byte payloads by hand and feed them straight into receiveIOCtrlData.
 */
package com.jalvodor.smarthome.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import com.jalvodor.smarthome.ipcamera.vos.RemoteEvent;
import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.SimCamera;
import com.velrevia.HiSmartWifiSet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IP cameras on the simulated TUTK cameras of stubs/data/cameras.json: LAN search, information and settings, SD-card records, Wi-Fi, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class IPCamTutkTest {
    /**
     * UIDs of the two simulated cameras; their passwords are those passed to cam below.
     */
    private static final String HALL = "SIMCAMHALL0000000001";
    private static final String GATE = "SIMCAMGATE0000000002";

    /** Also the fixture of IPCamViewTest. */
    @Before
    public void cameras() throws Exception {
        // fresh simulated cameras (a copy of the shipped file) and no handle left by an earlier test
        File data = File.createTempFile("cameras", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created an empty file at
        // that path.
        Files.copy(new File("stubs/data/cameras.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("tutk.cameras", data.getPath());
        // Each handle is disconnected before the map is cleared, so no session from an earlier
        // test keeps running after its handle is gone.
        for (IPCamHandle.CameraHandle c : IPCamHandle.getInstance().getCameras().values()) c.disConnect();
        IPCamHandle.getInstance().getCameras().clear();
    }

    private static JSONObject gate() throws Exception {
        return cam(GATE, "gate5678");
    }

    private static JSONObject cam(String uid, String password) throws Exception {
        // Credentials in the shape the actions take; callers chain put for action-specific keys,
        // as put returns the same object.
        return new JSONObject().put("uuid", uid).put("accountName", "admin").put("password", password).put("deviceName", "Cam");
    }

    private static Call call(AppHost h, String action, Object arg) {
        // arg is placed in brackets through its toString: a JSONObject becomes one object
        // argument, "" an empty array and "{}" an empty object.
        Call c = h.call("IPCam", action, "[" + arg + "]");
        assertTrue(action, c.await(1, 5000));
        return c;
    }

    /** getGeneralInfo, asked again until it satisfies p (which must happen). */
    private static JSONObject general(AppHost h, JSONObject cam, Predicate<JSONObject> p) {
        // A one-element array lets the lambda hand its last answer out, since a lambda cannot
        // assign a local variable.
        JSONObject[] g = new JSONObject[1];
        boolean held = h.waitFor(() -> {
            try {
                // Every poll sends a fresh getGeneralInfo; checked JSON exceptions are rethrown
                // unchecked because the polling lambda cannot throw them.
                return p.test(g[0] = new JSONObject(call(h, "getGeneralInfo", cam).last().message));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000);
        // On failure the message shows the last answer seen, the one p rejected.
        assertTrue("getGeneralInfo " + g[0], held);
        return g[0];
    }

    private static long utc(String time) throws Exception {
        // Parsing in UTC makes each test time a fixed instant, whatever the JVM's default zone is.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(time).getTime();
    }

    @Test
    public void searchCameraListsTheCamerasOnTheLan() throws Exception {
        JSONArray found = new JSONArray(call(AppHost.start(false), "searchCamera", "").last().message);
        // Both cameras in the file: the hall camera first, at the loopback address, and the gate
        // camera on port 32762.
        assertEquals(2, found.length());
        assertEquals(HALL, found.getJSONObject(0).getString("uuid"));
        assertEquals("127.0.0.1", found.getJSONObject(0).getString("ip"));
        assertEquals(32762, found.getJSONObject(1).getInt("port"));
    }

    @Test
    public void settingsAreReadFromTheCameraAndSet() throws Exception {
        AppHost h = AppHost.start(false);
        JSONObject gate = gate();
        // Both reads are only requested here; their values are checked through general.
        call(h, "getSettingInfo", gate);
        call(h, "getAdvanceSettingInfo", gate);
        JSONObject g = general(h, gate, o -> o.has("timeZone") && o.optJSONArray("wifiList").length() > 0);
        assertEquals("online", g.getString("state"));
        // Sizes as the simulator reports them: 30400 in total, 30100 free.
        assertEquals(30400, g.getInt("totleSize"));
        assertEquals(30100, g.getInt("freeSize"));
        assertEquals("GMT+01:00", g.getString("timeZone"));
        assertEquals("Garden", g.getJSONArray("wifiList").getJSONObject(0).getString("ssid"));
        assertFalse(g.getBoolean("passwordError"));

        // An SSID missing from the camera's Wi-Fi list fails with the text Set Error; Garden,
        // listed above, answers status 1, the OK ordinal.
        assertEquals("Set Error", call(h, "setWifiPassword", gate().put("ssid", "Nope").put("wifiPassword", "x")).last().message);
        assertEquals(1, call(h, "setWifiPassword", gate().put("ssid", "Garden").put("wifiPassword", "x")).last().status);
        call(h, "setRecordType", gate().put("recordType", 2));
        call(h, "setMotionType", gate().put("motionType", 2));
        call(h, "formatSDCard", gate);
        call(h, "getSettingInfo", gate);
        call(h, "getAdvanceSettingInfo", gate);
        // Worked: after formatSDCard, free space equals the total of 30400, and motion detection
        // reads back 2.
        g = general(h, gate, o -> o.optInt("motionDetection") == 2 && o.optInt("freeSize") == 30400);
        assertEquals(2, g.getInt("recordType"));

        call(h, "updatePassword", gate().put("oldPwd", "wrong").put("newPwd", "n"));
        // The updatePassword result is read back through general: fail with a wrong old password,
        // success with the right one.
        assertEquals("fail", general(h, gate, o -> o.has("upgradePasswordResult")).getString("upgradePasswordResult"));
        call(h, "updatePassword", gate().put("oldPwd", "gate5678").put("newPwd", "gate9999"));
        assertEquals("success", general(h, gate, o -> o.has("upgradePasswordResult")).getString("upgradePasswordResult"));
    }

    @Test
    public void recordsAreSearchedAndPlayed() throws Exception {
        AppHost h = AppHost.start(false);
        call(h, "fetchState", cam(HALL, "hall1234"));
        // A whole-day search in UTC finds three events, the first of type 1 and the third of type
        // 2.
        Call found = call(h, "searchSDRecord", cam(HALL, "hall1234").put("startTime", utc("2026-12-16 00:00:00")).put("stopTime", utc("2026-12-16 23:59:59")));
        JSONArray events = new JSONArray(found.last().message);
        assertEquals(3, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals(1, first.getInt("eventType"));
        assertEquals(utc("2026-12-16 08:30:00"), first.getLong("startTime"));
        assertEquals(2, events.getJSONObject(2).getInt("eventType"));
        Call none = call(h, "searchSDRecord", cam(HALL, "hall1234").put("startTime", utc("2026-12-15 00:00:00")).put("stopTime", utc("2026-12-15 23:59:59")));
        // A day with no records answers "0" rather than an empty array.
        assertEquals("0", none.last().message);
        assertEquals(1, call(h, "stopSearchSDRecord", cam(HALL, "hall1234")).last().status);

        // playRecord takes the event itself plus the uuid and a label; the screen title joins the
        // label with the start time.
        call(h, "playRecord", first.put("uuid", HALL).put("eventTypeStr", "Motion"));
        assertTrue(h.foreground() instanceof PlaybackActivity);
        // This formatter uses the default zone, unlike utc, matching how the title prints the same
        // instant.
        String title = "Motion " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(utc("2026-12-16 08:30:00")));
        assertTrue(h.screen(), h.screen().contains(title));
        MyCamera camera = IPCamHandle.getInstance().getCamera(HALL).getCamera();
        assertTrue(h.waitFor(() -> camera.isChannelConnected(1), 5000));
        h.back();
        assertFalse(h.foreground() instanceof PlaybackActivity);
        // After leaving the screen, the first little-endian int of the simulator's last 794
        // request is 1, and the channel is closed.
        assertTrue(h.waitFor(() -> Packet.byteArrayToInt_Little(SimCamera.find(HALL).lastRequest(794), 4) == 1, 5000));
        assertFalse(camera.isChannelConnected(1));
    }

    @Test
    public void recordWithoutCameraOrTimeIsNoRecord() throws Exception {
        AppHost h = AppHost.start(false);
        // With no uuid and no times, playRecord shows a toast and opens no playback.
        call(h, "playRecord", new JSONObject().put("eventType", 1));
        assertEquals("没有录像", h.newToast());
        assertFalse(h.foreground() instanceof PlaybackActivity);
    }

    @Test
    public void cameraWifiIsSetThroughSmartConnection() throws Exception {
        AppHost h = AppHost.start(false);
        // hsMode 12 is the value authModeFollowsTheNetworkCapabilities expects for a WPA2 network.
        assertEquals(1, call(h, "setIPCamWifi", new JSONObject().put("ssid", "HomeNet").put("password", "pw").put("hsMode", 12)).last().status);
        assertEquals("1", call(h, "setIPCamWifi", "{}").last().message); // no SSID, nothing sent: the library's code
        assertEquals(1, h.call("IPCam", "stopSepIPCamWifi", "[]").last().status);
        // getLocalWifiInfo reports the SSID of the network the phone is on, and "{}" when it is on
        // none.
        h.wifi("HomeNet", "02:00:00:00:00:01");
        assertEquals("HomeNet", new JSONObject(h.call("IPCam", "getLocalWifiInfo", "[]").last().message).getString("ssid"));
        h.wifi(null, null);
        assertEquals("{}", h.call("IPCam", "getLocalWifiInfo", "[]").last().message);
    }

    // ---- rules ----

    @Test
    public void authModeFollowsTheNetworkCapabilities() {
        ScanResult r = new ScanResult();
        r.capabilities = "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]";
        // Capabilities with WPA/WPA2-PSK give mode 12, WEP gives 1, and an open network gives 0.
        assertEquals(12, HiSmartWifiSet.genModeByScanResult(r));
        r.capabilities = "[WEP][ESS]";
        assertEquals(1, HiSmartWifiSet.genModeByScanResult(r));
        r.capabilities = "[ESS]";
        assertEquals(0, HiSmartWifiSet.genModeByScanResult(r));
    }

    @Test
    public void stateCodesAndPasswordChangeOnAnExistingHandle() throws Exception {
        AppHost h = AppHost.start(false);
        // An unknown UID reads state unknow; HALL with a wrong password reads pwdError, and
        // fetchState with the right password on that same handle brings online and clears
        // passwordError.
        JSONObject unknown = cam("SIMCAMNONE0000000009", "x");
        call(h, "fetchState", unknown);
        general(h, unknown, o -> "unknow".equals(o.optString("state")));
        call(h, "fetchState", cam(HALL, "wrong"));
        JSONObject g = general(h, cam(HALL, "wrong"), o -> "pwdError".equals(o.optString("state")));
        assertTrue(g.getBoolean("passwordError"));
        call(h, "fetchState", cam(HALL, "hall1234"));
        assertFalse(general(h, cam(HALL, "hall1234"), o -> "online".equals(o.optString("state"))).getBoolean("passwordError"));
    }

    private static byte[] ssidEntry(String ssid, int status) {
        // A 36-byte Wi-Fi list entry: SSID bytes from offset 0, status in the last byte; the SSIDs
        // used here are short ASCII.
        byte[] e = new byte[36];
        System.arraycopy(ssid.getBytes(), 0, e, 0, ssid.length());
        e[35] = (byte) status;
        return e;
    }

    @Test
    public void shortWifiAndEventPayloadsKeepOnlyWholeEntries() throws Exception {
        // A handle with no simulated camera behind it; its payloads come only from these direct
        // receiveIOCtrlData calls.
        IPCamHandle.CameraHandle ch = IPCamHandle.getInstance().getCamera("RULECAM", "admin", "pw");
        // Worked: 60 bytes are a 4-byte header claiming two entries, one 36-byte entry and 20
        // bytes, too short for a second, so only Home is kept.
        byte[] wifi = new byte[4 + 36 + 20];
        wifi[0] = 2;
        System.arraycopy(ssidEntry("Home", 1), 0, wifi, 4, 36);
        ch.receiveIOCtrlData(ch.getCamera(), 0, 833, wifi);
        assertEquals(1, ch.getWifiList().length());
        assertEquals("Home", ch.getWifiList().getJSONObject(0).getString("ssid"));
        // A count of 1 followed by one byte holds no whole entry; the list is replaced by an empty
        // one rather than keeping Home.
        ch.receiveIOCtrlData(ch.getCamera(), 0, 833, new byte[] { 1, 0, 0, 0, 'A' });
        assertEquals(0, ch.getWifiList().length());

        List<List<RemoteEvent>> got = new ArrayList<>();
        ch.searchSDRecord(0, 1, got::add);
        // Event payload: a 12-byte header whose byte 10 claims two entries, one 12-byte entry
        // (8-byte time, then type 1 at entry offset 8) and 6 stray bytes.
        byte[] events = new byte[12 + 12 + 6];
        events[10] = 2;
        System.arraycopy(AVIOCTRLDEFs.STimeDay.parseContent(utc("2026-12-16 08:30:00")), 0, events, 12, 8);
        events[20] = 1;
        ch.receiveIOCtrlData(ch.getCamera(), 0, 793, events);
        // An 11-byte payload, shorter than the header, adds nothing.
        ch.receiveIOCtrlData(ch.getCamera(), 0, 793, new byte[11]);
        // Events are held back until the closing payload, so nothing has been delivered yet.
        assertTrue(got.isEmpty());
        byte[] end = new byte[12];
        // Header byte 9 set to 1 marks the last payload; the single whole event then arrives as
        // one list.
        end[9] = 1;
        ch.receiveIOCtrlData(ch.getCamera(), 0, 793, end);
        assertEquals(1, got.get(0).size());
        assertEquals(utc("2026-12-16 08:30:00"), got.get(0).get(0).getStartTime());
    }

    @Test
    public void motionSensitivityReadsBackAsLevels() {
        IPCamHandle.CameraHandle ch = IPCamHandle.getInstance().getCamera("RULECAM", "admin", "pw");
        // Raw sensitivity and expected level pairs that pin each edge: 35 is still level 1, 36 is
        // 2, 95 is 3, and 96 and -1 are 4.
        int[][] senToLevel = { { 0, 0 }, { 35, 1 }, { 36, 2 }, { 95, 3 }, { 96, 4 }, { -1, 4 } };
        for (int[] c : senToLevel) {
            byte[] d = new byte[8];
            // The sensitivity is a little-endian int at offset 4 of the 8-byte payload.
            System.arraycopy(Packet.intToByteArray_Little(c[0]), 0, d, 4, 4);
            ch.receiveIOCtrlData(ch.getCamera(), 0, 807, d);
            assertEquals("sensitivity " + c[0], c[1], ch.getMotionDetection());
        }
    }
}
