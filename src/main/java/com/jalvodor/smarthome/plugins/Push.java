/*
 * Gives the JavaScript callback to the MessageBridge singleton. addListen registers it as a
 * listener, and getClientId stores it as the client caller. Neither action sends a reply from this
 * class.
 */
package com.jalvodor.smarthome.plugins;

import com.jalvodor.AliPush.MessageBridge;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class Push extends CordovaPlugin {


    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext
            callbackContext) throws JSONException {
        if ("addListen".equals(action)) {
            addListener(callbackContext);
            return true;
        }
        if ("getClientId".equals(action)) {
            getClientId(callbackContext);
            return true;
        }
        // Any other action name returns false, which Cordova reports as an unknown action.
        return false;
    }

    public void addListener(CallbackContext callbackContext) {
        MessageBridge.getInstance().addListener(callbackContext);
    }

    public void getClientId(CallbackContext callbackContext) {
        MessageBridge.getInstance().setClientCaller(callbackContext);
    }
}
