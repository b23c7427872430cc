/*
 * Starts the app under Robolectric through AppHost and checks several things: the launcher screen,
 * the menu page call, sub view handling, restart, a direct main-activity start, and a few views
 * and camera message encoders. Each test starts its own app. The first test sets the fingerprint
 * setting through the static AppHost.setFingerprint before starting.
 */
package com.jalvodor.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvodor.smarthome.activity.MainActivity;
import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.ipcamera.AVIOCTRLEXTs;
import com.jalvodor.smarthome.run.AppHost;
import com.jalvodor.smarthome.run.Call;
import com.jalvodor.smarthome.view.ProgressView;
import com.jalvodor.smarthome.view.YPercentSupportRLayout;
import com.jalvodor.yosmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A sub view as getOrCreateSubView expects: a Context constructor and setMainActivity. */
    public static class Panel extends FrameLayout {
        /**
         * Set by setMainActivity, so the test can check that getOrCreateSubView passed in the
         * activity.
         */
        MainActivityWithSlide main;

        public Panel(Context c) {
            super(c);
        }

        public void setMainActivity(MainActivityWithSlide a) {
            main = a;
        }
    }

    @Test
    public void launcherShowsLockedMenuHostsSubViewsAndRestartOpensMainActivity() {
        AppHost.setFingerprint(true);
        AppHost h = AppHost.start(false);
        MainActivityWithSlide a = (MainActivityWithSlide) h.foreground();
        String screen = h.screen();
        assertTrue(screen, screen.contains("drawer locked closed, closed"));
        List<String> rows = new ArrayList<>();
        for (String line : screen.split("\n")) {
            // Keeps only the quoted text after row_title on each screen line, giving the menu rows
            // in screen order.
            if (line.contains("row_title")) rows.add(line.replaceAll(".*row_title \"([^\"]*)\".*", "$1"));
        }
        assertEquals(Arrays.asList("Change password", "Fingerprint", "Change family", "Family management",
                "Notifications", "Settings", "Log out"), rows);

        Call open = h.call("MainMenu", "openMenu", "[]");
        // openMenu's result is read without await, so it is already there when call returns. The
        // drawer opens later, so the screen is polled for it.
        assertEquals("OK", open.results.get(0).statusName());
        assertTrue(h.waitFor(() -> h.screen().contains("drawer locked closed, open"), 5000));
        // Back closes the open drawer first, so afterwards the activity is not finishing.
        h.back(); // closes the open drawer first
        assertTrue(h.waitFor(() -> h.screen().contains("drawer locked closed, closed"), 5000));
        assertFalse(a.isFinishing());

        Panel p = a.getOrCreateSubView("cam", Panel.class);
        // The same key returns the same panel, which has been handed the activity and attached to
        // content_frame.
        assertSame(p, a.getOrCreateSubView("cam", Panel.class));
        assertSame(a, p.main);
        assertSame(a.findViewById(R.id.content_frame), p.getParent());
        a.removeSubViews(p);
        assertNull(p.getParent());
        // Once removed, the panel is detached and forgotten, so the same key makes a new one.
        assertNotSame(p, a.getOrCreateSubView("cam", Panel.class));

        KttApplication.getInstance().restartApp();
        h.idle(300);
        // After restart only one screen remains: a MainActivity in front, with the slide activity
        // destroyed.
        assertEquals(1, h.screens().size());
        assertTrue(h.foreground() instanceof MainActivity);
        assertTrue(a.isDestroyed());
    }

    @Test
    public void mainActivityOpensOnItsOwnWithThePage() {
        AppHost h = AppHost.start(true);
        assertTrue(h.activity() instanceof MainActivity);
        // start(true) opens MainActivity directly, and its web view shows the page's index.html.
        assertTrue(h.screen(), h.screen().contains("web https://localhost/index.html"));
    }

    @Test
    public void progressViewPercentLayoutAndPayloads() {
        AppHost h = AppHost.start(false);
        ProgressView v = new ProgressView(h.foreground());
        TextView title = v.findViewById(R.id.progress_view_title);
        TextView size = v.findViewById(R.id.progress_view_size);
        ProgressBar bar = v.findViewById(R.id.progress_view_progress);
        v.progress(2500, 10000, "Uploading");
        assertEquals("Uploading", title.getText().toString());
        // 2500 of 10000 shows as 2/10, so the size text scales both numbers down rather than
        // printing them raw.
        assertEquals("2/10", size.getText().toString());
        assertEquals(2500, bar.getProgress());
        assertEquals(10000, bar.getMax());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Zero totals hide the bar and the size. A null title leaves the previous title in place.
        v.progress(0, 0, null);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, size.getVisibility());
        assertEquals("Uploading", title.getText().toString());

        YPercentSupportRLayout l = new YPercentSupportRLayout(h.foreground());
        l.setFractionY(0.5f);
        // Before layout the height is 0, so the fraction gives y 0. After a 1200-high layout, 0.5
        // gives 600, and -1 gives -1200 with alpha 0.
        assertEquals(0f, l.getY(), 0f);
        l.layout(0, 0, 100, 1200);
        l.setFractionY(0.5f);
        assertEquals(600f, l.getY(), 0f);
        l.setFractionY(-1f);
        assertEquals(-1200f, l.getY(), 0f);
        assertEquals(0f, l.getAlpha(), 0f);

        // The int 0x01020304 is written low byte first, then the byte 7, then three zero bytes,
        // eight bytes in all.
        assertArrayEquals(new byte[]{4, 3, 2, 1, 7, 0, 0, 0},
                AVIOCTRLEXTs.SMsgAVIoctrlSetBrightReq.parseContent(0x01020304, (byte) 7));
        byte[] image = AVIOCTRLEXTs.SMsgAVIoctrlSetImageParamReq.parseContent(1, 2, 3, 4, 5);
        byte[] want = new byte[36];
        // Each of the five ints takes its own four-byte slot at 0, 4, 8, 12 and 16, low byte
        // first. The message is 36 bytes and its other bytes are zero.
        for (int i = 0; i < 5; i++) want[i * 4] = (byte) (i + 1);
        assertArrayEquals(want, image);
    }
}
