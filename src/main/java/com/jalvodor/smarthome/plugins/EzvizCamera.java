/*
 * Bridges Cordova JavaScript calls to the EZOpenSDK camera SDK: execute checks the phone-state
 * permission, initialises the SDK once per process, then dispatches the action name to one handler
 * method. Network-bound handlers run on Cordova's thread pool and answer with a JSON object
 * holding "code" (0 on success, 200 for addDevice, otherwise the SDK error code) and usually
 * "desc". getDeviceInfo and getDeviceList fill cachedDevice, and the play and view methods read
 * only that cache, so JavaScript must fetch a device before it can show it. When the permission is
 * missing, the pending call is parked in the cur* fields and replayed from
 * onRequestPermissionResult once everything is granted.
 */
package com.jalvodor.smarthome.plugins;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jalvodor.smarthome.KttApplication;
import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.ezviz.CameraView;
import com.jalvodor.smarthome.ezviz.LiveActivity;
import com.jalvodor.smarthome.ezviz.records.PlayBackListActivity;
import com.jalvodor.smarthome.utils.DataUtil;
import com.jalvodor.smarthome.utils.EzvizParser;
import com.jalvodor.smarthome.view.CameraFragmentPanel;
import com.jalvodor.yosmart.R;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZOpenSDKListener;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.bean.EZProbeDeviceInfo;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZUserInfo;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EzvizCamera extends CordovaPlugin {
    /**
     * Static, so it is shared by every instance of the plugin for the whole process; it becomes
     * true only after initEzviz returns without throwing.
     */
    private static boolean CameraInited = false;

    private static final String APP_KEY = "YOUR_EZVIZ_APP_KEY";
    /**
     * Devices keyed by serial number, written from thread-pool workers in getDeviceInfo and
     * getDeviceList and read on the calling thread by playCamera, playCameraRecord and
     * showCameraView; the synchronized wrapper covers that cross-thread use. A later fetch of the
     * same serial replaces the older entry.
     */
    private Map<String, EZDeviceInfo> cachedDevice = Collections.synchronizedMap(new HashMap<String, EZDeviceInfo>());

    private String[] permissions = { Manifest.permission.READ_PHONE_STATE };
    private String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * The call deferred while the permission dialog is open; execute clears these three fields on
     * every call and sets them only when it has to ask for permission.
     */
    private CallbackContext curCallbackContext;
    private CordovaArgs curArgs;
    private String curAction;

    /**
     * Any Throwable from initEzviz, including Errors, is caught and leaves the flag false, so the
     * next execute call tries the initialisation again instead of failing for good.
     */
    private void initCamera() {
        try {
            if (!CameraInited) {
                KttApplication.getInstance().initEzviz();
                CameraInited = true;
            }
        } catch (Throwable e) {
            CameraInited = false;
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Clearing the deferred call first means a stale action from an earlier permission request
        // can never be replayed after a newer call has come in.
        curAction = null;
        curArgs = null;
        curCallbackContext = null;

        if (!hasPermisssion()) {
            curAction = action;
            curArgs = args;
            curCallbackContext = callbackContext;
            // Returning true right after this tells Cordova the action was accepted; the real
            // answer is sent later, from onRequestPermissionResult, once the user responds. The
            // request code 1 is not checked there.
            requestPermissions(1);
            return true;
        }

        initCamera();
        // If initialisation threw, every action fails with the plain string "Not Support" until a
        // later call manages to initialise the SDK.
        if (!CameraInited) {
            callbackContext.error("Not Support");
            return true;
        }

        if ("getDeviceInfo".equals(action)) {
            this.getDeviceInfo(args.getString(0), callbackContext);
        } else if ("addDevice".equals(action)) {
            this.addDevice(args.getJSONObject(0), callbackContext);
        } else if ("deleteDevice".equals(action)) {
            this.deleteDevice(args.getString(0), callbackContext);
        } else if ("playCamera".equals(action)) {
            // The arguments are, in order: device serial, camera number, verification code and
            // view name; showCameraView, replaceCamereView and playCameraRecord read the same
            // four.
            this.playCamera(args.getString(0), args.getInt(1), args.getString(2), args.getString(3), callbackContext);
        } else if ("showCameraView".equals(action)) {
            this.showCameraView(args.getString(0), args.getInt(1), args.getString(2), args.getString(3), callbackContext);
        } else if ("replaceCamereView".equals(action)) {
            this.replaceCamereView(args.getString(0), args.getInt(1), args.getString(2), args.getString(3), callbackContext);
        } else if ("closeCameraView".equals(action)) {
            this.closeCameraView();
            callbackContext.success();
        } else if ("probeDeviceInfo".equals(action)) {
            this.probeDeviceInfo(args.getString(0), callbackContext);
        } else if ("getDeviceList".equals(action)) {
            this.getDeviceList(callbackContext);
        } else if ("openLoginPage".equals(action)) {
            this.openLoginPage(callbackContext);
        } else if ("startWifiConnecting".equals(action)) {
            if (hasPermisssion()) {
            }
            this.startWifiConnecting(args.getString(0), args.getString(1), args.getString(2), callbackContext);
        } else if ("stopWifiConnecting".equals(action)) {
            this.stopWifiConnecting(callbackContext);
        } else if ("setAccessToken".equals(action)) {
            this.setAccessToken(args.getString(0), callbackContext);
        } else if (action.equals("getCameraShortcut")) {
            this.getCameraShortcut(args.getString(0), args.getInt(1), callbackContext);
        } else if (action.equals("getUserInfo")) {
            this.getUserInfo(callbackContext);
        } else if (action.equals("openCloudPage")) {
            this.openCloudPage(args.getString(0), callbackContext);
        } else if (action.equals("getStorageStatus")) {
            this.getStorageStatus(args.getString(0), callbackContext);
        } else if (action.equals("formatStorage")) {
            this.formatStorage(args.getString(0), args.getInt(1), callbackContext);
        } else if (action.equals("getLocalRecordList")) {
            // Times arrive as epoch milliseconds; a value of zero or less asks for the default
            // given below.
            String deviceId = args.getString(0);
            int no = args.getInt(1);
            long startTime = args.getLong(2);
            long endTime = args.getLong(3);
            if (endTime <= 0) {
                endTime = new Date().getTime();
            }
            if (startTime <= 0) {
                // default to the last 7 days
                startTime = endTime - 7 * 24 * 3600 * 1000;
            }
            // The SDK search takes Calendar bounds, so both millisecond values are wrapped in
            // Calendars here on the calling thread.
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();

            start.setTimeInMillis(startTime);
            end.setTimeInMillis(endTime);
            this.getLocalRecordList(deviceId, no, start, end, callbackContext);
        } else if (action.equals("playCameraRecord")) {
            this.playCameraRecord(args.getString(0), args.getInt(1), args.getString(2), args.getString(3), callbackContext);
        }else {
            // Returning false for an unknown action lets Cordova report the action as invalid to
            // JavaScript.
            return false;
        }

        return true;
    }

    /**
     * 添加设备
     * @param callbackContext
     */
    public void addDevice(final JSONObject deviceInfo, final CallbackContext callbackContext) {

        // The SDK call is blocking network work, so it runs on Cordova's thread pool;
        // callbackContext is answered from that worker thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject message = new JSONObject();
                try{
                    boolean result = EZOpenSDK.getInstance().addDevice(
                            DataUtil.getString(deviceInfo, "deviceId"),
                            DataUtil.getString(deviceInfo, "password")
                    );
                    // Success here is reported as code 200, unlike the code 0 used by the other
                    // handlers; a false result without an exception becomes code 999999 with a
                    // fixed description.
                    if (result) {
                        message.put("code", 200);
                        callbackContext.success(message);
                    } else {
                        message.put("code", 999999);
                        message.put("desc", "调用接口异常");
                        callbackContext.error(message);
                    }
                }catch (BaseException e) {
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                    }
                    callbackContext.error(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(message);
                }
            }
        });
    }

    /**
     * 删除设备
     * @param callbackContext
     */
    public void deleteDevice(final String deviceId, final CallbackContext callbackContext) {
        // The message object is a field of this one-off Runnable, so each deleteDevice call builds
        // its own.
        cordova.getThreadPool().execute(new Runnable() {
            JSONObject message = new JSONObject();
            @Override
            public void run() {
                try {
                    boolean result = EZOpenSDK.getInstance().deleteDevice(deviceId);
                    if (result == true) {
                        try {
                            message.put("code", 0);
                        } catch (JSONException jException) {
                            jException.printStackTrace();
                        }
                        callbackContext.success(message);
                    } else {
                        try {
                            message.put("code", 999999);
                        } catch (JSONException jException) {
                            jException.printStackTrace();
                        }
                        callbackContext.error(message);
                    }
                } catch (BaseException baseException) {
                    baseException.printStackTrace();
                    try {
                        // The SDK error 120018 is answered like a successful deletion, with code
                        // 0, and the method returns before the generic error path runs.
                        if (baseException.getErrorCode() == 120018) {
                            message.put("code", 0);
                            callbackContext.success(message);
                            return;
                        } else {
                            message.put("code", baseException.getErrorCode());
                            message.put("msg", baseException.getLocalizedMessage());
                        }
                    } catch (JSONException jException) {
                        baseException.printStackTrace();
                    }
                    callbackContext.error(message);
                }
            }
        });
    }

    /**
     * 找回设备信息方法
     * @param deviceId
     * @param callbackContext
     */
    public void getDeviceInfo(final String deviceId, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                JSONObject message = new JSONObject();
                try {
                    // Only a non-null result is cached, keyed by the serial the SDK reports, which
                    // lets playCamera and showCameraView find the device afterwards.
                    EZDeviceInfo ezDeviceInfo = EZOpenSDK.getInstance().getDeviceInfo(deviceId);
                    if (ezDeviceInfo != null) {
                        cachedDevice.put(ezDeviceInfo.getDeviceSerial(), ezDeviceInfo);
                    }
                    try {
                        message.put("code", 0);
                        // The parsed result is written even when the SDK returned null, so what
                        // "deviceInfo" holds in that case depends on EzvizParser.
                        message.put("deviceInfo", EzvizParser.parseEZDeviceInfo(ezDeviceInfo));
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                    }
                    callbackContext.success(message);
                } catch (BaseException e) {
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                        callbackContext.error(e.getErrorCode());
                    }
                    // On an SDK error this method sends only the numeric error code, not the
                    // message object built just above.
                    callbackContext.error(e.getErrorCode());
                }
            }
        });
    }

    public void probeDeviceInfo(final String deviceId, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                JSONObject message = new JSONObject();
                try {
                    // Probing returns information about a device without adding it or storing it
                    // in cachedDevice, so a probed device still cannot be played.
                    EZProbeDeviceInfo probeDeviceInfo = EZOpenSDK.getInstance().probeDeviceInfo(deviceId);
                    try {
                        message.put("code", 0);
                        message.put("deviceInfo", EzvizParser.parseEZProbeDeviceInfo(probeDeviceInfo));
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                    }
                    callbackContext.success(message);
                } catch (BaseException e) {
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                        callbackContext.error(e.getErrorCode());
                    }
                    callbackContext.error(message);
                }
            }
        });
    }

    public void getDeviceList(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                JSONObject message = new JSONObject();
                try {
                    // Requests page 0 with a page size of 30; every returned device is cached and
                    // added to the "devices" array in the order the SDK gives them.
                    List<EZDeviceInfo> deviceInfos = EZOpenSDK.getInstance().getDeviceList(0, 30);
                    try {
                        message.put("code", 0);
                        JSONArray deviceInfoArray = new JSONArray();
                        for (EZDeviceInfo dInfo: deviceInfos) {
                            cachedDevice.put(dInfo.getDeviceSerial(), dInfo);
                            deviceInfoArray.put(EzvizParser.parseEZDeviceInfo(dInfo));
                        }
                        message.put("devices", deviceInfoArray);
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                    }
                    callbackContext.success(message);
                } catch (BaseException e) {
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                        callbackContext.error(e.getErrorCode());
                    }
                    callbackContext.error(message);
                }
            }
        });
    }

    /**
     * Runs on the calling thread and uses only cachedDevice: error(1) means the serial is not
     * cached or has no cameras, error(0) means no camera carries cameraNo. Success is sent before
     * the live activity is started.
     */
    public void playCamera(String serNo, int cameraNo, String vCode, String viewName, CallbackContext callbackContext) {
        EZDeviceInfo deviceInfo = cachedDevice.get(serNo);
        if (null != deviceInfo && null != deviceInfo.getCameraInfoList() && deviceInfo.getCameraInfoList().size() > 0) {
            EZCameraInfo cameraInfo = null;
            List<EZCameraInfo> cameraInfos = deviceInfo.getCameraInfoList();
            for (int i = 0; i < cameraInfos.size(); i++) {
                if (cameraInfos.get(i).getCameraNo() == cameraNo){
                    cameraInfo = cameraInfos.get(i);
                    break;
                }
            }
            if (null != cameraInfo){
                callbackContext.success();
                LiveActivity.startPlayActivity(cordova.getActivity(), deviceInfo, cameraInfo, vCode, viewName);
            } else {
                callbackContext.error(0);
            }
        } else {
            callbackContext.error(1);
        }
    }

    /**
     * Follows the same lookup and the same 1 and 0 error codes as playCamera, but opens the
     * playback list activity instead of the live view.
     */
    public void playCameraRecord(String serNo, int cameraNo, String vCode, String viewName, CallbackContext callbackContext) {
        EZDeviceInfo deviceInfo = cachedDevice.get(serNo);
        if (null != deviceInfo && null != deviceInfo.getCameraInfoList() && deviceInfo.getCameraInfoList().size() > 0) {
            EZCameraInfo cameraInfo = null;
            List<EZCameraInfo> cameraInfos = deviceInfo.getCameraInfoList();
            for (int i = 0; i < cameraInfos.size(); i++) {
                if (cameraInfos.get(i).getCameraNo() == cameraNo){
                    cameraInfo = cameraInfos.get(i);
                    break;
                }
            }
            if (null != cameraInfo){
                callbackContext.success();
                PlayBackListActivity.startPlayActivity(cordova.getActivity(), deviceInfo, cameraInfo, vCode, viewName);
            } else {
                callbackContext.error(0);
            }
        } else {
            callbackContext.error(1);
        }
    }

    /**
     * Assumes the Cordova activity is a MainActivityWithSlide; the cast throws ClassCastException
     * if it is not.
     */
    public void closeCameraView() {
        ((MainActivityWithSlide) this.cordova.getActivity()).closeCurrentCameraFragment();
    }

    /**
     * Acts only when a fragment already sits in the camera_fragment container and then defers to
     * showCameraView; when none is there, callbackContext gets no result from this method.
     */
    public void replaceCamereView(String serNo, int cameraNo, String vCode, String viewName, CallbackContext callbackContext) {
        Fragment fragment = this.cordova.getActivity().getFragmentManager().findFragmentById(R.id.camera_fragment);
        if (fragment != null) {
            showCameraView(serNo, cameraNo, vCode, viewName, callbackContext);
        }
    }

    public void showCameraView(String serNo, int cameraNo, String vCode, final String viewName, CallbackContext callbackContext) {
        final EZDeviceInfo deviceInfo = cachedDevice.get(serNo);
        Fragment fragment = this.cordova.getActivity().getFragmentManager().findFragmentById(R.id.camera_fragment);
        // Only the serial is compared, so a request for another camera number on the device
        // already on screen is also answered with success and nothing is replaced.
        if (deviceInfo != null && fragment instanceof CameraFragmentPanel && ((CameraFragmentPanel) fragment).isThisDevice(deviceInfo.getDeviceSerial())){
            Log.d("EzvizCamera", "This Camera is Showing");
            callbackContext.success();
            return;
        }

        if (null != deviceInfo && null != deviceInfo.getCameraInfoList() && deviceInfo.getCameraInfoList().size() > 0) {
            EZCameraInfo cameraInfo = null;
            List<EZCameraInfo> cameraInfos = deviceInfo.getCameraInfoList();
            for (int i = 0; i < cameraInfos.size(); i++) {
                if (cameraInfos.get(i).getCameraNo() == cameraNo){
                    cameraInfo = cameraInfos.get(i);
                    break;
                }
            }
            // Copied into a final local so the UI-thread Runnable below can capture the camera
            // that was found.
            final EZCameraInfo finalCameraInfo = cameraInfo;
            if (null != cameraInfo) {
                // Success is sent before the fragment is built; the CameraView is created and
                // handed to the activity on the UI thread because fragment changes must happen
                // there.
                callbackContext.success();
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraView cameraView = CameraView.newInstance();
                        cameraView.init(deviceInfo, finalCameraInfo, vCode, viewName);
                        ((MainActivityWithSlide) cordova.getActivity()).showCameraFragment(cameraView);
                    }
                });
            } else {
                callbackContext.error(0);
            }
        } else {
            callbackContext.error(1);
        }
    }

    /**
     * 截图
     * @param serNo
     * @param cameraNo
     * @param callbackContext
     */
    public void getCameraShortcut(final String serNo, final int cameraNo, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            JSONObject message = new JSONObject();
            @Override
            public void run() {
                try {
                    // captureCamera returns the picture URL, which is passed back under "url"; the
                    // call is blocking, so it runs on the thread pool.
                    String picUrl = EZOpenSDK.getInstance().captureCamera(serNo, cameraNo);
                    try {
                        message.put("code", 0);
                        message.put("url", picUrl);
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                    }
                    callbackContext.success(message);
                } catch (BaseException e) {
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                        callbackContext.error(e.getErrorCode());
                    }
                    callbackContext.error(message);
                }
            }
        });
    }

    /**
     * 打开登录页面
     * @param callbackContext
     */
    public void openLoginPage(CallbackContext callbackContext) {
        // Runs on the calling thread and reports success as soon as the SDK call returns, without
        // waiting for the login itself.
        EZOpenSDK.getInstance().openLoginPage();
        callbackContext.success();
    }

    /**
     * 开始设备配网
     * @param callbackContext
     */
    public void startWifiConnecting(final String deviceId, final String ssid, final String pwd, final CallbackContext callbackContext) {
        // The callback is kept open: a status of 0 is sent right after startConfigWifi is called,
        // and each status update from the SDK listener is sent as a further OK result. Nothing in
        // this method ever closes the callback.
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                EZOpenSDK.getInstance().startConfigWifi(cordova.getActivity(), deviceId, ssid, pwd, new EZOpenSDKListener.EZStartConfigWifiCallback() {
                    @Override
                    public void onStartConfigWifiCallback(String deviceSerialNo, EZConstants.EZWifiConfigStatus status) {
                        PluginResult pr = new PluginResult(PluginResult.Status.OK, status.getStatus());
                        // setKeepCallback(true) lets Cordova deliver more than one result to the
                        // same JavaScript callback.
                        pr.setKeepCallback(true);
                        callbackContext.sendPluginResult(pr);
                    }
                });
                PluginResult pr = new PluginResult(PluginResult.Status.OK, 0);
                pr.setKeepCallback(true);
                callbackContext.sendPluginResult(pr);
            }
        });
    }

    /**
     * 停止设备配网
     * @param callbackContext
     */
    public void stopWifiConnecting(CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Stops the configuration through the SDK and answers only this call's own
                // callback; the callback kept open by startWifiConnecting receives nothing from
                // here.
                EZOpenSDK.getInstance().stopConfigWiFi();
                callbackContext.success();
            }
        });
    }

    // 为ACCESS_TOKEN设值
    public void setAccessToken(final String accessToken, CallbackContext callbackContext) {
        // The same token is set on both EZOpenSDK and EzvizAPI so that calls going through either
        // object use it.
        EZOpenSDK.getInstance().setAccessToken(accessToken);
        EzvizAPI.getInstance().setAccessToken(accessToken);
        callbackContext.success();
    }

    /**
     * Adds the device on the calling thread; the boolean result is not used, a BaseException is
     * only printed, and callbackContext is never answered.
     */
    public void addCamera(String deviceSerial, String verifyCode, CallbackContext callbackContext) {
        try {
            EZOpenSDK.getInstance().addDevice(deviceSerial, verifyCode);
        } catch (BaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasPermisssion() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        // Asks for the same list that hasPermisssion checks, so once it is granted the replayed
        // execute passes the check.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Any single denial fails the whole deferred call with ILLEGAL_ACCESS_EXCEPTION. An empty
        // grantResults array (Android cancels a request made while another is pending) leaves the
        // deferred call to that pending answer: asking again would be cancelled again, without end.
        if (grantResults.length == 0) return;
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                Log.d("EzvizCamera", "Permission Denied!");
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                // The deferred context can be null when no call is parked, in which case the
                // denial is only logged.
                if (curCallbackContext != null) {
                    curCallbackContext.sendPluginResult(result);
                }
                return;
            }
        }

        if (curCallbackContext != null) {
            // The three fields are read as arguments before execute clears them, so the replay
            // still gets the parked call; it then runs as if just issued, permission check
            // included.
            execute(curAction, curArgs, curCallbackContext);
        }
    }

    /**
     * 获取用户信息
     * @param callbackContext
     */
    public void getUserInfo(final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                JSONObject message = new JSONObject();
                try {
                    // getUserInfo is a blocking SDK call, so it runs on the thread pool; the
                    // parsed user is returned under "userInfo".
                    EZUserInfo userInfo = EZOpenSDK.getInstance().getUserInfo();
                    try {
                        message.put("code", 0);
                        JSONObject userInfoObject = EzvizParser.parseEZUserInfo(userInfo);
                        message.put("userInfo", userInfoObject);
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                    }
                    callbackContext.success(message);
                } catch (BaseException e) {
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                        callbackContext.error(e.getErrorCode());
                    }
                    callbackContext.error(message);
                }
            }
        });
    }

    /**
     * 进入云存储主页面
     * @param deviceSerial
     * @param callbackContext
     */
    public void openCloudPage(String deviceSerial, final CallbackContext callbackContext) {
        try {
            // Runs on the calling thread, unlike most handlers; success is sent once openCloudPage
            // returns without throwing.
            EZOpenSDK.getInstance().openCloudPage(deviceSerial);
            callbackContext.success();
        } catch (BaseException e) {
            e.printStackTrace();
            JSONObject message = new JSONObject();
            try {
                message.put("code", e.getErrorCode());
                message.put("desc", e.getLocalizedMessage());
            } catch (JSONException jException) {
                jException.printStackTrace();
                callbackContext.error(e.getErrorCode());
            }
            callbackContext.error(message);
        }
    }

    public void getStorageStatus(final String deviceSerial, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                JSONObject message = new JSONObject();
                try {
                    // A null or empty list from the SDK still gives a success answer with an empty
                    // "storages" array.
                    List<EZStorageStatus> storageList = EZOpenSDK.getInstance().getStorageStatus(deviceSerial);

                    try {
                        message.put("code", 0);
                        JSONArray storageArry = new JSONArray();
                        if (storageList != null && storageList.size() > 0) {
                            for (EZStorageStatus st: storageList) {
                                storageArry.put(EzvizParser.parseEZStorageStatus(st));
                            }
                        }
                        message.put("storages", storageArry);
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                    }
                    callbackContext.success(message);

                } catch (BaseException e) {
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                        callbackContext.error(e.getErrorCode());
                    }
                    callbackContext.error(message);
                }
            }
        });
    }

    public void formatStorage(final String deviceSerial, final int storageId, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success the callback gets no payload; on an SDK error it gets the code
                    // and description like the other handlers.
                    EZOpenSDK.getInstance().formatStorage(deviceSerial, storageId);
                    callbackContext.success();
                } catch (BaseException e) {
                    e.printStackTrace();
                    JSONObject message = new JSONObject();
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                        callbackContext.error(e.getErrorCode());
                    }
                    callbackContext.error(message);
                }

            }
        });
    }

    /**
     * 搜索设备本地录制文件
     * @param deviceSerial
     * @param cameraNo
     * @param startTime
     * @param endTime
     * @param callbackContext
     */
    public void getLocalRecordList(final String deviceSerial, final int cameraNo,
                                   final Calendar startTime, final Calendar endTime,
                                   final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                JSONObject message = new JSONObject();
                try {
                    JSONArray  recordArray = new JSONArray();
                    // Searches recordings stored on the device itself, between the two Calendar
                    // bounds from execute; each file is turned into JSON by EzvizParser in the
                    // order the SDK returns them.
                    List<EZDeviceRecordFile> recordLists = EZOpenSDK.getInstance().searchRecordFileFromDevice(
                            deviceSerial, cameraNo, startTime, endTime);
                    for (EZDeviceRecordFile record: recordLists) {
                        recordArray.put(EzvizParser.parseEZDeviceRecordFile(record));
                    }
                    try {
                        message.put("code", 0);
                        // All records are parsed before the message is filled in, so a failure in
                        // the search means none of the records are sent.
                        message.put("recordList", recordArray);
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                    }
                    callbackContext.success(message);
                } catch (BaseException e) {
                    e.printStackTrace();
                    try {
                        message.put("code", e.getErrorCode());
                        message.put("desc", e.getLocalizedMessage());
                    } catch (JSONException jException) {
                        jException.printStackTrace();
                        callbackContext.error(e.getErrorCode());
                    }
                    callbackContext.error(message);
                }
            }
        });
    }
}
