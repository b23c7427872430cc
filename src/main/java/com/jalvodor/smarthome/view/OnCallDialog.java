/*
 * A full-screen incoming-call dialog plays the default ringtone, vibrates and counts down ten
 * seconds, then reports through a Callback whether the user answered. The static prompt method
 * allows only one dialog at a time, and over clears that slot. onCreate shows the caller text,
 * starts the once-a-second countdown runnable and the alerts. over is the single exit path: it
 * cancels the countdown, dismisses the dialog and delivers the result. onStop stops the sound and
 * vibration whenever the dialog goes off screen.
 */
package com.jalvodor.smarthome.view;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvodor.yosmart.R;

import java.text.DecimalFormat;

public class OnCallDialog extends Dialog implements View.OnClickListener {
    public interface Callback{
        void onResult(boolean dialed);
    }

    private TextView timerView;
    private TextView titleView;
    private TextView subTitleView;
    private String title,subTitle;
    private Callback callback;
    Vibrator vibrator;
    private MediaPlayer mMediaPlayer;

    /**
     * Holds the dialog currently showing. It is set in prompt and cleared in over, which marks the
     * slot free.
     */
    private static OnCallDialog _instance;

    private Handler mHandler = new Handler();

    /**
     * Seconds shown on the timer. The first run shows 10 and the dialog times out when the display
     * reaches 0.
     */
    private int leftTimes = 10;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Renders before the check, so the sequence on screen is 00:10, 00:09 … 00:00. At
            // 00:00, over(false) fires about ten seconds after the first run.
            rerenderTimer();
            if (leftTimes > 0) {
                mHandler.postDelayed(this, 1000);
            } else {
                over(false);
            }
            // The decrement comes after the check, so the value shown and the value tested are the
            // same second. After the timeout it ends at -1, and nothing reposts the runnable.
            leftTimes--;
        }
    };

    public OnCallDialog(@NonNull Context context, String title, String subTitle) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.title = title;
        this.subTitle = subTitle;
    }

    public static void prompt(Context context, Callback callback, String title, String subTitle){
        // While a dialog is already showing, the new caller gets false right away and the showing
        // dialog is left as it is.
        if (_instance != null){
            callback.onResult(false);
        }else{
            _instance = new OnCallDialog(context, title, subTitle);
            _instance.callback = callback;
            _instance.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_oncall);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Without cancel, the back key cannot close the dialog, so it ends only through the
        // buttons or the timeout, and each of these reaches over.
        setCancelable(false);

        getWindow().setWindowAnimations(R.style.dialogWindowAnim);

        timerView = (TextView) findViewById(R.id.txt_oncall_timer);
        titleView = (TextView) findViewById(R.id.txt_oncall_title);
        subTitleView = (TextView) findViewById(R.id.txt_oncall_subTitle);

        titleView.setText(title);
        subTitleView.setText(subTitle);

        findViewById(R.id.btn_oncall_answer).setOnClickListener(this);
        findViewById(R.id.btn_oncall_hangup).setOnClickListener(this);

        // The first tick runs as soon as the handler processes it, so the timer shows its start
        // value without waiting a second.
        mHandler.post(runnable);

        playSoundAndVibrator();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stopping here ties the alerts to the dialog's visibility, however it was dismissed.
        stopPlaySoundAndVibrator();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_oncall_answer:
                // Reports true, meaning the user answered. Hang-up and timeout both report false.
                over(true);
                dismiss();
                break;
            case R.id.btn_oncall_hangup:
                over(false);
                break;
            default:
                break;
        }
    }

    private void rerenderTimer() {
        // Pads to two digits, so leftTimes 7 displays as "00:07".
        timerView.setText("00:" + new DecimalFormat("00").format(leftTimes));
    }

    private void playSoundAndVibrator() {
        try {
            // mediaplayer
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(getContext(), ringtoneUri);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // The ringtone loops until stopPlaySoundAndVibrator stops and releases the player.
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // vibrator
            vibrator = (Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE);
            long[] pattern = {800, 150, 400, 130};
            // Following the Android vibrate pattern: wait 800 ms, buzz 150 ms, pause 400 ms, buzz
            // 130 ms. Repeat index 2 then loops the last pause-and-buzz pair until cancel.
            vibrator.vibrate(pattern, 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopPlaySoundAndVibrator() {
        try {
            // Each alert has its own try block, so a failure stopping the player still lets the
            // vibrator be cancelled.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void over(boolean dialed) {
        // stop the countdown so the result is reported only once
        mHandler.removeCallbacks(runnable);
        this.dismiss();
        this.callback.onResult(dialed);
        // Clearing the slot after the callback means prompt rejects any new dialog until this
        // result has been delivered.
        _instance = null;
    }
}
