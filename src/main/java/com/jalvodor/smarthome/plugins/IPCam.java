/*
 * Bridges JavaScript actions from the Cordova web view to IP cameras through the TUTK IOTC
 * library. execute initialises that library once and then sends each action name to a handler
 * method. Most handlers get a per-camera handle from the IPCamHandle singleton using the uuid,
 * accountName, password and deviceName fields of the first argument, call one operation on it, and
 * report success or a fixed error string through the callback. getGeneralInfo returns the values
 * the handle currently holds. The getWifiInfo, getSettingInfo and getAdvanceSettingInfo actions
 * only tell the handle to fetch data and reply with an empty success. Live video opens either as a
 * full-screen activity or as a fragment inside MainActivityWithSlide, and clips listed by
 * searchSDRecord are replayed through playRecord.
 */
package com.jalvodor.smarthome.plugins;

import android.app.Fragment;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.velrevia.HiSmartWifiSet;
import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.ipcamera.IPCamHandle;
import com.jalvodor.smarthome.ipcamera.IPCameraView;
import com.jalvodor.smarthome.ipcamera.LiveViewActivity;
import com.jalvodor.smarthome.ipcamera.PlaybackActivity;
import com.jalvodor.smarthome.ipcamera.vos.CommonCallBack;
import com.jalvodor.smarthome.ipcamera.vos.RemoteEvent;
import com.jalvodor.smarthome.utils.WifiAdmin;
import com.jalvodor.smarthome.view.CameraFragmentPanel;
import com.jalvodor.yosmart.R;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPCam extends CordovaPlugin {
    /**
     * Static, so it is shared by every instance of the plugin in the process. It is set only after
     * Camera.init() returns without throwing, so a failed init is tried again on the next execute.
     */
    private static boolean CameraInited = false;

    /**
     * Runs the native init until it succeeds once. Any Throwable is caught, including Errors such
     * as UnsatisfiedLinkError, and leaves CameraInited false, so execute answers "Not Support".
     */
    private void initCamera() {
        try {
            if (!CameraInited) {
                com.tutk.IOTC.Camera.init();
                CameraInited = true;
                // The version is only printed to standard output. This runs after the flag is set,
                // so if it throws, the catch block still resets the flag and init runs again next
                // time.
                String version = getIOTCVersion();
                System.out.print(version);
            }
        }
        catch (Throwable e) {
            CameraInited = false;
            e.printStackTrace();
        }
    }

    /**
     * While the camera library is unavailable, every action, known or not, gets "Not Support" and
     * is reported as handled. Otherwise the action name is compared against each case in turn, and
     * names that match nothing fall through to false.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        initCamera();
        if (!CameraInited) {
            callbackContext.error("Not Support");
            return true;
        }
        else {
            if (action.equals("searchCamera")) {
                searchCamera(callbackContext);
                return true;
            }
            if (action.equals("showCameraView")) {
                // Arguments are positional: the camera info object, a display name, and a
                // soft-decode flag.
                showCameraView(args.getJSONObject(0), args.getString(1), args.getBoolean(2), callbackContext);

                return true;
            }
            // Takes the same arguments as showCameraView but acts only when a camera fragment is
            // already on screen.
            if("replaceCamereView".equals(action)){
                replaceCamereView(args.getJSONObject(0), args.getString(1), args.getBoolean(2), callbackContext);
                return true;
            }
            if ("closeCameraView".equals(action)) {
                closeCameraView();
                callbackContext.success();
                return true;
            }
            if (action.equals("showCamera")) {
                showCamera(args.getJSONObject(0), args.getString(1), args.getBoolean(2), callbackContext);
                return true;
            }
            if (action.equals("playRecord")) {
                playRecord(args.getJSONObject(0));
                callbackContext.success();
                return true;
            }
            if (action.equals("setIPCamWifi")) {
                // The result of HiStartSmartConnection is passed through. A positive value is sent
                // as the error code, and zero or a negative value counts as success.
                int result = genHSWifiInfo(args.getJSONObject(0));
                if (result > 0) {
                    callbackContext.error(result);
                } else {
                    callbackContext.success();
                }
                return true;
            }
            if (action.equals("stopSepIPCamWifi")) {
                stopGenHSWifi();
                callbackContext.success();
                return true;
            }
            if (action.equals("getGeneralInfo")) {
                callbackContext.success(getGeneralInfo(args.getJSONObject(0)));
                return true;
            }
            if (action.equals("getWifiInfo")) {
                // Only asks the handle to load Wi-Fi data. The reply carries no data.
                generalWifiInfo(args.getJSONObject(0));
                callbackContext.success();
                return true;
            }
            if (action.equals("fetchState")) {
                callbackContext.success(fetchState(args.getJSONObject(0)));
                return true;
            }
            if (action.equals("getLocalWifiInfo")) {
                callbackContext.success(getLocalWifiInfo());
                return true;
            }
            if (action.equals("getSettingInfo")) {
                generalSettingIngo(args.getJSONObject(0));
                callbackContext.success();
                return true;
            }
            if (action.equals("getAdvanceSettingInfo")) {
                generalAdvanceSettingIngo(args.getJSONObject(0));
                callbackContext.success();
                return true;
            }
            if (action.equals("setWifiPassword")) {
                setWifiPassword(args.getJSONObject(0), callbackContext);
                return true;
            }
            if (action.equals("setRecordType")) {
                setRecordType(args.getJSONObject(0), callbackContext);
                return false;
            }
            if (action.equals("setMotionType")) {
                setMotionType(args.getJSONObject(0), callbackContext);
                return false;
            }
            if (action.equals("formatSDCard")) {
                formatSDCard(args.getJSONObject(0), callbackContext);
                return false;
            }
            if (action.equals("searchSDRecord")) {
                searchSDRecord(args.getJSONObject(0), callbackContext);
                return true;
            }
            if (action.equals("stopSearchSDRecord")) {
                stopSearchSDRecord(args.getJSONObject(0), callbackContext);
                return true;
            }
            if (action.equals("updatePassword")) {
                updatePassword(args.getJSONObject(0), callbackContext);
                return false;
            }
            if (action.equals("getCameraShortcut")) {
                getCameraShortcut(args.getJSONObject(0), callbackContext);
                return false;
            }
            return false;
        }
    }

    /**
     * Any exception becomes the same "Set Error", whether it comes from a missing JSON key or from
     * the handle call. The caller therefore cannot tell bad input from a device failure.
     */
    public void setWifiPassword(JSONObject info,  final CallbackContext callbackContext) {
        IPCamHandle.CameraHandle handle;
        try {
            handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            handle.setWifiPassword(info.getString("ssid"), info.getString("wifiPassword"));
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("Set Error");
        }
    }

    public void updatePassword(JSONObject info,  final CallbackContext callbackContext) {
        IPCamHandle.CameraHandle handle;
        try {
            handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            // Success here means only that changeIPCamPassword returned without throwing.
            // getGeneralInfo separately exposes the handle's upgradePasswordResult.
            handle.changeIPCamPassword(info.getString("oldPwd"), info.getString("newPwd"));
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("Set Error");
        }
    }

    public void setRecordType(JSONObject info,  final CallbackContext callbackContext) {
        IPCamHandle.CameraHandle handle;
        try {
            handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            // recordType is passed as a raw int with no range check in this method.
            handle.setRecordType(info.getInt("recordType"));
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("Set Error");
        }
    }

    public void setMotionType(JSONObject info,  final CallbackContext callbackContext) {
        IPCamHandle.CameraHandle handle;
        try {
            handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            // motionType is forwarded as a raw int, just as recordType is.
            handle.setMotionDetection(info.getInt("motionType"));
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("Set Error");
        }
    }

    public JSONObject getCamWifiInfo() throws JSONException{
        return null;
    }

    /**
     * Returns {"ssid": name} while the phone is on Wi-Fi, and an empty object otherwise. A value
     * wrapped in double quotes, such as "\"Home\"", is cut to Home. A value without quotes at both
     * ends is kept as it is.
     */
    public JSONObject getLocalWifiInfo() throws JSONException {
        JSONObject result = new JSONObject();
        WifiAdmin wifi = new WifiAdmin(this.cordova.getActivity());
        if (wifi.isWifi()) {
            String mConnectedSsid = wifi.getSSID();
            int iLen = mConnectedSsid.length();
            if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")) {
                mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
            }
            result.put("ssid", mConnectedSsid);
        }
        return result;
    }

    /**
     * When the channel is connected, the result carries a state string. Otherwise connect() is
     * started and an empty object is returned, so the caller has to ask again later to see the new
     * state.
     */
    public JSONObject fetchState(JSONObject info) throws JSONException {
        JSONObject result = new JSONObject();
        IPCamHandle.CameraHandle handle;
        handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
        if (handle.isChannelConnected()) {
            result.put("state", "onlie");
        }
        else {
            handle.connect();
        }
        return result;
    }

    public JSONObject getGeneralInfo(JSONObject info) throws JSONException {
        JSONObject result = new JSONObject();
        IPCamHandle.CameraHandle handle;
        handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
        // A state of pwdError is never overwritten here, even when a channel or session is up. An
        // online state stays as it is. Any other state becomes online if either connection exists.
        // Nothing in this method ever moves a state away from online.
        if (!"online".equals(handle.getState()) && !"pwdError".equals(handle.getState())) {
            if (handle.isChannelConnected() || handle.isSeasonConnected()) {
                handle.setState("online");
            }
        }
        // Every field is read from the handle at call time. Nothing is fetched from the camera in
        // this method.
        result.put("state",handle.getState());
        result.put("channel",handle.getChannel());
        result.put("freeSize",handle.getFreeSize());
        result.put("totleSize",handle.getTotleSize());
        result.put("timeZone",handle.getTimezone());
        result.put("wifiList",handle.getWifiList());
        result.put("recordType",handle.getRecordType());
        result.put("motionDetection",handle.getMotionDetection());
        result.put("upgradePasswordResult",handle.getUpgradePasswordResult());
        result.put("passwordError",handle.isPasswordError());
        return result;
    }

    public void stopGenHSWifi() {
        HiSmartWifiSet.HiStopSmartConnection();
    }

    /**
     * optString gives "" and optInt gives 0 for missing keys. Absent fields therefore start the
     * connection with empty values and mode 0 instead of failing. The byte cast keeps only the low
     * 8 bits, so hsMode 257 becomes 1.
     */
    public int genHSWifiInfo(JSONObject genInfo) {
        String ssid = genInfo.optString("ssid");
        String password = genInfo.optString("password");
        byte mode = (byte) genInfo.optInt("hsMode");
        return HiSmartWifiSet.HiStartSmartConnection(ssid, password, mode);
    }

    /**
     * SearchLAN returns the devices that answered on the local network. A null or empty result
     * gives an empty array, which is still sent with status OK.
     */
    public void searchCamera(CallbackContext callback) {
        st_LanSearchInfo[] arrResp = com.tutk.IOTC.Camera.SearchLAN();
        JSONArray newArray = new JSONArray();
        if (arrResp != null && arrResp.length > 0) {
            for (st_LanSearchInfo resp : arrResp) {
                JSONObject item = new JSONObject();
                try {
                    // The UID and IP byte buffers are turned into strings. trim() also strips NUL
                    // padding, because it drops every char up to U+0020 from both ends.
                    item.put("uuid",new String(resp.UID).trim());
                    item.put("ip",new String(resp.IP).trim());
                    item.put("port",resp.port);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                newArray.put(item);
            }
        }
        callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, newArray));
    }

    /**
     * Full-screen live view. It first closes any embedded camera fragment, makes sure a handle
     * exists for this uuid, and then starts LiveViewActivity with the uid, name and decode flag.
     * Only JSON errors are caught and sent back as the exception message.
     */
    public void showCamera(JSONObject info, String name,
                           Boolean isSoftDecode, CallbackContext callback) {
        try {
            closeCameraView();
            Intent intent = new Intent(this.cordova.getActivity(),
                    LiveViewActivity.class);
            // The returned handle is not kept. LiveViewActivity receives only the uid.
            IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            intent.putExtra("uid", info.getString("uuid"));
            intent.putExtra("uName", name);
            intent.putExtra("isSoftDecode", isSoftDecode);
            this.cordova.getActivity().startActivity(intent);
            callback.success();
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error(e.getMessage());
        }
    }

    /**
     * Embedded view, available only when the host is MainActivityWithSlide. The fragment work runs
     * on the UI thread, as Android requires for fragment changes, and the callback is answered
     * from there. If the fragment in R.id.camera_fragment is a CameraFragmentPanel already showing
     * this uuid, nothing is rebuilt. Otherwise a new IPCameraView is built and handed to
     * showCameraFragment. A null handle is reported as error code 0.
     */
    public void showCameraView(final JSONObject info, final String deviceName, final boolean isSoftCoder, final CallbackContext callback) {
        if (this.cordova.getActivity() instanceof MainActivityWithSlide) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IPCamHandle.CameraHandle handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
                        String deviceId = info.getString("uuid");
                        if (handle != null && deviceId != null) {
                            Fragment fr = cordova.getActivity().getFragmentManager().findFragmentById(R.id.camera_fragment);
                            if (fr != null && fr instanceof CameraFragmentPanel && ((CameraFragmentPanel) fr).isThisDevice(deviceId)) {
                                Log.d("EzvizCamera", "This Camera is Showing");
                                callback.success();
                            }
                            else {
                                IPCameraView cameraView = IPCameraView.newInstance();
                                cameraView.init(info.getString("uuid"), deviceName, handle);
                                ((MainActivityWithSlide) cordova.getActivity()).showCameraFragment(cameraView);
                                callback.success();
                            }
                        }
                        else {
                            callback.error(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.error(e.getMessage());
                    }
                }
            });
        }
        else {
            callback.error("Not support");
        }
    }

    /**
     * Used by showCamera before it opens the full-screen view, and by the closeCameraView action.
     * The closing itself is left to the activity.
     */
    public void closeCameraView() {
        if (!(cordova.getActivity() instanceof MainActivityWithSlide)) return; // no camera view outside the slide screen
        ((MainActivityWithSlide)cordova.getActivity()).closeCurrentCameraFragment();
    }

    /**
     * When no fragment occupies R.id.camera_fragment, the method returns without touching the view
     * or the callback.
     */
    public void replaceCamereView(JSONObject info, String deviceName, boolean isSoftCoder, CallbackContext callback) {
        Fragment fr = cordova.getActivity().getFragmentManager().findFragmentById(R.id.camera_fragment);
        if (fr != null) {
            showCameraView(info, deviceName, isSoftCoder, callback);
        }
    }

    /**
     * Opens PlaybackActivity for one clip. stTimeBytes is the Base64 text built in searchSDRecord
     * and is decoded back into the raw time bytes. If a key is missing, the JSONException is only
     * printed, and the activity still starts with the extras added before the failure.
     */
    public void playRecord(JSONObject obj) {
        Intent intent = new Intent(this.cordova.getActivity(),
                PlaybackActivity.class);
        try {
            intent.putExtra("event_type", obj.getInt("eventType"));
            intent.putExtra("event_time2", Base64.decode(obj.getString("stTimeBytes"),Base64.DEFAULT));
            intent.putExtra("uid", obj.getString("uuid"));
            intent.putExtra("eventTypeStr", obj.getString("eventTypeStr"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.cordova.getActivity().startActivity(intent);
    }

    /**
     * Only tells the handle to fetch its settings. Nothing is returned to the caller.
     */
    public void generalSettingIngo(JSONObject info) throws JSONException {
        IPCamHandle.CameraHandle handle;
        handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
        handle.generalSettingInfo();
    }

    public void generalWifiInfo(JSONObject info) throws JSONException {
        IPCamHandle.CameraHandle handle;
        handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
        handle.generalWifiInfo();
    }

    /**
     * Requests the record info first and then the motion info. Neither result is returned here.
     */
    public void generalAdvanceSettingIngo(JSONObject info) throws JSONException {
        IPCamHandle.CameraHandle handle;
        handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
        handle.generalRecordInfos();
        handle.generalMotionInfos();
    }

    /**
     * Success means only that formatSDCard() returned without throwing.
     */
    public void formatSDCard(JSONObject info,  final CallbackContext callbackContext) {
        IPCamHandle.CameraHandle handle;
        try {
            handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            handle.formatSDCard();
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("Set Error");
        }
    }



    /**
     * Works asynchronously. The Cordova callback is answered from the CommonCallBack when the
     * handle delivers the events for the startTime to stopTime window, not when this method
     * returns. Each RemoteEvent becomes {eventType, startTime, status, stTimeBytes}, where
     * stTimeBytes is the Base64 form of the event's time bytes that playRecord later decodes. A
     * null or empty list is reported as error 0.
     */
    public void searchSDRecord(JSONObject info,  final CallbackContext callbackContext) {
        try {
            IPCamHandle.CameraHandle handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            handle.searchSDRecord(info.getLong("startTime"), info.getLong("stopTime"), new CommonCallBack<List<RemoteEvent>>() {
                @Override
                public void callback(List<RemoteEvent> returnVal) {
                    if (returnVal != null && returnVal.size() != 0) {
                        JSONArray obj = new JSONArray();
                        try {
                            JSONObject item = null;
                            for (RemoteEvent event : returnVal) {
                                item = new JSONObject();
                                item.put("eventType",event.getEventType());
                                item.put("startTime",event.getStartTime());
                                item.put("status",event.getStatus());
                                item.put("stTimeBytes", Base64.encodeToString(event.sdTimeIns.toByteArray(), Base64.DEFAULT));
                                obj.put(item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(obj);
                    } else {
                        callbackContext.error(0);
                    }
                }
            });
        } catch (Exception e) {
            callbackContext.error("Set Error");
        }
    }

    public void stopSearchSDRecord(JSONObject info,  final CallbackContext callbackContext) {
        try {
            IPCamHandle.CameraHandle handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            handle.stopSearchSDRecord();
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("Set Error");
        }
    }

    /**
     * Replies with {"path": absolute path} of the handle's last snapshot file. It replies "Get
     * Error" when there is no file or when the lookup throws.
     */
    public void getCameraShortcut(JSONObject info,  final CallbackContext callbackContext) {
        try {
            IPCamHandle.CameraHandle handle = IPCamHandle.getInstance().getCamera(info.getString("uuid"), info.getString("accountName"), info.getString("password"), info.getString("deviceName"));
            File file = handle.getLastSnapshot();
            if (file != null) {
                JSONObject json = new JSONObject();
                json.put("path", file.getAbsolutePath());
                callbackContext.success(json);
            }
            else {
                callbackContext.error("Get Error");
            }
        } catch (Exception e) {
            callbackContext.error("Get Error");
        }
    }

    private String getIOTCVersion() {
        byte[] version = new byte[4];
        int[] ver = new int[1];
        IOTCAPIs.IOTC_Get_Version(ver);
        StringBuffer sb = new StringBuffer();
        version[3] = (byte)ver[0];
        version[2] = (byte)(ver[0] >>> 8);
        version[1] = (byte)(ver[0] >>> 16);
        version[0] = (byte)(ver[0] >>> 24);

        sb.append(version[0] &0xFF);
        sb.append('.');
        sb.append(version[1] &0xFF);
        sb.append('.');
        sb.append(version[2] &0xFF);
        sb.append('.');
        sb.append(version[3] &0xFF);
        return sb.toString();
    }
}
