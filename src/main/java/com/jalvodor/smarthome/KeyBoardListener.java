package com.jalvodor.smarthome;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Moves the host's translation view up by the height the soft keyboard covers of its touch area,
 * and back to 0 when the keyboard hides. One listener per host.
 */
public class KeyBoardListener {

    private static Map<KeyBoardInterface, KeyBoardListener> instances = new HashMap<KeyBoardInterface, KeyBoardListener>();

    private KeyBoardInterface host;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private KeyBoardListener(KeyBoardInterface host) {
        this.host = host;
    }

    public static synchronized KeyBoardListener getInstance(KeyBoardInterface host) {
        KeyBoardListener listener = instances.get(host);
        if (listener == null) {
            listener = new KeyBoardListener(host);
            instances.put(host, listener);
        }
        return listener;
    }

    /**
     * Adds the layout listener once; later calls do nothing.
     */
    public void init() {
        if (layoutListener != null) {
            return;
        }
        final View area = host.getKBLTouchArea();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                area.getWindowVisibleDisplayFrame(r);
                int[] location = new int[2];
                area.getLocationOnScreen(location);
                // The area's bottom as laid out: the translation already applied is taken off.
                View moved = host.getTranslationView();
                int covered = location[1] - (int) moved.getTranslationY() + area.getHeight() - r.bottom;
                moved.setTranslationY(covered > 0 ? -covered : 0);
            }
        };
        area.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
}
