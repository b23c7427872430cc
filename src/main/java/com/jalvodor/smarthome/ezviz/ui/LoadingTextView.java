package com.jalvodor.smarthome.ezviz.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The loading text of a camera panel: CameraFragmentPanel writes the loading progress into it.
 */
public class LoadingTextView extends TextView {

    public LoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
