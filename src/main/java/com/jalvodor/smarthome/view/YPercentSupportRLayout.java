/*
 * A RelativeLayout can be positioned vertically as a fraction of its own height, so a caller moves
 * it by setting a value such as 0.5 instead of pixels. onSizeChanged records the height that
 * setFractionY multiplies, and each change is passed to an optional listener. At a fraction of
 * exactly 1 or -1, which is one full height away, the layout is made transparent.
 */
package com.jalvodor.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class YPercentSupportRLayout extends RelativeLayout {

    public YPercentSupportRLayout(Context context) {
        super(context);
    }

    public YPercentSupportRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YPercentSupportRLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stays 0 until the first size change, and until then setFractionY places the view at y = 0.
     */
    private int viewHeight;
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private float fractionY;

    public float getFractionY() {
        return fractionY;
    }

    public void setFractionY(float fractionY) {
        this.fractionY = fractionY;
        // The Y position is the fraction of the height. With a height of 800, a fraction of 0.5
        // gives y = 400 and -1 gives y = -800.
        setY(viewHeight > 0 ? viewHeight * fractionY : 0);
        // Only the exact values ±1 hide the view. Any other value restores alpha to 1 if it has
        // changed.
        if (fractionY == 1f || fractionY == -1f) {
            setAlpha(0f);
        } else if ((fractionY < 1f || fractionY > -1f) && getAlpha() != 1f) {
            setAlpha(1f);
        }

        // The listener gets the fraction, not the pixel Y, on every set, including when the height
        // is still 0.
        if (onLayoutTranslateListener != null) {
            onLayoutTranslateListener.onLayoutTranslate(this, fractionY);
        }
    }

    private OnLayoutTranslateListener onLayoutTranslateListener;

    public void setOnLayoutTranslateListener(OnLayoutTranslateListener onLayoutTranslateListener) {
        this.onLayoutTranslateListener = onLayoutTranslateListener;
    }

    public interface OnLayoutTranslateListener {
        void onLayoutTranslate(YPercentSupportRLayout layout, float y);
    }
}
