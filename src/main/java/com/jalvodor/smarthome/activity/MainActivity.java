/*
 * Hosts the Cordova web app. It calls ACT.init with this activity and its class. Before KitKat it
 * marks the launch URL so the page knows the status bar is not translucent. It always builds the
 * system web view engine.
 */
package com.jalvodor.smarthome.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.jalvodor.smarthome.CrachTracter.ACT;
import com.jalvodor.yosmart.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {

    public static String PKG_NAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ACT.init(this, this.getClass());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // From KitKat on, the status bar is translucent and the page is loaded unchanged.
            loadUrl(launchUrl);
        }
        else {
            // This changes launchUrl itself; for example "index.html" becomes
            // "index.html?screenType=short".
            launchUrl = launchUrl + "?screenType=short";
            loadUrl(launchUrl);
        }

        setTheme(R.style.ActionSheetStyleIOS7);
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        // CordovaActivity calls this when it builds its web view.
        return _createEngine(this, preferences);
    }

    private CordovaWebViewEngine _createEngine(Context context, CordovaPreferences preferences) {
        CordovaWebViewEngine ret;

        try {
            // This branch only logs; both paths below still return SystemWebViewEngine.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.CPU_ABI.contains("arm"))
            {
                Log.d("YoSmart","Choice XwalkWebView");
            }
            ret = new SystemWebViewEngine(context, preferences);
        } catch (Exception e) {
            e.printStackTrace();
            ret = new SystemWebViewEngine(context, preferences);
        }

        return ret;
    }
}
