/*
 * Exercises SmartHome's dialog actions as the page would call them, using AppHost calls, taps and
 * looper idling under Robolectric. sweetTip reuses an open dialog and answers only the newest
 * call. showWaitting and closeWaitting switch one progress dialog between types, or show a fresh
 * result dialog when none is open. promptOnCall shows a ringing prompt that counts down and
 * answers 1 or 0. handleUri, setTheme and the charset actions are checked through logged intents,
 * preferences and Base64 results.
 */
package com.jalvodor.smarthome.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewRootImpl;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;
import com.jalvodor.smarthome.view.OnCallDialog;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Native dialogs, the incoming-call prompt, URIs, theme and charsets (SmartHome). */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * Call results carry status as a number, so the enum ordinals are kept here for comparison.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * Reads the text of the view AppHost finds by resource id name, used here for a dialog's
     * labels.
     */
    private static String text(AppHost h, String id) {
        return ((TextView) h.view(id)).getText().toString();
    }

    /**
     * alert and confirm show their dialog from a thread of their own with its own Looper. Robolectric steps its
     * dismiss animation (which sets window attributes) on the main looper, where it throws; a device steps
     * it on the dialog's thread. The answer is sent before.
     */
    private static void tapPoolDialog(AppHost h, String id) {
        try {
            h.tap(id);
        } catch (ViewRootImpl.CalledFromWrongThreadException e) {
            h.idle(100);
        }
    }

    /** The latest dialog shown, once it is not prev and its window is attached. */
    private static Dialog shown(AppHost h, Dialog prev) {
        assertTrue(h.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The decor view's handler is null until it is attached to a window, so this holds off
            // taps and lookups until the dialog can take them.
            return d != null && d != prev && d.isShowing() && d.getWindow().getDecorView().getHandler() != null;
        }, 3000));
        // The lambda cannot hand its local out, so the latest dialog is read again once the wait
        // succeeds.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void nativeDialogs() {
        AppHost h = AppHost.start(false);
        Call first = h.call("SmartHome", "sweetTip", "[\"Door open\", \"Tip\", \"OK\", \"Cancel\"]");
        Dialog tip = shown(h, null);
        // A second sweetTip while the first is open must reuse the same dialog with the new
        // content rather than stack another.
        Call second = h.call("SmartHome", "sweetTip", "[\"Door closed\", \"Tip\", \"OK\", \"Cancel\"]");
        h.idle(100);
        assertSame(tip, h.dialog());
        assertEquals("Door closed", text(h, "content_text"));
        h.tap("confirm_button");
        assertTrue(second.await(1, 3000));
        // Tapping confirm answers only the second call; the first call, whose content was
        // replaced, gets no result at all.
        assertTrue(first.results.isEmpty());
        assertTrue(h.waitFor(() -> h.dialog() == null, 3000));

        // showWaitting answers OK at once, without waiting for its dialog to close.
        assertEquals(OK, h.call("SmartHome", "showWaitting", "[\"Saving\"]").last().status);
        SweetAlertDialog wait = (SweetAlertDialog) shown(h, null);
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, wait.getAlerType());
        // An error result turns the same progress dialog into an error dialog in place.
        h.call("SmartHome", "closeWaitting", "[\"Failed\", \"error\"]");
        h.idle(100);
        assertEquals(SweetAlertDialog.ERROR_TYPE, wait.getAlerType());
        // close with empty text leaves a dialog that already shows a result open, so the user
        // still has to confirm it.
        h.call("SmartHome", "closeWaitting", "[\"\", \"close\"]");
        h.idle(100);
        assertSame(wait, h.dialog());
        h.tap("confirm_button");
        assertTrue(h.waitFor(() -> h.dialog() == null, 3000));
        h.call("SmartHome", "showWaitting", "[\"Saving\"]");
        shown(h, null);
        // close on a dialog still in progress dismisses it outright.
        h.call("SmartHome", "closeWaitting", "[\"\", \"close\"]");
        assertTrue(h.waitFor(() -> h.dialog() == null, 3000));
        // a result with no waiting dialog, or after the back key closed it, is shown
        h.call("SmartHome", "closeWaitting", "[\"Saved\", \"success\"]");
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, ((SweetAlertDialog) shown(h, wait)).getAlerType());
        assertEquals("Saved", text(h, "content_text"));
        h.tap("confirm_button");
        assertTrue(h.waitFor(() -> h.dialog() == null, 3000));
        h.call("SmartHome", "showWaitting", "[\"Saving\"]");
        Dialog backed = shown(h, null);
        // The back key dismisses the waiting dialog; the later error must then appear in a new
        // dialog, which shown tells apart from the one backed out of.
        h.back();
        assertTrue(h.waitFor(() -> h.dialog() == null, 3000));
        h.call("SmartHome", "closeWaitting", "[\"Failed\", \"error\"]");
        assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) shown(h, backed)).getAlerType());
        h.tap("confirm_button");
        assertTrue(h.waitFor(() -> h.dialog() == null, 3000));

        h.call("SmartHome", "tip", "[\"Hello\"]");
        h.idle(100);
        // tip shows a toast, not a dialog.
        assertEquals("Hello", h.newToast());

        // alert and confirm last: their windows stay open here (see tapPoolDialog)
        h.call("SmartHome", "alert", "[\"Saved\", \"Note\"]");
        Dialog alert = shown(h, null);
        assertEquals("Saved", text(h, "content_text"));
        // the alert's thread ends once its dialog is dismissed
        Thread alertThread = ((android.os.Handler) ReflectionHelpers.getField(alert, "mHandler")).getLooper().getThread();
        alert.dismiss();
        assertTrue(h.waitFor(() -> !alertThread.isAlive(), 3000));
        Call yes = h.call("SmartHome", "confirm", "[\"Delete?\", \"Ask\", \"Yes\", \"No\"]");
        // The alert is passed to shown so it waits for the confirm dialog rather than returning
        // the dismissed alert, which may still be the latest.
        Dialog ask = shown(h, alert);
        tapPoolDialog(h, "confirm_button");
        assertTrue(yes.await(1, 3000));
        // confirm answers OK on the confirm button and ERROR on the cancel button.
        assertEquals(OK, yes.results.get(0).status);
        Call no = h.call("SmartHome", "confirm", "[\"Delete?\", \"Ask\", \"Yes\", \"No\"]");
        shown(h, ask);
        tapPoolDialog(h, "cancel_button");
        assertTrue(no.await(1, 3000));
        assertEquals(ERROR, no.results.get(0).status);
    }

    @Test
    public void callPrompt() {
        AppHost h = AppHost.start(false);
        Call c = h.call("SmartHome", "promptOnCall", "[\"Door\", \"Front door rings\"]");
        Dialog onCall = shown(h, null);
        assertTrue(onCall instanceof OnCallDialog);
        // The countdown starts at ten seconds.
        assertEquals("00:10", text(h, "txt_oncall_timer"));
        // the device's default ringtone rings in a loop until the call is answered
        MediaPlayer ring = ReflectionHelpers.getField(onCall, "mMediaPlayer");
        assertTrue(ring.isPlaying() && ring.isLooping());
        Call other = h.call("SmartHome", "promptOnCall", "[\"Gate\", \"Gate rings\"]");
        // A second prompt while one is open is answered 0 at once.
        assertEquals("0", other.last().message);
        h.tap("btn_oncall_answer");
        // Answering sends 1, closes the prompt and stops the ringtone.
        assertEquals("1", c.last().message);
        assertNull(h.dialog());
        assertFalse(ring.isPlaying());

        c = h.call("SmartHome", "promptOnCall", "[\"Door\", \"Front door rings\"]");
        h.tap("btn_oncall_hangup");
        // Hanging up sends 0.
        assertEquals("0", c.last().message);

        c = h.call("SmartHome", "promptOnCall", "[\"Door\", \"Front door rings\"]");
        // the prompt, made on the bridge thread where the page's call arrives, counts down on that thread's looper
        Looper prompt = h.dialog().getWindow().getDecorView().getHandler().getLooper();
        // After 5.5 s the timer reads 00:05 and nothing is sent yet; after 10.5 s in total the
        // prompt times out, sending 0 and closing.
        shadowOf(prompt).idleFor(Duration.ofMillis(5500));
        assertEquals("00:05", text(h, "txt_oncall_timer"));
        assertTrue(c.results.isEmpty());
        shadowOf(prompt).idleFor(Duration.ofSeconds(5));
        assertEquals("0", c.last().message);
        assertNull(h.dialog());
    }

    @Test
    public void urisThemeAndCharsets() {
        AppHost h = AppHost.start(false);
        // handleUri answers OK and, per the logged events, hands tel: URIs to another app as CALL
        // and http URIs as VIEW.
        assertEquals(OK, h.call("SmartHome", "handleUri", "[\"tel:123\"]").last().status);
        assertTrue(h.events.contains("intent for another app: android.intent.action.CALL tel:123"));
        h.call("SmartHome", "handleUri", "[\"http://127.0.0.1/help\"]");
        assertTrue(h.events.contains("intent for another app: android.intent.action.VIEW http://127.0.0.1/help"));

        SharedPreferences sp = h.app.getSharedPreferences("Theme", 0);
        h.call("SmartHome", "setTheme", "[\"dark\", 255]");
        assertEquals("dark", sp.getString("theme_name", null));
        assertEquals(255, sp.getInt("theme_color", 0));
        // A null name falls back to default with colour 0xff22467c, whatever colour is passed.
        h.call("SmartHome", "setTheme", "[null, 255]");
        assertEquals("default", sp.getString("theme_name", null));
        assertEquals(0xff22467c, sp.getInt("theme_color", 0));

        // é is the two UTF-8 bytes C3 A9, which Base64 writes as w6k=; the null-charset call gives
        // the same, so UTF-8 is the default.
        Call bytes = h.call("SmartHome", "stringToBytes", "[\"\u00e9\", \"UTF-8\"]");
        assertEquals("w6k=", bytes.last().message);
        assertEquals("w6k=", h.call("SmartHome", "stringToBytes", "[\"\u00e9\", null]").last().message);
        assertEquals("\u00e9", h.call("SmartHome", "bytesToString", "[\"w6k=\", \"UTF-8\"]").last().message);
        // An empty Base64 input and an unknown charset both answer ERROR with the message 0.
        Call empty = h.call("SmartHome", "bytesToString", "[\"\", \"UTF-8\"]");
        Call unknown = h.call("SmartHome", "stringToBytes", "[\"x\", \"NO-SUCH-SET\"]");
        assertEquals(ERROR + " 0", empty.last().status + " " + empty.last().message);
        assertEquals(ERROR + " 0", unknown.last().status + " " + unknown.last().message);
    }
}
