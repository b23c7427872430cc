/*
 * A process-wide crash handler placed in front of whatever default handler existed. init installs
 * it once under the class lock, and each later init only swaps the context and activity class that
 * a report records. uncaughtException builds a JSON report, stores it through ErrorReport, then
 * delegates, so the platform's usual crash handling still runs.
 */
package com.jalvodor.smarthome.CrachTracter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves an uncaught exception of any thread as an ErrorReport, then hands it to the default
 * handler that was installed before. Installed once; later init calls only record the activity.
 */
public class ACT implements Thread.UncaughtExceptionHandler {

    private static ACT instance;

    /**
     * The default handler from before install, which may be null; the crash is still handed on to
     * it after the report is saved.
     */
    private final Thread.UncaughtExceptionHandler previous;
    private Context context;
    private Class activityClass;

    private ACT(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static synchronized void init(Activity activity, Class clazz) {
        if (instance == null) {
            // The old default is read before it is replaced, so the chain to it is kept.
            instance = new ACT(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        // The application context is stored rather than the activity, so the handler does not hold
        // on to one screen.
        instance.context = activity.getApplicationContext();
        instance.activityClass = clazz;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            JSONObject message = new JSONObject();
            message.put("exception", ex.toString());
            message.put("stackTrace", trace.toString());
            message.put("activity", activityClass.getName());
            message.put("thread", thread.getName());
            message.put("time", new Date().getTime());
            message.put("appVersion", appVersion());
            new ErrorReport(message).save(context);
        } catch (JSONException e) {
            Log.e("ACT", "Build crash report error", e);
        }
        // With no earlier handler, the trace is only printed.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        } else {
            ex.printStackTrace();
        }
    }

    private String appVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName 1.2 with versionCode 12 gives "1.2(12)"; any lookup failure
            // gives "unknown".
            return info.versionName + "(" + info.versionCode + ")";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
