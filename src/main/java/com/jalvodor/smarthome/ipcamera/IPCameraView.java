/*
 * Shows a live IP camera feed inside a panel and drives its loading indicator from status
 * messages. init must run before onCreateView, which reads deviceName and cameraHandle.
 * onCreateView registers mHandler with the camera handle, connects, and sets up the monitor view.
 * Status codes posted to mHandler either advance the progress bar or show a failure, and the first
 * frame message ends loading with success. startRealPlay attaches the monitor and starts display,
 * while stopRealPlay detaches it and resets the two progress flags.
 */
package com.jalvodor.smarthome.ipcamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvodor.smarthome.view.CameraFragmentPanel;
import com.jalvodor.yosmart.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.St_SInfo;

public class IPCameraView extends CameraFragmentPanel implements
        MonitorClickListener {
    /**
     * Once the first frame arrives, isVideoShowed stops later status codes from moving progress
     * backwards. is70Showed keeps the 70 step from firing twice. stopRealPlay clears both flags.
     */
    private boolean isVideoShowed = false;
    private boolean is70Showed = false;
    private IMonitor mHardMonitor;
    private String _uid;
    private String deviceName;
    private static final int STS_SNAPSHOT_SCANED = 98;
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;

    public IPCamHandle.CameraHandle cameraHandle;

    public static IPCameraView newInstance() {
        return new IPCameraView();
    }

    /**
     * Call this before the view is created, since onCreateView uses deviceName and cameraHandle
     * without null checks.
     */
    public void init(String _uid, String deviceName, IPCamHandle.CameraHandle cameraHandle) {
        this._uid = _uid;
        this.deviceName = deviceName;
        this.cameraHandle = cameraHandle;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout v = (RelativeLayout) inflater.inflate(
                R.layout.view_camera, container, false);
        TextView title = (TextView) v.findViewById(R.id.camera_fragment_title);
        title.setText(deviceName);
        initLoadingUI(v);
        // The handler is registered before connect so that connection status messages reach
        // mHandler.
        cameraHandle.setHandle(getHandler());

        cameraHandle.connect();
        cameraHandle.generalCommonInfos();

        mHardMonitor = (IMonitor) v.findViewById(R.id.hardMonitor);
        mHardMonitor.setMaxZoom(3f);
        mHardMonitor.enableDither(cameraHandle.getCamera().mEnableDither);
        mHardMonitor.SetOnMonitorClickListener(this);

        mHardMonitor.cleanFrameQueue();
        return v;
    }

    public Handler getHandler() {
        return mHandler;
    }

    Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            Bundle bundle = msg.getData();
            int avChannel = bundle.getInt("avChannel");
            St_SInfo info = new St_SInfo();
            IOTCAPIs.IOTC_Session_Check(cameraHandle.getCamera().getMSID(),
                    info);
            // Example: codes 1 and then 2 move the bar to 10 and then 60. A stream info response
            // moves it to 70, but only once. A frame message then ends loading. Failure codes 3 to
            // 6 and 8 show their message even after video has appeared.
            switch (msg.what) {
                case 1:
                    if (isVideoShowed == false)
                        updateLoadingProgress(10);
                    break;
                case 2:
                    if (isVideoShowed == false)
                        updateLoadingProgress(60);
                    break;
                case 3:
                    setLoadingFail("无法连接");
                    break;
                case 4:
                    setLoadingFail("未知设备");
                    break;
                case 5:
                    setLoadingFail("密码错误");
                    break;
                case 6:
                    setLoadingFail("无法连接至设备");
                    break;
                case 8:
                    // Code 8 takes its failure text from cameraHandle.isPasswordError rather than
                    // from a fixed message.
                    if (cameraHandle.isPasswordError()) {
                        setLoadingFail("密码错误");
                    } else {
                        setLoadingFail("无法连接至设备");
                    }
                    break;
                case STS_CHANGE_CHANNEL_STREAMINFO:
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
                    if (isVideoShowed == false && is70Showed == false) {
                        is70Showed = true;
                        updateLoadingProgress(70);
                    }
                    break;
                // Both frame message kinds end loading the same way, so whichever arrives first
                // wins.
                case IPCamHandle.STS_RECEIVE_FRAME_DATA:
                    if (isVideoShowed == false) {
                        isVideoShowed = true;
                        setLoadingSuccess();
                    }
                    break;
                case IPCamHandle.STS_RECEIVE_FRAME_FOR_CODEC:
                    if (isVideoShowed == false) {
                        isVideoShowed = true;
                        setLoadingSuccess();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };

    public void startRealPlay() {
        setStartloading();
        // The handler is set again in case another panel took over the handle since onCreateView.
        cameraHandle.setHandle(getHandler());
        cameraHandle.attachMonitor(mHardMonitor);
        cameraHandle.show(true, false);
        // Progress restarts at 0 on each start, after the monitor is attached and display is
        // requested.
        updateLoadingProgress(0);
    }

    public void stopRealPlay() {
        mHardMonitor.deattachCamera();
        cameraHandle.show(false, false);
        // Resetting these flags lets the next startRealPlay run the full progress sequence again.
        is70Showed = false;
        isVideoShowed = false;
    }

    /**
     * _uid must have been set by init. A null did gives false because equals is called on _uid.
     */
    public boolean isThisDevice(String did) {
        if (_uid.equals(did))
            return true;
        else
            return false;
    }

    /**
     * Tapping the monitor closes the panel.
     */
    @Override
    public void OnClick() {
        closeThis();
    }
}
