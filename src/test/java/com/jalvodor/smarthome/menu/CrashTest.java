/*
 * Drives crash reporting and the keyboard listener end to end through AppHost under Robolectric.
 * An uncaught exception on a worker thread must leave one JSON report in the app's crash
 * directory, naming the exception, stack, foreground activity class, time and app version. Each
 * SmartHome clientReady call then posts saved reports to ErrorReport.uploadURL. A report is kept
 * when the receiver answers 500 and deleted after a 200.
 */
package com.jalvodor.smarthome.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvodor.smarthome.CrachTracter.ErrorReport;
import com.jalvodor.smarthome.activity.MainActivity;
import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.ReportReceiver;

/** Crash reports (ACT, ErrorReport, clientReady) and the keyboard listener. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /**
     * listFiles returns null while the crash directory does not exist yet, so that case counts as
     * zero reports instead of failing.
     */
    private static File[] reports(AppHost h) {
        File[] f = new File(h.app.getFilesDir(), "crash").listFiles();
        return f == null ? new File[0] : f;
    }

    /**
     * The exception is uncaught on its own thread, so it reaches the app's default handler; join
     * waits for the thread to die, and the assertions that follow expect the report to be on disk
     * by then.
     */
    private static void crash() throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
    }

    @Test
    public void crashIsSavedThenUploaded() throws Exception {
        // The upload address is set before the crash and points at the port the local receiver
        // listens on.
        ErrorReport.uploadURL = "http://127.0.0.1:" + ReportReceiver.start() + "/report";
        AppHost h = AppHost.start(false);
        crash();
        assertEquals(1, reports(h).length);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(reports(h)[0].toPath()), "UTF-8"));
        assertTrue(saved.getString("exception").contains("boom"));
        assertTrue(saved.getString("stackTrace").contains("CrashTest"));
        assertEquals(MainActivityWithSlide.class.getName(), saved.getString("activity"));
        assertTrue(saved.has("time") && saved.has("appVersion"));

        // before marks where this test's posts begin in the receiver's shared list.
        int before = ReportReceiver.received.size();
        ReportReceiver.setStatus(500);
        Call c = h.call("SmartHome", "clientReady", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), c.last().status);
        assertTrue(h.waitFor(() -> ReportReceiver.received.size() == before + 1, 5000));
        // The extra idle lets the failed upload finish, so the count afterwards shows the report
        // was kept rather than not yet deleted.
        h.idle(200);
        assertEquals("kept on a failed upload", 1, reports(h).length);

        ReportReceiver.setStatus(200);
        h.call("SmartHome", "clientReady", "[]");
        assertTrue(h.waitFor(() -> reports(h).length == 0, 5000));
        // The second post, at index before + 1, must carry the saved JSON unchanged.
        assertEquals(saved.toString(), new JSONObject(ReportReceiver.received.get(before + 1)).toString());

        // A host started with true runs MainActivity, and the next report must name that class.
        AppHost main = AppHost.start(true);
        crash();
        String text = new String(Files.readAllBytes(reports(main)[0].toPath()), "UTF-8");
        assertEquals(MainActivity.class.getName(), new JSONObject(text).getString("activity"));
    }

    @Test
    public void keyboardMovesTheWebViewUp() {
        AppHost h = AppHost.start(false);
        h.call("SmartHome", "clientReady", "[]");
        View web = ((MainActivityWithSlide) h.activity()).getTranslationView();
        // A keyboard height of 300 must shift the web view up by exactly 300, and 0 must restore
        // it; the 0.5 delta absorbs float rounding.
        h.keyboard(300);
        assertEquals(-300f, web.getTranslationY(), 0.5f);
        h.keyboard(0);
        assertEquals(0f, web.getTranslationY(), 0.5f);
    }
}
