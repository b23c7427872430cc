/*
 * Hosts the Cordova web app inside a DrawerLayout whose side menu is the MenuFram fragment. As
 * MenuInterface it receives menu clicks and switch changes from that fragment and forwards them,
 * keyed by the item's "key", to the MenuCallback the page registers. It also passes user details
 * back into the menu through setMenuInfo. It keeps a map of extra views created by reflection and
 * stacked over the web view in content_frame, and it shows or removes a camera fragment in its own
 * container. The layout has to be set before loadUrl, because loading builds the web view and
 * createViews adds it to content_frame.
 */
package com.jalvodor.smarthome.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalvodor.smarthome.CrachTracter.ACT;
import com.jalvodor.smarthome.KeyBoardInterface;
import com.jalvodor.smarthome.plugins.Frame.MenuCallback;
import com.jalvodor.smarthome.plugins.Frame.MenuInterface;
import com.jalvodor.yosmart.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.crosswalk.engine.XWalkWebViewEngine;

public class MainActivityWithSlide extends CordovaActivity implements MenuInterface,KeyBoardInterface {

    public static String PKG_NAME;

    /**
     * These views come from the layout set in onCreate, so the menu methods work only after that
     * call.
     */
    private DrawerLayout drawerLayout = null;
    private MenuCallback callback = null;

    private MenuFram menuFrame = null;
    /**
     * Maps a caller-chosen key to a view that was created once and added to content_frame.
     */
    private Map<String,Object> subViews = null;

    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subViews = new HashMap<String,Object>();

        setContentView(R.layout.main_activity_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Refers to the fragment declared in the layout, so it exists once setContentView returns.
        menuFrame = (MenuFram)getFragmentManager().findFragmentById(R.id.menu_frame);

        // The drawer starts locked closed; a later enableMenu(true) is needed before the user can
        // swipe it open.
        enableMenu(false);

        ACT.init(this, this.getClass());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            loadUrl(launchUrl);
        }
        else {
            launchUrl = launchUrl + "?screenType=short";
            loadUrl(launchUrl);
        }

        setTheme(R.style.ActionSheetStyleIOS7);

