// Stand-in for the Ezviz open SDK's EZPlayer: a plain renderer. Playing checks the camera with the stand-in account,
// draws one plain frame (camera name and time) into the SurfaceHolder, and reports success or failure to the Handler.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EZPlayer {
    private final EZOpenSDK sdk;
    private final String serial;
    private final int cameraNo;
    private volatile Handler handler;
    private volatile SurfaceHolder holder;
    private volatile String verifyCode;
    private volatile Thread worker;

    EZPlayer(EZOpenSDK sdk, String serial, int cameraNo) {
        this.sdk = sdk;
        this.serial = serial;
        this.cameraNo = cameraNo;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        this.holder = holder;
    }

    public void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public boolean startRealPlay() {
        return play(null, EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS,
                EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL);
    }

    public boolean stopRealPlay() {
        worker = null;
        return true;
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        return play(file, EZConstants.EZPlaybackConstants.MSG_REMOTEPLAYBACK_PLAY_SUCCESS,
                EZConstants.EZPlaybackConstants.MSG_REMOTEPLAYBACK_PLAY_FAIL);
    }

    public boolean stopPlayback() {
        worker = null;
        return true;
    }

    void release() {
        worker = null;
        handler = null;
        holder = null;
    }

    /** A stopped or restarted play sends nothing: only the latest worker reports. */
    private boolean play(final EZDeviceRecordFile file, final int success, final int failure) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                int what = success, code = 0;
                Object error = null;
                try {
                    sdk.checkPlay(serial, cameraNo, verifyCode);
                    // Draws a single still frame and ends, unlike the SDK's EZPlayer, which keeps
                    // decoding the camera's video into the surface until stopped; here
                    // stopRealPlay and stopPlayback only clear worker, which keeps this run from
                    // sending its result if it has not sent it yet.
                    draw(frame(serial + " #" + cameraNo, file == null ? Calendar.getInstance() : file.getStartTime()));
                } catch (BaseException e) {
                    what = failure;
                    code = e.getErrorCode();
                    error = e;
                }
                Handler h = handler;
                if (h != null && worker == Thread.currentThread()) {
                    h.obtainMessage(what, code, 0, error).sendToTarget();
                }
            }
        }, "ezviz-player-" + serial);
        worker.start();
        EZOpenSDK.log("play " + serial + " #" + cameraNo + (file == null ? " live" : " record"));
        return true;
    }

    private void draw(Bitmap frame) {
        SurfaceHolder h = holder;
        Canvas canvas = h == null ? null : h.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            h.unlockCanvasAndPost(canvas);
        }
    }

    /** The plain frame: a dark picture with the camera's name and the time shown. */
    static Bitmap frame(String name, Calendar time) {
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(32, 48, 64));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(18);
        canvas.drawText(name, 12, 30, paint);
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time.getTime()), 12, 60, paint);
        return bitmap;
    }
}
