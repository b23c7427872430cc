/*
 * An abstract Fragment base ties camera playback to the fragment lifecycle and drives a shared
 * loading overlay that subclasses show over their video. Subclasses supply the play and stop calls
 * and the Handler, and must call initLoadingUI with their root layout before any overlay method
 * runs, since those methods use the looked-up views without null checks. The overlay methods
 * switch visibility among a loading percentage, a play icon, an error tip and a privacy layout to
 * show the starting, stopped, failed and playing states. updateLoadingProgress posts delayed work
 * on the subclass Handler, so that Handler must still be running while loading is shown.
 */
package com.jalvodor.smarthome.view;

import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.ezviz.ui.LoadingTextView;
import com.jalvodor.yosmart.R;

import java.util.Random;

/**
 * Base for camera panels. Subclasses supply the handler and the play calls. Playback starts in
 * onResume and stops in onPause.
 */
public abstract class CameraFragmentPanel extends Fragment {

    /**
     * Supplies the Handler that updateLoadingProgress posts its delayed text update on.
     */
    abstract public Handler getHandler();

    abstract public boolean isThisDevice(String SN);

    private RelativeLayout mRealPlayLoadingRl;
    private TextView mRealPlayTipTv;
    private ImageView mRealPlayPlayIv;
    private LoadingTextView mRealPlayPlayLoading;
    private LinearLayout mRealPlayPlayPrivacyLy;
    private ImageView mPageAnimIv = null;
    /**
     * Stays null unless something assigns it, and hidePageAnim skips its stop branch while it is
     * null.
     */
    private AnimationDrawable mPageAnimDrawable = null;

    public abstract void startRealPlay();

    public abstract void stopRealPlay();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRealPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRealPlay();
    }

    /**
     * The host activity must be a MainActivityWithSlide or the cast throws. While the fragment is
     * detached, getActivity() is null and nothing happens.
     */
    public void closeThis() {
        if (getActivity() != null) {
            ((MainActivityWithSlide) getActivity()).closeCurrentCameraFragment();
        }
    }

    /**
     * UI相关
     */
    public void initLoadingUI(RelativeLayout rootView) {
        // Every later overlay method reads these fields directly, so calling one before this
        // method throws a NullPointerException.
        mRealPlayLoadingRl = (RelativeLayout) rootView.findViewById(R.id.realplay_loading_rl);
        mRealPlayTipTv = (TextView) rootView.findViewById(R.id.realplay_tip_tv);
        mRealPlayPlayIv = (ImageView) rootView.findViewById(R.id.realplay_play_iv);
        mRealPlayPlayLoading = (LoadingTextView) rootView.findViewById(R.id.realplay_loading);
        mRealPlayPlayPrivacyLy = (LinearLayout) rootView.findViewById(R.id.realplay_privacy_ly);
        mPageAnimIv = (ImageView) rootView.findViewById(R.id.realplay_page_anim_iv);
    }

    /**
     * Shows the overlay with only the percentage text visible, and hides the play icon, tip and
     * privacy layout.
     */
    public void setStartloading() {
        mRealPlayLoadingRl.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayLoading.setVisibility(View.VISIBLE);
        mRealPlayPlayIv.setVisibility(View.GONE);
        mRealPlayPlayPrivacyLy.setVisibility(View.GONE);
    }

    /**
     * Same overlay, but with the play icon in place of the percentage text, which marks playback
     * as stopped.
     */
    public void setStopLoading() {
        mRealPlayLoadingRl.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayLoading.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.VISIBLE);
        mRealPlayPlayPrivacyLy.setVisibility(View.GONE);
    }

    public void updateLoadingProgress(final int progress) {
        // The tag records the latest progress value so the delayed task below can tell whether a
        // newer call has replaced it.
        mRealPlayPlayLoading.setTag(progress);
        mRealPlayPlayLoading.setText(progress + "%");

        // 本地地使用handler进行一个模拟渲染的操作
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRealPlayPlayLoading != null) {
                    Integer t = (Integer) mRealPlayPlayLoading.getTag();
                    // The fake advance runs only if no later update changed the tag within the 500
                    // ms. The Integer is unboxed for the comparison.
                    if (t != null && t == progress) {
                        Random r = new Random();
                        // Adds a random 0–19 so the text appears to move between real updates. For
                        // example, progress 40 left unchanged shows between 40% and 59% half a
                        // second later.
                        mRealPlayPlayLoading.setText((progress + r.nextInt(20)) + "%");
                    }
                }
            }
        }, 500);
    }

    /**
     * Failure shows the tip text carrying errorStr and hides both the spinner text and the play
     * icon.
     */
    public void setLoadingFail(String errorStr) {
        mRealPlayLoadingRl.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setText(errorStr);
        mRealPlayPlayLoading.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.GONE);
        mRealPlayPlayPrivacyLy.setVisibility(View.GONE);
    }

    public void setLoadingSuccess() {
        // INVISIBLE hides the overlay but keeps its layout space. The privacy layout is not
        // touched here and keeps whatever visibility it had.
        mRealPlayLoadingRl.setVisibility(View.INVISIBLE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayLoading.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.GONE);
    }

    /**
     * Stops the animation if it is running, drops the drawable, then clears and hides the image
     * view. The image view is hidden even when no drawable was set.
     */
    public void hidePageAnim() {
        if (mPageAnimDrawable != null) {
            if (mPageAnimDrawable.isRunning()) {
                mPageAnimDrawable.stop();
            }
            mPageAnimDrawable = null;
            mPageAnimIv.setBackgroundDrawable(null);
            mPageAnimIv.setVisibility(View.GONE);
        }
        if (mPageAnimIv != null) {
            mPageAnimIv.setBackgroundDrawable(null);
            mPageAnimIv.setVisibility(View.GONE);
        }

    }
}
