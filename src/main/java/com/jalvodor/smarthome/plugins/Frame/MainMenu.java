/*
 * Bridges JavaScript calls to a side menu that the host activity provides, and streams menu item
 * events back to JavaScript. initialize keeps the activity as a MenuInterface only when it
 * implements one; without it, every menu action answers "Not Support". Menu commands run on the UI
 * thread. The start action registers this plugin as the menu's MenuCallback and keeps the
 * JavaScript callback open, so reportItemEvent can push each event through it until stop or a page
 * reset closes it.
 */
package com.jalvodor.smarthome.plugins.Frame;

import com.jalvodor.smarthome.utils.DataUtil;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends CordovaPlugin implements MenuCallback {

    /**
     * Stays null unless the host activity implements MenuInterface; each action checks it and
     * answers "Not Support" when it is null.
     */
    private MenuInterface menuInterface = null;
    /**
     * Callback of the running start call, kept open for event reports. Null means no listener is
     * registered, and startListener refuses a second listener until stopListener clears this.
     */
    private CallbackContext callbackContext = null;

    public MainMenu() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The cast runs only after the instanceof check, so hosts without a menu still work and
        // simply get error replies.
        if(cordova.getActivity() instanceof MenuInterface){
            menuInterface = (MenuInterface) cordova.getActivity();
        }
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        // The stop action sends nothing on its own callback.
        boolean ret = true;

        if("closeMenu".equals(action)){
            closeMenu(callbackContext);
        } else if("openMenu".equals(action)){
            openMenu(callbackContext);
        } else if("toggleMenu".equals(action)){
            toggleMenu(callbackContext);
        } else if("enableMenu".equals(action)){
            boolean isEnable = DataUtil.getBoolean(args, 0);
            enableMenu(callbackContext, isEnable);
        } else if("start".equals(action)){
            startListener(callbackContext);
        } else if("stop".equals(action)){
            stopListener();
        } else if("setInfo".equals(action)){
            JSONObject info = args.getJSONObject(0);
            setMenuInfo(info, callbackContext);
        } else {
            ret = false;
        }
        return ret;
    }

    public void closeMenu(final CallbackContext callback){
        if(menuInterface != null) {
            // Menu calls touch views, so they run on the UI thread, and success is sent only after
            // the menu call has returned there.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuInterface.closeMenu();
                    callback.success();
                }
            });
        } else {
            callback.error("Not Support");
        }
    }

    public void openMenu(final CallbackContext callback){
        if(menuInterface != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuInterface.openMenu();
                    callback.success();
                }
            });
        } else {
            callback.error("Not Support");
        }
    }

    public void toggleMenu(final CallbackContext callback){
        if(menuInterface != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuInterface.toggleMenu();
                    callback.success();
                }
            });
        } else {
            callback.error("Not Support");
        }
    }

    public void enableMenu(final CallbackContext callback, final boolean isEnable){
        if(menuInterface != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuInterface.enableMenu(isEnable);
                    callback.success();
                }
            });
        } else {
            callback.error("Not Support");
        }
    }

    public void setMenuInfo(final JSONObject info, final CallbackContext callback){
        if(menuInterface != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> map = DataUtil.jsonObj2Map(info);
                    menuInterface.setMenuInfo(map);
                }
            });
            // Unlike the other actions, success is sent at once, before the posted runnable
            // converts the info and applies it.
            callback.success();
        } else {
            callback.error("Not Support");
        }
    }

    public void callbackMessage(JSONObject jsonObject, boolean keepCall) {
        // With no listener registered, the result is dropped; keepCall true leaves the JavaScript
        // callback open for further results.
        if (this.callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            result.setKeepCallback(keepCall);
            callbackContext.sendPluginResult(result);
        }
    }

    public void startListener(CallbackContext callbackContext) {
        if (this.callbackContext != null) {
            callbackContext.error("Battery listener already running.");
            return;
        }

        if(menuInterface != null) {
            menuInterface.setCallback(this);
            this.callbackContext = callbackContext;
            //保持长类型
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            // NO_RESULT with keepCallback answers nothing yet but holds the JavaScript callback
            // open, so later event reports reach the same handler.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            callbackContext.error("Not Support");
        }
    }

    public void stopListener() {
        if (this.callbackContext != null) {
            // menuInterface cannot be null here, because the callback is stored only after
            // menuInterface was checked. success without keepCallback closes the JavaScript
            // listener.
            menuInterface.setCallback(null);
            this.callbackContext.success();
            this.callbackContext = null;
        }
    }

    @Override
    public void onReset() {
        // Cordova resets plugins when the page navigates or reloads, so the listener is closed
        // instead of being left pointing at the old page.
        stopListener();
    }

    @Override
    public void reportItemEvent(String key, String eventType, Map<String, Object> data) {
        JSONObject jsonObject = new JSONObject();

        try {
            // putOpt skips null values, so a null event type or key leaves that field out, and
            // data is added only when present. For example, key "light", type "click" and no data
            // give {"event":"click","key":"light"}.
            jsonObject.putOpt("event", eventType);
            jsonObject.putOpt("key", key);
            if (data != null) {
                jsonObject.put("data", new JSONObject(data));
            }
        } catch (JSONException e) {
            // A failed put is only logged; the object built so far is still sent.
            e.printStackTrace();
        }
        callbackMessage(jsonObject, true);
    }
}
