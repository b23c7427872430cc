/*
 * An Application subclass that runs once at process start. It records the package name and push
 * app key, tracks live activities and loads the icon font. It then starts the Ezviz video SDK and
 * the Alibaba cloud push channel. The tracked activity list lets restartApp finish every activity
 * before relaunching the main screen and killing the process. A successful push registration hands
 * the device id to MessageBridge, which forwards it to JavaScript. getInstance returns null until
 * onCreate has run.
 */
package com.jalvodor.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.jalvodor.AliPush.MessageBridge;
import com.jalvodor.smarthome.CrachTracter.ErrorReport;
import com.jalvodor.smarthome.activity.MainActivity;
import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.yosmart.R;
import com.videogo.openapi.EZOpenSDK;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/// <summary>类名: KttApplication.java<para/>
/// 作用: KTT 全局应用化类  </summary>
public class KttApplication extends MultiDexApplication   {


    public String pushAppId;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            MainActivityWithSlide.PKG_NAME = this.getPackageName();
            // Only NameNotFoundException is caught here. It skips both the push key and the
            // lifecycle registration below, so activeList would then stay empty.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The app key meta-data is read as an int and joined with an empty string to make
            // text: 12345 becomes "12345", and a missing key reads as 0, giving "0".
            pushAppId = appInfo.metaData.getInt("com.alibaba.app.appkey")+"";

            this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Activities are added on creation and removed on destruction, so the list
                    // holds those not yet destroyed.
                    activeList.add(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    activeList.remove(activity);
                }

            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ErrorReport.uploadURL=getResources().getString(R.string.error_report_url);

        ins = this;
        // A missing font file makes createFromAsset throw, which aborts the rest of onCreate,
        // including both SDK setups.
        iconTypeFace=Typeface.createFromAsset(getAssets(), "www/assets/fonts/ktt-font/iconfont.ttf");

        initEzviz();
        initCloudChannel();
    }

    private Typeface  iconTypeFace; //资源文件中得字体

    /// <summary>KTT图标字体<para/>
    /// 作用:用于提供APP中使用的图标 </summary>
    public Typeface getKTTIconFont(){
        return iconTypeFace;
    }

    private List<Activity> activeList = new ArrayList<Activity>();

    public void restartApp() {
        // Entries are removed through the iterator, so the list can shrink while it is being
        // walked. The destroy callbacks that arrive later find nothing left to remove.
        Iterator<Activity> iterator = activeList.iterator();
        while (iterator.hasNext()) {
            iterator.next().finish();
            iterator.remove();
        }
        activeList.clear();

        Intent intent = new Intent(this, MainActivity.class);
        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Killing the current process drops all static state, including this instance and the
        // MessageBridge singleton with its listeners and client id.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static KttApplication ins;

    public static KttApplication getInstance() {
        return ins;
    }


    public boolean isApkDebugable() {
        try {
            ApplicationInfo info = this.getApplicationInfo();
            // FLAG_DEBUGGABLE comes from the manifest's debuggable attribute, which debug builds
            // set. Any failure counts as not debuggable.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }


    public void initEzviz() {
        // 调试包时输出日志
        // Debug mode, turn on the log
        EZOpenSDK.showSDKLog(isApkDebugable());

        // 是否支持P2P取流
        // Whether P2P is enabled
        EZOpenSDK.enableP2P(false);

        EZOpenSDK.initLib(this, "YOUR_EZVIZ_APP_KEY");
    }

    /**
     * 初始化云推送通道
     */
    private void initCloudChannel() {
        PushServiceFactory.init(this);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // Registration is asynchronous. onSuccess passes the device id to MessageBridge, which
        // sends it to the client callback now or stores it until one is set.
        pushService.register(this, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("InitAliPush","init cloudchannel success");
                Log.d("InitAliPush", "Get Deviceid："+pushService.getDeviceId());
                MessageBridge.getInstance().setClientId(pushService.getDeviceId());
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                // On failure the error is only logged; setClientId is never called, so JavaScript
                // receives no device id.
                Log.e("InitAliPush", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });

        // 注册小米推送
        MiPushRegister.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        // 注册华为推送
        HuaWeiRegister.register(this);

        pushService.onAppStart();

        pushService.setLogLevel(2);
    }
}
