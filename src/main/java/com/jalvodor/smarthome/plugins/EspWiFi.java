package com.jalvodor.smarthome.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.espressif.iot.esptouch.IEsptouchResult;
import com.jalvodor.smarthome.KttApplication;
import com.jalvodor.smarthome.esp.EspSmartConfigDemoActivity;
import com.jalvodor.smarthome.esp.GetLocalDevices;
import com.jalvodor.smarthome.esp.SmartConfigHelper;
import com.jalvodor.smarthome.esp.ValidLocalDevice;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class EspWiFi extends CordovaPlugin {

    /**
     * Returning false for an unknown action makes Cordova report it to JS as an invalid action.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        boolean result = true;
        // No result is sent for this action, so the JS callbacks are never invoked.
        if ("testDemo".equals(action)) { //打开示例界面
            Intent esptouchDemoActivity = new Intent(cordova.getActivity(), EspSmartConfigDemoActivity.class);
            cordova.getActivity().startActivity(esptouchDemoActivity);
        } else if ("searchDevice".equals(action)) {//查询本地设备
            // A missing or non-numeric argument throws JSONException out of execute instead of
            // reaching the callback.
            Integer times = args.getInt(0);//重复次数
            String ip = args.getString(1);

            searchLocalDevice(times, ip, callbackContext);

        } else if ("validDevice".equals(action)) {//验证本地设备
            String deviceId = args.getString(0);
            String ip = args.getString(1);
            String token = args.getString(2);
            validLocalDevice(ip, deviceId, token, callbackContext);

        } else if ("smartConfig".equals(action)) {//根据smartConfig方法配置设备
            String ssid = args.getString(0);//ssid
            String password = args.getString(1);//password
            smartConfig(ssid, password, callbackContext);
        } else {
            result = false;
        }

        return result;
    }


    /**
     * Streams one "device" message per device found, then a final "end" message that closes the
     * callback.
     */
    private void searchLocalDevice(Integer times, String ip, final CallbackContext callbackContext) {
        // Uses the application context so the WifiManager is not tied to the activity's lifetime.
        WifiManager mWifiManager = (WifiManager) KttApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        GetLocalDevices getDevices = new GetLocalDevices(cordova.getActivity(), mWifiManager, times, ip) {

            @Override
            public void onScanedDevices(String deviceHost, String sid) {
                // If a put fails, the partly filled object is still sent.
                JSONObject _result = new JSONObject();
                try {
                    _result.put("type", "device");
                    _result.put("deviceId", sid);
                    _result.put("ip", deviceHost);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, _result);
                // Keeps the callback open so later devices and the "end" message can still reach
                // JS.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            @Override
            public void onScanedFinish(int devicesCount) {
                JSONObject _result = new JSONObject();
                try {
                    _result.put("type", "end");
                    _result.put("size", devicesCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, _result);
                // Closes the callback, so this must be the last message sent.
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        };
        getDevices.start();
    }

    private void validLocalDevice(String ip, String deviceId, String token, final CallbackContext callbackContext) {
        WifiManager mWifiManager = (WifiManager) KttApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ValidLocalDevice valid = new ValidLocalDevice(cordova.getActivity(), mWifiManager, deviceId, ip, token) {
            @Override
            public void validResult(boolean isSuccess) {
                if (isSuccess) {
                    callbackContext.success();
                } else {
                    callbackContext.error("Valid Failed");
                }
            }
        };
    }

    private void smartConfig(String ssid, String password, final CallbackContext callbackContext) {
        SmartConfigHelper helper = new SmartConfigHelper(cordova.getActivity()) {

            @Override
            public void onStatusChange(String msg, boolean isStop) {
                JSONObject _result = new JSONObject();
                try {
                    _result.put("type", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult _result2 = new PluginResult(PluginResult.Status.OK, _result);
                // Status messages keep the callback open until one arrives with isStop set.
                _result2.setKeepCallback(!isStop);
                callbackContext.sendPluginResult(_result2);
            }

            @Override
            public void onResult(IEsptouchResult result) {

                JSONObject _result = new JSONObject();
                try {
                    _result.put("type", "device");
                    _result.put("ip", result.getInetAddress().getHostAddress());
                    _result.put("bssid", result.getBssid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult _result2 = new PluginResult(PluginResult.Status.OK, _result);
                // Each configured device keeps the stream open, and only a stopping status message
                // closes it.
                _result2.setKeepCallback(true);
                callbackContext.sendPluginResult(_result2);

            }
        };
        helper.start(ssid, password);
    }
}
