// Stand-in for Crosswalk's XWalkWebViewEngine (the Crosswalk web view is not served): a plain
// Cordova web view engine on the system web view, with the constructor the app calls.
package org.crosswalk.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class XWalkWebViewEngine extends SystemWebViewEngine {

    public XWalkWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }
}
