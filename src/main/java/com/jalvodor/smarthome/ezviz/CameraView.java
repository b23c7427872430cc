/*
 * A fragment panel that plays one Ezviz camera's live stream. init stores the device, camera,
 * verify code and title, and must come before onCreateView. onCreateView inflates the shared
 * layout and swaps its hardMonitor for a SurfaceView. startRealPlay then creates a player bound to
 * that surface and to mHandler, which turns the SDK's success and failure messages into the
 * panel's loading states. stopRealPlay releases the player and clears the field, so a second stop
 * does nothing.
 */
package com.jalvodor.smarthome.ezviz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvodor.smarthome.view.CameraFragmentPanel;
import com.jalvodor.yosmart.R;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * An Ezviz camera playing in the page's camera_fragment slot. It shares the view_camera layout
 * with IPCameraView; its SurfaceView takes the place (and id) of the layout's hardMonitor.
 */
public class CameraView extends CameraFragmentPanel {
    /**
     * Used only by isThisDevice to match a device serial.
     */
    private EZDeviceInfo deviceInfo;
    private EZCameraInfo cameraInfo;
    private String verifyCode;
    private String viewName;
    private SurfaceView surfaceView;
    private EZPlayer player;

    public static CameraView newInstance() {
        return new CameraView();
    }

    /**
     * This must run before the view is created.
     */
    public void init(EZDeviceInfo deviceInfo, EZCameraInfo cameraInfo, String verifyCode, String viewName) {
        this.deviceInfo = deviceInfo;
        this.cameraInfo = cameraInfo;
        this.verifyCode = verifyCode;
        this.viewName = viewName;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout v = (RelativeLayout) inflater.inflate(
                R.layout.view_camera, container, false);
        TextView title = (TextView) v.findViewById(R.id.camera_fragment_title);
        title.setText(viewName);
        initLoadingUI(v);

        // The new view takes the old one's index, layout params and id, so RelativeLayout rules
        // that place siblings against hardMonitor still resolve.
        View monitor = v.findViewById(R.id.hardMonitor);
        ViewGroup parent = (ViewGroup) monitor.getParent();
        int index = parent.indexOfChild(monitor);
        parent.removeView(monitor);
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setId(R.id.hardMonitor);
        parent.addView(surfaceView, index, monitor.getLayoutParams());
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeThis();
            }
        });
        return v;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Bound to the main looper, so the loading UI is updated on the UI thread whatever thread the
     * SDK posts from.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS:
                    setLoadingSuccess();
                    break;
                case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL:
                    // getString needs the fragment attached to an activity, so a failure that
                    // arrives after the panel is removed is dropped; msg.arg1 is formatted into
                    // the text.
                    if (isAdded()) {
                        setLoadingFail(getString(R.string.ezviz_play_fail, msg.arg1));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void startRealPlay() {
        // The loading UI is reset to zero progress before the player starts, so the success or
        // failure message replaces it.
        setStartloading();
        updateLoadingProgress(0);
        // This needs init (for cameraInfo and verifyCode) and onCreateView (for surfaceView) to
        // have run first.
        player = EZOpenSDK.getInstance().createPlayer(cameraInfo.getDeviceSerial(), cameraInfo.getCameraNo());
        player.setHandler(mHandler);
        player.setSurfaceHold(surfaceView.getHolder());
        player.setPlayVerifyCode(verifyCode);
        player.startRealPlay();
    }

    public void stopRealPlay() {
        if (player != null) {
            player.stopRealPlay();
            EZOpenSDK.getInstance().releasePlayer(player);
            // Cleared so that a repeated stop skips the release.
            player = null;
        }
    }

    public boolean isThisDevice(String serial) {
        // This compares the device serial, not the camera number, so every camera of one device
        // matches.
        return deviceInfo.getDeviceSerial().equals(serial);
    }
}
