/*
 * Runs the app from a script or from the console. main passes its arguments on as system
 * properties and runs the run test under Robolectric through JUnitCore, so the app gets an Android
 * environment. run first applies any wifi and fingerprint lines at the top of the input, then
 * starts the app through AppHost. It then sends each remaining line either to the page as a
 * plug-in call or to a host command. After each line, settle keeps calling flush, which prints
 * only what is new: each call's results, host events, dialog changes and toasts.
 */
package com.jalvodor.smarthome.run;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvodor.smarthome.CrachTracter.ErrorReport;
import com.jalvodor.smarthome.KttApplication;
import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.subpub.Pub2SubSys;
import com.jalvodor.smarthome.subpub.SubLitener;
import com.jalvodor.smarthome.utils.DataUtil;
import com.jalvodor.yosmart.R;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command: starts the app with its stand-ins, prints what the screen shows, then runs each input line
 * (a page call or a host line) and prints every result as it arrives. Usage: StartApp [--main] [input file].
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Arguments become system properties because JUnitCore makes its own StartApp instance. For
     * example "--cameras=x.json" stores x.json, since the prefix is ten characters long. Any
     * argument that is not a flag is taken as the input file, and the last such argument wins.
     */
    public static void main(String[] args) {
        for (String a : args) {
            if (a.equals("--main")) System.setProperty("start.main", "true");
            else if (a.startsWith("--cameras=")) System.setProperty("tutk.cameras", a.substring(10));
            else System.setProperty("start.input", a);
        }
        // The exit code is 0 only if the run test passed. Errors from a single input line are
        // caught inside run, so a failure here comes from setup or from code outside the line
        // loop.
        Result r = new JUnitCore().run(StartApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private AppHost h;
    /**
     * Runs parallel to calls: entry i is how many results of call i flush has already printed.
     */
    private final List<Call> calls = new ArrayList<>();
    private final List<Integer> printed = new ArrayList<>();
    /**
     * Counts how many of h.events have been printed. dialogSeen is the last dialog flush reported,
     * compared by identity.
     */
    private int events;
    private Dialog dialogSeen;
    /**
     * Maps a channel to the value subscri returned for it, which unsub hands back to unSubscri.
     */
    private final Map<String, String> subs = new HashMap<>();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("start.input");
        BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file));

        System.setProperty("pubnub.origin", "127.0.0.1:" + standin.PubNubServer.start());
        ErrorReport.uploadURL = "http://127.0.0.1:" + standin.ReportReceiver.start() + "/report";
        // A --cameras argument takes priority over this default file.
        if (System.getProperty("tutk.cameras") == null) System.setProperty("tutk.cameras", "stubs/data/cameras.json");
        standin.EspDevice.start("ESP-0001");

        // device lines at the top of the input take effect before the app starts
        String line = file == null && System.console() != null ? null : in.readLine();
        // Reads ahead while lines are blank, comments or wifi/fingerprint settings. Reading from
        // an interactive console skips this look-ahead, so the app starts without waiting for
        // typing. The first other line is left in line for the main loop.
        while (line != null && (line.trim().isEmpty() || line.startsWith("#")
                || line.startsWith("!wifi") || line.startsWith("!fingerprint"))) {
            if (line.startsWith("!")) {
                System.out.println("> " + line);
                device(line.substring(1).trim().split("\\s+"), false);
            }
            line = in.readLine();
        }
        // The app starts only after the device settings above. start.main is true when --main was
        // given.
        h = AppHost.start(Boolean.getBoolean("start.main"));
        settle(300, 3000);
        System.out.print(h.screen());
        // The first pass uses the line left over from the look-ahead. Setting line to null after
        // each pass makes the condition read the next line, and the loop ends at end of input.
        for (; line != null || (line = in.readLine()) != null; line = null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e);
                e.printStackTrace();
            }
        }
        // Gives results that arrive late a last chance to print before the test ends.
        settle(500, 3000);
    }

    /**
     * A line without '!' is a page call "Service action [json args]". It is split into at most
     * three parts so the JSON may contain spaces. With only one word, p[1] throws and the caller
     * prints the error.
     */
    private void run(String line) throws Exception {
        if (!line.startsWith("!")) {
            String[] p = line.split("\\s+", 3);
            calls.add(h.send(p[0], p[1], p.length > 2 ? p[2] : "[]"));
            // Keeps printed the same length as calls, starting with nothing printed for the new
            // call.
            printed.add(0);
            flush();
            settle(500, 5000);
            return;
        }
        // w holds the words after '!' and rest holds the text after the first word. For example
        // "!push A | B | {}" gives w[0] "push" and rest "A | B | {}".
        String[] w = line.substring(1).trim().split("\\s+");
        String rest = line.substring(1).trim().substring(w[0].length()).trim();
        switch (w[0]) {
            case "push":
                // Splits title, content and JSON on '|' at most three ways. A missing content
                // becomes empty and a missing JSON becomes "{}".
                String[] m = rest.split("\\|", 3);
                h.push(m[0].trim(), m.length > 1 ? m[1].trim() : "", m.length > 2 ? m[2].trim() : "{}");
                break;
            case "grant":
            case "deny":
                h.permission(w[0].equals("grant"));
                break;
            case "keyboard":
                h.keyboard(rest.equals("hide") ? 0 : Integer.parseInt(rest));
                break;
            case "tap":
                try {
                    h.tap(rest); // as a finger does: only a view shown on the screen
                } catch (IllegalArgumentException e) {
                    // A tap on a view that is not shown prints only the reason, without a stack
                    // trace.
                    System.out.println("! " + e.getMessage());
                }
                break;
            case "row":
                h.tapRow(Integer.parseInt(rest));
                break;
            case "back":
                h.back();
                break;
            case "rotate":
                h.rotate(rest.equals("land"));
                break;
            case "screen":
                // A brief settle followed by awaitStill keeps the printed screen from being caught
                // mid-change. The return skips the settle at the end of the method.
                settle(100, 1000);
                h.awaitStill();
                System.out.print(h.screen());
                return;
            case "wait":
                // The quiet time equals the limit, so the app works for the full number of
                // milliseconds given, printing as it goes.
                settle(Long.parseLong(rest), Long.parseLong(rest));
                return;
            case "esp":
                if (rest.equals("none")) standin.EspDevice.stop();
                else standin.EspDevice.start(rest);
                break;
            case "restart":
                KttApplication.getInstance().restartApp();
                break;
            case "subview":
            case "unsubview":
                // Only the slide activity hosts sub views. On any other activity the cast throws,
                // and the caller prints the error.
                MainActivityWithSlide a = (MainActivityWithSlide) h.activity();
                // SubView numbers show whether the same instance came back. unsubview fetches or
                // makes the view, removes it, and the print then reports whether it is still in
                // content_frame.
                SubView v = a.getOrCreateSubView(rest, SubView.class);
                if (w[0].equals("unsubview")) a.removeSubViews(v);
                boolean in = ((ViewGroup) a.findViewById(R.id.content_frame)).indexOfChild(v) >= 0;
                System.out.println("[sub view " + rest + " #" + v.number + (in ? " in" : " not in") + " content_frame]");
                break;
            case "crash":
                // join returns only after the thread has died, which is after its uncaught
                // exception has been dispatched within it. Whatever that dispatch produces is
                // therefore available to the settle below.
                Thread t = new Thread(() -> {
                    throw new IllegalStateException("crash from the start command");
                });
                t.start();
                t.join();
                break;
            case "pubnub":
                if (rest.equals("stop")) standin.PubNubServer.stop();
                else standin.PubNubServer.start();
                break;
            case "sub":
                // Because isActive always returns true, this listener keeps receiving for the
                // whole run.
                subs.put(rest, Pub2SubSys.getInstance().subscri(rest, new SubLitener() {
                    public void onReceiveMessage(Map message, Type type, String channel) {
                        System.out.println("[" + channel + " " + type + "] " + new JSONObject(message));
                    }

                    public boolean isActive() {
                        return true;
                    }
                }));
                break;
            case "unsub":
                Pub2SubSys.getInstance().unSubscri(rest, subs.remove(rest));
                break;
            case "pub":
                // For "!pub channel {json}", w[1] is the channel. The text after it is parsed as a
                // JSON object and published as a map.
                Pub2SubSys.getInstance().publish(w[1], DataUtil.jsonObj2Map(new JSONObject(rest.substring(w[1].length()).trim())));
                break;
            default:
                // wifi and fingerprint lines also work after the app has started. Any other word
                // is reported as unknown.
                if (!device(w, true)) System.out.println("! unknown line");
        }
        settle(500, 5000);
    }

    /** A view as getOrCreateSubView expects it (a Context constructor and setMainActivity), numbered as made. */
    public static class SubView extends FrameLayout {
        /**
         * Counts across the whole run, so each new SubView gets the next number, starting at 1.
         */
        private static int made;
        final int number = ++made;

        public SubView(Context context) {
            super(context);
        }

        public void setMainActivity(MainActivityWithSlide activity) {
        }
    }

    /**
     * Returns false for words other than wifi and fingerprint, so run can report them as unknown.
     */
    private boolean device(String[] w, boolean started) {
        if (w[0].equals("wifi")) {
            // "!wifi" or "!wifi none" turns wifi off, with no name and no BSSID. "!wifi Home"
            // gives a name without a BSSID, and a third word is taken as the BSSID.
            boolean off = w.length < 2 || w[1].equals("none");
            AppHost.setWifi(off ? null : w[1], off || w.length < 3 ? null : w[2]);
        } else if (w[0].equals("fingerprint")) {
            // Fingerprint is on unless the second word is "off", so a bare "!fingerprint" turns it
            // on.
            AppHost.setFingerprint(w.length < 2 || !w[1].equals("off"));
        } else {
            return false;
        }
        return true;
    }

    /** Lets the app work, printing what arrives, until quiet for quietMs (at most maxMs). */
    private void settle(long quietMs, long maxMs) {
        // Held in an array so the lambda can move the start of the quiet time.
        long[] last = {System.currentTimeMillis()};
        long end = last[0] + maxMs;
        // Before the app has started there is nothing to poll.
        if (h == null) return;
        // Each poll prints what is new and restarts the quiet time when anything printed. For
        // example, settle(500, 5000) with results at 200 and 600 ms returns near 1100 ms. Output
        // that never pauses stops at 5000 ms.
        h.waitFor(() -> {
            long now = System.currentTimeMillis();
            if (flush()) last[0] = now;
            return now - last[0] >= quietMs || now >= end;
        }, maxMs);
    }

    /** Prints the results, screen changes, dialogs and toasts that are new; true if there were any. */
    private boolean flush() {
        boolean any = false;
        // Every call is rescanned each time, so a late result for an earlier call still prints,
        // and each result prints only once.
        for (int i = 0; i < calls.size(); i++) {
            Call c = calls.get(i);
            for (int n = printed.get(i); n < c.results.size(); n++) {
                System.out.println(c.service + "." + c.action + " -> " + c.results.get(n));
                printed.set(i, n + 1);
                any = true;
            }
        }
        // The update part runs only after an event is printed, so any becomes true only when at
        // least one event was new.
        for (; events < h.events.size(); events++, any = true) System.out.println("[" + h.events.get(events) + "]");
        Dialog d = h.dialog();
        // A new dialog prints the whole screen, and the dialog's disappearance prints a closing
        // line.
        if (d != dialogSeen) {
            System.out.print(d == null ? "[dialog closed]\n" : h.screen());
            dialogSeen = d;
            any = true;
        }
        String t = h.newToast();
        if (t != null) {
            System.out.println("[toast] " + t);
            any = true;
        }
        return any;
    }
}
