/*
 * Checks what the user sees of IPCam cameras: the camera panel fragment inside the main page, the
 * full-screen LiveViewActivity with its controls, and the snapshot chosen as a camera's shortcut.
 * Each test reuses IPCamTutkTest's cameras fixture for fresh simulated cameras and an empty handle
 * map. It then starts the app and drives it through plugin calls, taps, rotations and lifecycle
 * changes, using h.waitFor wherever an effect comes later. Frames, a listener added to a camera,
 * records which callback delivered the latest frame, and so shows whether the live view is
 * decoding in software or in hardware.
 */
package com.jalvodor.smarthome.ipcamera;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;
import com.jalvodor.yosmart.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.SimCamera;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The camera view in the page, the full-screen live view, the latest snapshot. */
@RunWith(RobolectricTestRunner.class)
public class IPCamViewTest {
    private static final String HALL_UID = "SIMCAMHALL0000000001";
    /**
     * Complete credential arguments for the plugin actions; HALL_UID on its own serves handle
     * lookups.
     */
    private static final String HALL = "{\"uuid\":\"" + HALL_UID + "\",\"accountName\":\"admin\",\"password\":\"hall1234\",\"deviceName\":\"Hall\"}";
    private static final String GATE = "{\"uuid\":\"SIMCAMGATE0000000002\",\"accountName\":\"admin\",\"password\":\"gate5678\",\"deviceName\":\"Gate\"}";
    private AppHost h;

    @Before
    public void setUp() throws Exception {
        // The same fixture as IPCamTutkTest, called by hand because JUnit runs only this class's
        // own @Before methods.
        new IPCamTutkTest().cameras();
    }