        // Registered after loadUrl, so appView already exists when the close handler uses it.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Raises the drawer above the web view while it slides, so it is drawn on top.
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
            }



            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Hands touch focus back to the web view once the menu is gone.
                appView.getView().requestFocusFromTouch();
            }
        });
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        return _createEngine(this, preferences);
    }

    private CordovaWebViewEngine _createEngine(Context context, CordovaPreferences preferences) {
        CordovaWebViewEngine ret;

        try {
            // The ABI list comes from SUPPORTED_ABIS on Lollipop and later, and from the two
            // legacy fields before that.
            String[] abis = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                abis = Build.SUPPORTED_ABIS;
            }else{
                abis=new String[]{Build.CPU_ABI,Build.CPU_ABI2};
            }
            StringBuilder abiStr=new StringBuilder();
            // Joins the ABIs with trailing commas; for example "armeabi-v7a" and "armeabi" give
            // "armeabi-v7a,armeabi,".
            for (String abi:abis) {
                abiStr.append(abi);
                abiStr.append(',');
            }
            // Only devices below Lollipop with an ARM ABI get the Crosswalk engine; all other
            // devices, and any exception during creation, fall back to the system engine.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && abiStr.toString().contains("arm"))
            {
                Log.d("YoSmart","Choice XwalkWebView");
                ret = new XWalkWebViewEngine(context, preferences);
            }
            else
                ret = new SystemWebViewEngine(context, preferences);
        } catch (Exception e) {
            e.printStackTrace();
            ret = new SystemWebViewEngine(context, preferences);
        }
        return ret;
    }


    /**
     * Replaces Cordova's own view setup, so the web view goes into content_frame of the drawer
     * layout instead of becoming the content view.
     */
    @Override
    protected void createViews() {
        // Fixed id for the web view
        appView.getView().setId(101239320);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout testview = new LinearLayout(this);
        testview.setBackgroundColor(Color.BLUE);
        testview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((FrameLayout)findViewById(R.id.content_frame)).addView(appView.getView());


        // The background colour is applied only when the preference is present; otherwise the view
        // keeps its default.
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }

        appView.getView().requestFocusFromTouch();

    }

    @Override
    public void toggleMenu(){

        // The drawer sits at the START edge, so every menu call uses Gravity.START.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            closeMenu();
        } else {
            openMenu();
        }

    }

    @Override
    public void openMenu(){

        drawerLayout.openDrawer(Gravity.START,true);
    }

    @Override
    public void closeMenu(){

        drawerLayout.closeDrawer(Gravity.START,true);
    }

    @Override
    public void enableMenu(boolean isEnable){

        // Unlocked lets the user swipe the drawer; LOCKED_CLOSED shuts it and blocks swiping.
        if(isEnable) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onItemClick(final Map<String, Object> info){
        // Posted to the UI thread because closing the drawer touches views. The event name is
        // "Click" and no extra data is sent. The map must hold "key", or the toString call fails.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeMenu();
                if(callback != null) {
                    callback.reportItemEvent(info.get("key").toString(), "Click",null);
                }
            }
        });

    }

    @Override
    public void onItemChange(final Map<String, Object> info){
        // Runs on the caller's thread. The event name is the key plus "Change"; for example
        // "FingerPrint" gives "FingerPrintChange", and the whole map goes along as data.
        if(callback != null) {
            callback.reportItemEvent(info.get("key").toString(), info.get("key") + "Change",info);
        }
    }

    @Override
    public void setMenuInfo(Map<String, Object> info){
        // The menu fragment's view must already exist, since setContentInfo looks up its text
        // views.
        menuFrame.setContentInfo(info);
    }

    @Override
    public void setCallback(MenuCallback callback){
        this.callback = callback;
    }

    /**
     * Removes the view from the frame and then the first map entry that holds that same instance.
     * The loop stops right after the removal so it does not keep iterating over the changed key
     * set.
     */
    public void removeSubViews(View view){

        ((FrameLayout)findViewById(R.id.content_frame)).removeView(view);

        for(String key : subViews.keySet()){
            if(view == subViews.get(key)){
                subViews.remove(key);
                break;
            }
        }
    }

    public void addSubView(Fragment view){
    }

    /**
     * Must run on the UI thread. The container is made visible and raised over the web view before
     * its contents are replaced.
     */
    public void showCameraFragment(Fragment fragment){
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.push_top_in, R.anim.push_top_out);
        findViewById(R.id.camera_fragment).setVisibility(View.VISIBLE);
        findViewById(R.id.camera_fragment).bringToFront();
        ft.replace(R.id.camera_fragment,fragment,"Ezviz Camera");
        ft.show(fragment);
        ft.commit();
    }

    public void closeCurrentCameraFragment(){

        // Posted to the UI thread; if no fragment is in the container, nothing happens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getFragmentManager();
                Fragment fr = fm.findFragmentById(R.id.camera_fragment);
                if(fr != null){
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.push_top_in, R.anim.push_top_out);
                    ft.remove(fr);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Returns the cached view for the key, or builds one. The class needs a public constructor
     * taking a Context and a public setMainActivity method taking this activity. The new object is
     * added to content_frame, so it must be a View, and it is cached only after all of these steps
     * succeed. If any reflective step fails, null is returned and nothing is cached.
     */
    public <T> T getOrCreateSubView(String key, Class<T> clazz){
        T result = (T) subViews.get(key);

        if(result == null){

            Constructor c = null;
            Method m = null;
            try {
                c = clazz.getConstructor(Context.class);
                m = clazz.getMethod("setMainActivity", MainActivityWithSlide.class);
                if(c != null){

                    result = (T) c.newInstance(this);
                    m.invoke(result,this);
                    ((FrameLayout)findViewById(R.id.content_frame)).addView((View)result);
                    subViews.put(key,result);
                }

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                result = null;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                result = null;
            }

        }

        return result;
    }

    /**
     * The keyboard handling works on the web view itself, both for moving the view and as the
     * touch area.
     */
    @Override
    public View getTranslationView() {
        return appView.getView();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getKBLTouchArea() {
        return appView.getView();
    }

    private boolean isApkDebugable() {
        try {
            ApplicationInfo info= getApplicationInfo();
            // Tests the debuggable bit of the application flags; any exception gives false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}
