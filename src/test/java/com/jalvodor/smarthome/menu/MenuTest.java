/*
 * Checks the MainMenu plug-in, through which the page locks, fills, opens, closes and listens to
 * the slide activity's drawer menu. A start call registers a single kept listener that answers
 * once at once and then gets a JSON event per user action, carrying event, key and, for the
 * switch, data. stop ends that listener with a final non-kept OK. The drawer begins locked closed
 * until enableMenu true, and under MainActivity each action answers ERROR Not Support.
 */
package com.jalvodor.smarthome.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvodor.smarthome.KttApplication;
import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;
import com.jalvodor.yosmart.R;
import com.kyleduo.switchbutton.SwitchButton;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu driven by the page through MainMenu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * Waits for a call's first answer and fails with the action name if none comes within three
     * seconds.
     */
    private static Call.Result answer(AppHost h, String service, String action, String args) {
        Call c = h.call(service, action, args);
        assertTrue(action + " answers", c.await(1, 3000));
        return c.results.get(0);
    }

    /**
     * Event n sits at index n because index 0 is the listener's immediate answer to start; every
     * event must be kept so the listener stays open.
     */
    private static JSONObject event(Call c, int n) throws Exception {
        assertTrue(c.await(n + 1, 3000));
        assertTrue(c.results.get(n).keep);
        return new JSONObject(c.results.get(n).message);
    }

    @Test
    public void menuFromPage() throws Exception {
        AppHost h = AppHost.start(false);
        DrawerLayout dl = h.foreground().findViewById(R.id.drawer_layout);
        assertEquals(OK, answer(h, "MainMenu", "enableMenu", "[true]").status);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, dl.getDrawerLockMode(Gravity.START));
        assertEquals(OK, answer(h, "MainMenu", "setInfo",
                "[{\"username\":\"Ann\",\"email\":\"ann@example.com\",\"mobileNo\":\"555\"}]").status);
        h.idle(100);
        assertEquals("Ann", ((TextView) h.foreground().findViewById(R.id.username)).getText().toString());
        assertEquals("555", ((TextView) h.foreground().findViewById(R.id.mobileNo)).getText().toString());
        // Rows must draw their icons in the app's shared icon font, checked on the first row.
        TextView icon = ((ListView) h.foreground().findViewById(R.id.items)).getChildAt(0).findViewById(R.id.row_icon);
        assertSame(KttApplication.getInstance().getKTTIconFont(), icon.getTypeface());

        Call listen = h.call("MainMenu", "start", "[]");
        assertTrue(listen.last().keep);
        assertEquals(OK, answer(h, "MainMenu", "openMenu", "[]").status);
        assertTrue(h.waitFor(() -> dl.isDrawerOpen(Gravity.START), 3000));
        // Row 4 is the Setting entry: clicking it sends Click with that key and closes the drawer.
        h.tapRow(4);
        JSONObject e = event(listen, 1);
        assertEquals("Click", e.getString("event"));
        assertEquals("Setting", e.getString("key"));
        assertTrue(h.waitFor(() -> !dl.isDrawerOpen(Gravity.START), 3000));
        assertEquals(OK, answer(h, "MainMenu", "toggleMenu", "[]").status);
        assertTrue(h.waitFor(() -> dl.isDrawerOpen(Gravity.START), 3000));
        // The user area sends UserInfo and also closes the drawer.
        h.tap("user_touch_area");
        assertEquals("UserInfo", event(listen, 2).getString("key"));
        assertTrue(h.waitFor(() -> !dl.isDrawerOpen(Gravity.START), 3000));
        assertEquals(OK, answer(h, "MainMenu", "toggleMenu", "[]").status);
        assertTrue(h.waitFor(() -> dl.isDrawerOpen(Gravity.START), 3000));
        assertEquals(OK, answer(h, "MainMenu", "closeMenu", "[]").status);
        assertTrue(h.waitFor(() -> !dl.isDrawerOpen(Gravity.START), 3000));

        // stop answers on the listener's own call, ending it with OK and keep false.
        h.call("MainMenu", "stop", "[]");
        assertEquals(OK, listen.last().status);
        assertFalse(listen.last().keep);
    }

    @Test
    public void fingerprintSwitchReachesThePage() throws Exception {
        // Set before start so the host starts with fingerprint support on and the switch row
        // present.
        AppHost.setFingerprint(true);
        AppHost h = AppHost.start(false);
        Call listen = h.call("MainMenu", "start", "[]");
        // setInfo checks the switch on row 1; a change made by the page must not echo back, so the
        // listener still holds only its start answer.
        answer(h, "MainMenu", "setInfo", "[{\"isCheckTouchId\":true}]");
        h.idle(100);
        SwitchButton sb = ((ListView) h.foreground().findViewById(R.id.items)).getChildAt(1).findViewById(R.id.row_switch);
        assertTrue(sb.isChecked());
        assertEquals(1, listen.results.size());
        answer(h, "MainMenu", "openMenu", "[]");
        // A tap by the user turns it off and sends FingerPrintChange with data.value false.
        h.tap("row_switch");
        JSONObject e = event(listen, 1);
        assertEquals("FingerPrintChange", e.getString("event"));
        assertEquals("FingerPrint", e.getString("key"));
        assertFalse(e.getJSONObject("data").getBoolean("value"));

        // in landscape the list scrolls: the state set while scrolled down shows on the row
        h.rotate(true);
        ListView items = h.foreground().findViewById(R.id.items);
        // Scrolling to row 3 takes row 1 off screen, so setInfo arrives while that row is not
        // shown; scrolling back must show it checked.
        items.setSelection(3);
        h.idle(100);
        answer(h, "MainMenu", "setInfo", "[{\"isCheckTouchId\":true}]");
        items.setSelection(0);
        h.idle(100);
        assertTrue(((SwitchButton) items.getChildAt(1).findViewById(R.id.row_switch)).isChecked());
    }

    @Test
    public void lockedMenuAndOneListener() throws Exception {
        AppHost h = AppHost.start(false);
        DrawerLayout dl = h.foreground().findViewById(R.id.drawer_layout);
        // The drawer starts locked closed, and enableMenu false locks it again after true.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, dl.getDrawerLockMode(Gravity.START));
        answer(h, "MainMenu", "enableMenu", "[true]");
        answer(h, "MainMenu", "enableMenu", "[false]");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, dl.getDrawerLockMode(Gravity.START));

        Call first = h.call("MainMenu", "start", "[]");
        // A second start while a listener is registered answers ERROR, and events keep going to
        // the first listener.
        assertEquals(ERROR, answer(h, "MainMenu", "start", "[]").status);
        answer(h, "MainMenu", "openMenu", "[]");
        assertTrue(h.waitFor(() -> dl.isDrawerOpen(Gravity.START), 3000));
        h.tap("user_touch_area");
        assertEquals("UserInfo", event(first, 1).getString("key"));
    }

    @Test
    public void notSupportedUnderMainActivity() {
        AppHost h = AppHost.start(true);
        // Every listed action answers ERROR Not Support at once under MainActivity; setInfo is
        // checked for the message only.
        for (String action : new String[]{"enableMenu", "openMenu", "closeMenu", "toggleMenu", "start"}) {
            Call.Result r = answer(h, "MainMenu", action, "[true]");
            assertEquals(ERROR, r.status);
            assertEquals("Not Support", r.message);
        }
        assertEquals("Not Support", answer(h, "MainMenu", "setInfo", "[{}]").message);
    }
}