    private Fragment panel() {
        return h.activity().getFragmentManager().findFragmentById(R.id.camera_fragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Text of that view on the foreground screen, "" while it has none. */
    private String shown(int id) {
        // findViewById returns null when the foreground screen lacks that view, which shown turns
        // into "".
        TextView tv = (TextView) h.foreground().findViewById(id);
        return tv == null ? "" : tv.getText().toString();
    }

    @Test
    public void showCameraViewInThePage() {
        h = AppHost.start(false);
        // Arguments are the credentials, the panel title and a flag, false in these tests.
        Call first = h.call("IPCam", "showCameraView", "[" + HALL + ",\"Hall\",false]");
        assertTrue(h.waitFor(() -> panel() != null && panel().getView() != null, 2000));
        assertEquals(PluginResult.Status.OK.ordinal(), first.last().status);
        View v = panel().getView();
        assertEquals("Hall", text(v, R.id.camera_fragment_title));
        // While the stream loads, the loading text shows a percentage.
        assertTrue(text(v, R.id.realplay_loading).endsWith("%"));
        assertTrue(h.waitFor(() -> v.findViewById(R.id.realplay_loading_rl).getVisibility() == View.INVISIBLE, 5000));
        // paused without being stopped (covered in part), then resumed: the video plays again
        ((List<ActivityController<?>>) ReflectionHelpers.getField(h, "screens")).get(0).pause().resume();
        // The pause and resume just made, through the host's screens list read by reflection,
        // bring the loading layer back until video flows again.
        assertEquals(View.VISIBLE, v.findViewById(R.id.realplay_loading_rl).getVisibility());
        assertTrue(h.waitFor(() -> v.findViewById(R.id.realplay_loading_rl).getVisibility() == View.INVISIBLE, 5000));

        Fragment shown = panel();
        // A second show of the same camera answers OK and keeps the fragment already shown.
        Call again = h.call("IPCam", "showCameraView", "[" + HALL + ",\"Hall\",false]");
        assertTrue(again.await(1, 2000));
        assertEquals(PluginResult.Status.OK.ordinal(), again.last().status);
        assertSame(shown, panel());

        h.call("IPCam", "replaceCamereView", "[" + GATE + ",\"Gate\",false]");
        assertTrue(h.waitFor(() -> ((IPCameraView) panel()).isThisDevice("SIMCAMGATE0000000002"), 2000));
        // Worked: a Hall panel 300 px tall ends at y = -300 once the Gate panel replaces it.
        assertEquals(-v.getHeight(), v.getY(), 0f); // the Hall panel slid out to the top

        Call close = h.call("IPCam", "closeCameraView", "[]");
        assertTrue(h.waitFor(() -> panel() == null, 2000));
        assertEquals(PluginResult.Status.OK.ordinal(), close.last().status);
        // Credentials without a password answer ERROR.
        Call noPassword = h.call("IPCam", "showCameraView", "[{\"uuid\":\"" + HALL_UID + "\"},\"Hall\",false]");
        assertTrue(noPassword.await(1, 2000));
        assertEquals(PluginResult.Status.ERROR.ordinal(), noPassword.last().status);
    }

    @Test
    public void wrongPasswordAndTapOnThePicture() {
        h = AppHost.start(false);
        // The wrong password shows as the panel's tip text once the camera answers.
        h.call("IPCam", "showCameraView", "[" + HALL.replace("hall1234", "nope") + ",\"Hall\",false]");
        assertTrue(h.waitFor(() -> panel() != null && panel().getView() != null
                && "密码错误".equals(text(panel().getView(), R.id.realplay_tip_tv)), 5000));
        // Tapping hardMonitor closes the panel.
        h.tap("hardMonitor");
        assertTrue(h.waitFor(() -> panel() == null, 2000));

        // no view shown: replacing shows none
        h.call("IPCam", "replaceCamereView", "[" + HALL + ",\"Hall\",false]");
        h.idle(300);
        assertNull(panel());
    }

    @Test
    public void stateArrivingBeforeThePanelHasItsViewIsShown() {
        // the order of a reconnect (IPCamHandle.getCamera with another password): the answer comes before the view
        h = AppHost.start(false);
        IPCamHandle.CameraHandle handle = IPCamHandle.getInstance().getCamera(HALL_UID, "admin", "nope");
        IPCameraView view = IPCameraView.newInstance();
        view.init(HALL_UID, "Hall", handle);
        // The channel answer is delivered before the fragment is attached, and the panel must
        // still show the password tip once it has a view.
        handle.receiveChannelInfo(handle.getCamera(), 0, 5);
        ((MainActivityWithSlide) h.activity()).showCameraFragment(view);
        assertTrue(h.waitFor(() -> view.getView() != null && "密码错误".equals(text(view.getView(), R.id.realplay_tip_tv)), 5000));
    }

    @Test
    public void showCameraOpensLiveView() {
        h = AppHost.start(false);
        h.call("IPCam", "showCamera", "[" + HALL + ",\"Hall\",false]");
        // The quality text ends in KB/s once stream figures arrive, so the live view is playing.
        assertTrue(h.waitFor(() -> h.foreground() instanceof LiveViewActivity && shown(R.id.camera_info_quality).endsWith("KB/s"), 5000));
        Activity live = h.foreground();
        assertEquals("Hall", shown(R.id.ipcamera_title_title));
        assertEquals("已连接/LAN", shown(R.id.camera_info_status));
        assertEquals("640x360", shown(R.id.camera_info_resolution));
        assertEquals("1", shown(R.id.camera_info_onlineCount));

        IPCamHandle.CameraHandle handle = IPCamHandle.getInstance().getCamera(HALL_UID);
        // The snapshot is saved under Snapshot/<uid>/ for this camera, and a toast confirms it.
        h.tap("camera_btn_snapshot");
        assertTrue(h.waitFor(() -> handle.getLastSnapshot() != null && handle.getLastSnapshot().length() > 0, 3000));
        assertTrue(h.waitFor(() -> "已保存".equals(h.newToast()), 2000));
        assertTrue(handle.getLastSnapshot().getPath().contains("/Snapshot/" + HALL_UID + "/"));

        // The gallery lists that one snapshot, and back returns to the same live activity.
        h.tap("camera_btn_scan");
        assertTrue(h.foreground() instanceof GridViewGalleryActivity);
        assertEquals(1, ((GridView) h.view("gallery_grid")).getAdapter().getCount());
        h.back();
        assertSame(live, h.foreground());

        SimCamera cam = SimCamera.find(HALL_UID);
        h.tap("camera_btn_audio");
        // Audio first asks for a permission; granting it lets the tap go through.
        h.permission(true);
        h.tap("camera_btn_flip_up");
        h.tap("camera_btn_turn_left");
        h.tap("camera_zoom_in");
        h.tap("camera_btn_video");
        h.tapRow(1);
        // The simulated camera records each request type it receives; the control taps above must
        // have sent all four.
        assertTrue(h.waitFor(() -> cam.requests().containsAll(Arrays.asList(768, 880, 4097, 800)), 2000));

        // Full screen requests sensor landscape, and after rotation the landscape layout has its
        // toolbar; the second tap restores portrait and the main title.
        h.tap("camera_btn_fullscreen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
        h.rotate(true);
        assertNotNull(live.findViewById(R.id.toolbar));
        h.tap("hardMonitor");
        h.tap("camera_btn_fullscreen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, live.getRequestedOrientation());
        h.rotate(false);
        assertNotNull(live.findViewById(R.id.main_title));

        h.back();
        // Backing out finishes the live activity and disconnects the camera session.
        assertFalse(h.screens().contains(live));
        assertFalse(handle.isSeasonConnected());
    }

    /** Remembers how the camera gave its last frame: a picture (software decoding) or codec data (hardware). */
    private static class Frames implements IRegisterIOTCListener {
        /**
         * Set from the camera's frame callbacks and polled by the test thread, hence volatile.
         */
        volatile String last;
        public void receiveFrameData(Camera c, int ch, Bitmap b) { last = "picture"; }
        public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] b, int n, int f, byte[] d, boolean i, int p) { last = "codec"; }
        public void receiveFrameInfo(Camera c, int ch, long b, int r, int o, int n, int i) {}
        public void receiveSessionInfo(Camera c, int r) {}
        public void receiveChannelInfo(Camera c, int ch, int r) {}
        public void receiveIOCtrlData(Camera c, int ch, int t, byte[] d) {}
    }

    /** How the next frame comes, once the screen has done its part. */
    private String nextFrame(Frames frames) {
        // Idling first lets pending screen work finish; clearing last then makes only a frame
        // arriving afterwards count.
        h.idle(300);
        frames.last = null;
        assertTrue(h.waitFor(() -> frames.last != null, 3000));
        return frames.last;
    }

    @Test
    public void liveViewKeepsSoftwareDecodingOnceHardwareDecodingFailed() {
        h = AppHost.start(false);
        h.call("IPCam", "showCamera", "[" + HALL + ",\"Hall\",false]");
        assertTrue(h.waitFor(() -> h.foreground() instanceof LiveViewActivity && shown(R.id.camera_info_quality).endsWith("KB/s"), 5000));
        LiveViewActivity live = (LiveViewActivity) h.foreground();
        IPCamHandle.CameraHandle handle = IPCamHandle.getInstance().getCamera(HALL_UID);
        Frames frames = new Frames();
        handle.getCamera().registerIOTCListener(frames);
        h.rotate(true);
        // In landscape the first frames come as codec data, the hardware path.
        assertEquals("codec", nextFrame(frames));
        live.Unavailable(); // the hardware monitor's decoder fails
        // After Unavailable, frames come as pictures, and they still must after a session timeout,
        // a new video choice and a pause behind the gallery.
        assertEquals("picture", nextFrame(frames));

        handle.receiveSessionInfo(handle.getCamera(), 6); // connection timed out
        assertEquals("picture", nextFrame(frames));
        h.tap("softMonitor"); // shows the toolbar
        h.tap("camera_btn_video");
        h.tapRow(0);
        assertEquals("picture", nextFrame(frames));
        h.tap("camera_btn_scan"); // paused behind the gallery, then resumed
        h.back();
        assertEquals("picture", nextFrame(frames));
        // The software monitor layout stays visible through all of this.
        assertEquals(View.VISIBLE, live.findViewById(R.id.softMonitorLayout).getVisibility());
    }

    @Test
    public void pinchZoomInLandscapeWithSoftwareDecoding() {
        h = AppHost.start(false);
        // The final argument is true here, where the other tests pass false.
        h.call("IPCam", "showCamera", "[" + HALL + ",\"Hall\",true]");
        assertTrue(h.waitFor(() -> h.foreground() instanceof LiveViewActivity && shown(R.id.camera_info_quality).endsWith("KB/s"), 5000));
        LiveViewActivity live = (LiveViewActivity) h.foreground();
        h.rotate(true);
        View monitor = live.findViewById(R.id.softMonitor);
        int width = monitor.getLayoutParams().width;
        // Worked: zoomSurface(2f) turns a layout width w into 2w, so 640 would become 1280.
        live.zoomSurface(2f);
        assertEquals(2 * width, monitor.getLayoutParams().width);
    }

    @Test
    public void showCameraFromThePlainCordovaScreen() {
        // Started with true, on the plain Cordova screen; the live activity is already in front
        // when the call returns, so no wait is used.
        h = AppHost.start(true);
        h.call("IPCam", "showCamera", "[" + HALL + ",\"Hall\",false]");
        assertTrue(h.foreground() instanceof LiveViewActivity);
    }

    @Test
    public void cameraShortcutIsTheNewestSnapshot() throws Exception {
        h = AppHost.start(false);
        Call none = h.call("IPCam", "getCameraShortcut", "[" + GATE + "]");
        // With no snapshot yet, the shortcut fails with Get Error.
        assertEquals(PluginResult.Status.ERROR.ordinal(), none.last().status);
        assertEquals("Get Error", none.last().message);

        File dir = IPCamHandle.getInstance().getCamera("SIMCAMGATE0000000002").getSnapshotDir();
        // mkdirs returning true shows the directory was absent, so it holds only the three files
        // made below.
        assertTrue(dir.mkdirs());
        for (String name : new String[] {"20261216_235959_999.jpg", "20261217_093000_500.jpg", "20261217_093000_050.jpg"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        Call c = h.call("IPCam", "getCameraShortcut", "[" + GATE + "]");
        // The newest name wins: of the two files with the same time, the 500 ms one beats the 050
        // ms one, and both beat the earlier day's file.
        assertEquals(new File(dir, "20261217_093000_500.jpg").getAbsolutePath(), new JSONObject(c.last().message).getString("path"));
    }
}
