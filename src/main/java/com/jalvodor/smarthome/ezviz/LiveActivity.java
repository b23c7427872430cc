/*
 * A full-screen activity that gets a camera, its verify code and an optional title through the
 * Intent extras built by playIntent, which PlayBackListActivity reuses with its own screen class.
 * The player lives from onStart to onStop. Each start creates a fresh player bound to the layout's
 * surface and to a main-looper Handler that calls handleMessage. Each stop releases it, so leaving
 * and returning to the screen restarts the stream. handleMessage writes play success or failure
 * into the status text.
 */
package com.jalvodor.smarthome.ezviz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvodor.yosmart.R;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * Full screen live view of one Ezviz camera, titled with the view name (else the camera's name).
 * Plays while started; back closes it.
 */
public class LiveActivity extends Activity implements Handler.Callback {
    private EZCameraInfo cameraInfo;
    private String verifyCode;
    private SurfaceView surfaceView;
    private TextView statusView;
    private EZPlayer player;

    public static void startPlayActivity(Context context, EZDeviceInfo deviceInfo, EZCameraInfo cameraInfo, String verifyCode, String viewName) {
        context.startActivity(playIntent(context, LiveActivity.class, deviceInfo, cameraInfo, verifyCode, viewName));
    }

    /**
     * The beans are Serializable, so they travel in the Intent.
     */
    public static Intent playIntent(Context context, Class<?> screen, EZDeviceInfo deviceInfo, EZCameraInfo cameraInfo, String verifyCode, String viewName) {
        Intent intent = new Intent(context, screen);
        // These extra keys are read back by onCreate, titleOf and PlayBackListActivity, so a
        // renamed key must change in all of them.
        intent.putExtra("deviceInfo", deviceInfo);
        intent.putExtra("cameraInfo", cameraInfo);
        intent.putExtra("verifyCode", verifyCode);
        intent.putExtra("viewName", viewName);
        return intent;
    }

    /**
     * The title of a play screen: the view name the page gave, else the camera's own name.
     */
    public static String titleOf(Intent intent) {
        String viewName = intent.getStringExtra("viewName");
        // For example, a null or "" view name falls back to the camera's own name, while a view
        // name of "Door" is used as it is.
        if (viewName == null || viewName.isEmpty()) {
            return ((EZCameraInfo) intent.getSerializableExtra("cameraInfo")).getCameraName();
        }
        return viewName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ezviz_live);
        cameraInfo = (EZCameraInfo) getIntent().getSerializableExtra("cameraInfo");
        verifyCode = getIntent().getStringExtra("verifyCode");
        // getTitle on the next line returns the title stored here, so the in-layout title matches
        // the window title.
        setTitle(titleOf(getIntent()));
        ((TextView) findViewById(R.id.ezviz_live_title)).setText(getTitle());
        surfaceView = (SurfaceView) findViewById(R.id.ezviz_live_sv);
        statusView = (TextView) findViewById(R.id.ezviz_live_status);
    }

    @Override
    protected void onStart() {
        super.onStart();
        statusView.setText(R.string.ezviz_loading);
        player = EZOpenSDK.getInstance().createPlayer(cameraInfo.getDeviceSerial(), cameraInfo.getCameraNo());
        // The activity itself is the callback, so handleMessage runs on the UI thread.
        player.setHandler(new Handler(Looper.getMainLooper(), this));
        player.setSurfaceHold(surfaceView.getHolder());
        player.setPlayVerifyCode(verifyCode);
        player.startRealPlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.stopRealPlay();
        // The player is released on every stop, and onStart builds a new one, so none is reused
        // across a stop.
        EZOpenSDK.getInstance().releasePlayer(player);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS) {
            statusView.setText(R.string.ezviz_playing);
        } else if (msg.what == EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL) {
            // msg.arg1 is formatted into the failure text.
            statusView.setText(getString(R.string.ezviz_play_fail, msg.arg1));
        }
        // Returning true marks every message as handled, including ones this screen ignores.
        return true;
    }
}
