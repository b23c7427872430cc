/*
 * Exposes local device discovery, validation and SmartConfig Wi-Fi setup to the Cordova JavaScript
 * side. execute picks a helper by action name and passes it the positional arguments. Each helper
 * is subclassed anonymously, and its callbacks are forwarded to the same CallbackContext as JSON
 * payloads tagged with a "type" field. Scanning and SmartConfig keep that callback open so several
 * results can stream to the caller; it is closed by the scan's end message or by a status change
 * flagged as stopping.
 */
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
     * Returns true for the four known actions even though their replies arrive later through
     * callbackContext; false tells Cordova the action is unknown. Arguments are read by position,
     * so a missing or mistyped argument throws JSONException out of this method.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        boolean result = true;
        if ("testDemo".equals(action)) { //打开示例界面
            // Only opens the demo screen; nothing is ever sent back through callbackContext for
            // this action.
            Intent esptouchDemoActivity = new Intent(cordova.getActivity(), EspSmartConfigDemoActivity.class);
            cordova.getActivity().startActivity(esptouchDemoActivity);
        } else if ("searchDevice".equals(action)) {//查询本地设备
            Integer times = args.getInt(0);//重复次数
            String ip = args.getString(1);

            searchLocalDevice(times, ip, callbackContext);

        } else if ("validDevice".equals(action)) {//验证本地设备
            // validDevice arguments arrive as deviceId, ip, token, but validLocalDevice takes ip
            // first, so the order is swapped in the call below.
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
     * Gets WifiManager from the application context and starts a scan. Each found device is sent
     * as {"type":"device","deviceId","ip"}, and the scan ends with {"type":"end","size":count}.
     */
    private void searchLocalDevice(Integer times, String ip, final CallbackContext callbackContext) {
        WifiManager wifiManager = (WifiManager) KttApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        GetLocalDevices getDevices = new GetLocalDevices(cordova.getActivity(), wifiManager, times, ip) {

            @Override
            public void onScanedDevices(String deviceHost, String deviceId) {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("type", "device");
                    payload.put("deviceId", deviceId);
                    payload.put("ip", deviceHost);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, payload);
                // Keeping the callback lets later devices and the end message reach the same
                // JavaScript callback; without it, Cordova would drop the callback after the first
                // device.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            @Override
            public void onScanedFinish(int devicesCount) {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("type", "end");
                    payload.put("size", devicesCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, payload);
                // The end message releases the callback, so nothing can be delivered after it.
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        };
        getDevices.start();
    }

    /**
     * The outcome arrives once through validResult and maps to success with no payload, or to an
     * error with the text "Valid Failed".
     */
    private void validLocalDevice(String ip, String deviceId, String token, final CallbackContext callbackContext) {
        WifiManager wifiManager = (WifiManager) KttApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        new ValidLocalDevice(cordova.getActivity(), wifiManager, deviceId, ip, token) {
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

    /**
     * Runs SmartConfigHelper with the given SSID and password, streaming status messages and
     * configured devices back as JSON.
     */
    private void smartConfig(String ssid, String password, final CallbackContext callbackContext) {
        SmartConfigHelper helper = new SmartConfigHelper(cordova.getActivity()) {

            @Override
            public void onStatusChange(String msg, boolean isStop) {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("type", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, payload);
                // For example, a status with isStop false keeps streaming, while one with isStop
                // true sends that message and then closes the callback.
                pluginResult.setKeepCallback(!isStop);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onResult(IEsptouchResult result) {

                JSONObject payload = new JSONObject();
                try {
                    // Each configured device reports its IP and BSSID; the callback stays open so
                    // more devices can follow until a stopping status arrives.
                    payload.put("type", "device");
                    payload.put("ip", result.getInetAddress().getHostAddress());
                    payload.put("bssid", result.getBssid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, payload);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

            }
        };
        helper.start(ssid, password);
    }
}
