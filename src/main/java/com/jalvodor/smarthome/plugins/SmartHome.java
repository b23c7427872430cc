/*
 * Exposes native dialogs, toasts, a notification sound, URI launching, theme storage and charset
 * conversion to JavaScript, choosing the action by name in execute. alert and confirm block on
 * fresh threads that each run their own Looper until the dialog closes. The loading dialog and the
 * tip dialog live in static fields that are set inside UI-thread runnables, so showLoading and
 * closeWaitting share one dialog across calls, and sweetTips reuses a tip that is still showing.
 * New tips and toasts play a notification sound at most once every three seconds. Unknown actions
 * return false.
 */
package com.jalvodor.smarthome.plugins;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.jalvodor.smarthome.CrachTracter.ErrorReport;
import com.jalvodor.smarthome.KeyBoardListener;
import com.jalvodor.smarthome.activity.MainActivityWithSlide;
import com.jalvodor.smarthome.utils.DataUtil;
import com.jalvodor.smarthome.view.OnCallDialog;
import com.jalvodor.yosmart.R;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class SmartHome extends CordovaPlugin {

    /**
     * Epoch milliseconds of the last notification sound; starting at 0 lets the first startAlarm
     * call play.
     */
    private long lastAlarmTime = 0;

    /**
     * Loading or result dialog shared by showLoading and closeWaitting. It is static, so it
     * outlives a single plugin instance, and it is null when no dialog is held.
     */
    private static SweetAlertDialog waittingIns = null;
    /**
     * Tip dialog that sweetTips reuses while it is still showing.
     */
    private static SweetAlertDialog tipsIns = null;


    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        boolean ret = false;

        if ("alert".equals(action)) {
            // alert and confirm run on a new thread of their own because they prepare their own
            // Looper, which ends with their dialog. Looper.prepare throws on a thread that already
            // has one, such as the UI thread or a pool thread that ran an earlier dialog.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Argument 0 is the message and argument 1 the title, the reverse of alert's
                    // parameter order.
                    String msg = DataUtil.getString(args, 0);
                    String title = DataUtil.getString(args, 1);
                    alert(title, msg);
                }
            }).start();
            // alert answers nothing on the callback; the action only reports that it was handled.
            ret = true;
        } else if (action.equals("confirm")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String msg = DataUtil.getString(args, 0);
                    String title = DataUtil.getString(args, 1);
                    String okText = DataUtil.getString(args, 2);
                    String cancelText = DataUtil.getString(args, 3);
                    confirm(title, msg, callbackContext, okText, cancelText);
                }
            }).start();
            ret = true;
        } else if (action.equals("sweetTip")) {
            // sweetTips reads and writes the static tip dialog, so it runs on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = DataUtil.getString(args, 0);
                    String title = DataUtil.getString(args, 1);
                    String okText = DataUtil.getString(args, 2);
                    String cancelText = DataUtil.getString(args, 3);
                    sweetTips(title, msg, callbackContext, okText, cancelText);
                }
            });
            ret = true;
        } else if (action.equals("showWaitting")) {
            String msg = DataUtil.getString(args, 0);
            showLoading(msg);
            // Success is sent at once, and the dialog appears later, when the posted runnable
            // runs.
            callbackContext.success();
            ret = true;
        } else if (action.equals("closeWaitting")) {
            String message = DataUtil.getString(args, 0);
            String type = DataUtil.getString(args, 1);
            // No result is sent on the callback for closeWaitting, tip or setTheme.
            closeWaitting(message, type);
            ret = true;
        } else if (action.equals("tip")) {
            String msg = args.getString(0);
            tip(msg);
            ret = true;
        } else if (action.equals("handleUri")) {
            String data = DataUtil.getString(args, 0);
            handleUri(data);
            callbackContext.success();
            ret = true;
        } else if (action.equals("setTheme")) {
            // Argument 1 is read with getInt, which throws JSONException when it is missing or not
            // a number, failing the whole call.
            setTheme(DataUtil.getString(args, 0), args.getInt(1));
            ret = true;
        } else if (action.equals("clientReady")) {
            // The cast requires the host activity to be a MainActivityWithSlide; any other
            // activity throws ClassCastException here.
            KeyBoardListener.getInstance((MainActivityWithSlide) cordova.getActivity()).init();
            clientReady();
            callbackContext.success();
            ret = true;
        } else if (action.equals("stringToBytes")) {
            String string = args.getString(0);
            String charSet = DataUtil.getString(args, 1);
            // A missing charset argument falls back to UTF-8; for example, "abc" then encodes to
            // the three bytes 0x61 0x62 0x63.
            if(charSet == null){
                charSet = "UTF-8";
            }
            stringToBytes(string, charSet, callbackContext);
            ret = true;
        } else if (action.equals("bytesToString")) {
            byte[] bytes = DataUtil.getStrBytes(args, 0);
            String charSet = DataUtil.getString(args, 1);
            if(charSet == null){
                charSet = "UTF-8";
            }
            bytesToString(bytes, charSet, callbackContext);
            ret = true;
        } else if (action.equals("promptOnCall")) {
            OnCallDialog.prompt(cordova.getActivity(), new OnCallDialog.Callback() {
                @Override
                public void onResult(boolean accept) {
                    // JavaScript receives 1 when accept is true and 0 otherwise.
                    callbackContext.success(accept? 1 : 0);
                }
            }, args.getString(0), args.getString(1));
            ret = true;
        }
        return ret;
    }


    /**
     * Call only from a thread without a Looper. prepare throws if one exists, and loop() then
     * blocks this thread to process the dialog's messages until the dialog is dismissed.
     */
    public void alert(String title,String message) {
        Looper.prepare();
        SweetAlertDialog dialog = new SweetAlertDialog(cordova.getActivity())
                .setContentText(message)
                .setTitleText(title);
        // Set before show, so the listener is in place by the time the dialog can first be
        // dismissed.
        quitLooperOnDismiss(dialog);
        dialog.show();
        Looper.loop();
    }

    /** Ends the calling thread's Looper once the dialog is dismissed, so loop() returns. */
    private static void quitLooperOnDismiss(SweetAlertDialog dialog) {
        // Looper.myLooper must run on the thread that called prepare. Capturing it here lets the
        // dismiss callback, which runs on the UI thread, stop this other thread's loop.
        final Looper looper = Looper.myLooper();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // quitSafely handles the messages already due and then stops, so loop() returns
                // and the dialog thread ends.
                looper.quitSafely();
            }
        });
    }

    public void confirm(String title, String message, final CallbackContext callbackContext, String yesText, String noText) {
        Looper.prepare();
        SweetAlertDialog dialog = new SweetAlertDialog(cordova.getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .setCancelText(noText)
                .setConfirmText(yesText)
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Cancel rejects and confirm resolves with the same string, so JavaScript
                        // tells them apart only by which callback fires. Dismissing then ends this
                        // thread's Looper through quitLooperOnDismiss.
                        callbackContext.error("{index:0,message:0}");
                        sDialog.dismissWithAnimation();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        callbackContext.success("{index:0,message:0}");
                        sDialog.dismissWithAnimation();
                    }
                });
        quitLooperOnDismiss(dialog);
        dialog.show();
        Looper.loop();
    }

    public void sweetTips(String title, String message, final CallbackContext callbackContext, String yesText, String noText) {

        // A tip still on screen is updated in place: new text and listeners replace the old ones,
        // no sound plays, and the new callbackContext receives the button result.
        if (tipsIns != null && tipsIns.isShowing()) {
            tipsIns.setContentText(message)
                    .setTitleText(title)
                    .setCancelText(noText)
                    .setConfirmText(yesText)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            callbackContext.error("{index:0,message:0}");
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            callbackContext.success("{index:0,message:0}");
                            sDialog.dismissWithAnimation();
                        }
                    });
        } else {
            // A held dialog that is no longer showing is discarded before a fresh one is built.
            if (tipsIns != null) {
                tipsIns.dismiss();
                tipsIns = null;
            }

            tipsIns = new SweetAlertDialog(cordova.getActivity(), SweetAlertDialog.NORMAL_TYPE);
            tipsIns.setContentText(message)
                    .setTitleText(title)
                    .showCancelButton(true)
                    .setCancelText(noText)
                    .setConfirmText(yesText)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            callbackContext.error("{index:0,message:0}");
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            callbackContext.success("{index:0,message:0}");
                            sDialog.dismissWithAnimation();
                        }
                    }).show();
            // Only a newly shown tip plays the sound, and startAlarm still skips it within three
            // seconds of the last sound.
            startAlarm();
        }
    }

    /**
     * 类型：加载
     */
    public void showLoading(final String msg) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A held dialog that was closed, for example by the back key since it is
                // cancelable, is replaced. One still showing is reused and switched back to the
                // progress type.
                if (waittingIns != null && !waittingIns.isShowing()) {
                    waittingIns.dismiss();
                    waittingIns = null;
                }
                if (waittingIns == null) {
                    waittingIns = new SweetAlertDialog(cordova.getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                } else {
                    waittingIns.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                }
                waittingIns.setContentText(msg).setCancelable(true);
                waittingIns.getProgressHelper().setBarColor(cordova.getActivity().getResources().getColor(R.color.blue_btn_bg_color));
                waittingIns.show();
            }
        });
    }

    /**
     * 类型：提示
     */
    public void tip(final String msg) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startAlarm();
                final Toast toast = Toast.makeText(cordova.getActivity(), msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * 描述：播放响铃
     */
    private void startAlarm() {
        Date date = new Date();
        long time = date.getTime();
        // Throttles the sound to once per 3000 ms. A sound at 10000 sets lastAlarmTime to 10000; a
        // call at 12000 is skipped because 12000 < 13000, and a call at 13000 plays.
        if (time >= lastAlarmTime + 3000) {
            lastAlarmTime = time;
            // Either lookup can yield null, and then nothing plays.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification != null) {
                Ringtone r = RingtoneManager.getRingtone(cordova.getActivity(), notification);
                if (r != null) {
                    r.play();
                }
            }
        }
    }

    /**
     * 类型：处理系统事件
     */
    public void handleUri(String intended_uri) {

        if (intended_uri != null) {
            if (intended_uri.startsWith("tel:")) {
                Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(intended_uri));
                cordova.getActivity().startActivity(dialIntent);
            } else if (intended_uri.startsWith("http://")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(intended_uri);
                intent.setData(content_url);
                cordova.getActivity().startActivity(intent);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void setTheme(String themeName, int color) {
        // A null theme name resets both values to the default name and a fixed color, whatever
        // color was passed in.
        if (null == themeName) {
            themeName = "default";
            color = 0xff22467c;
        }
        SharedPreferences sp = cordova.getActivity().getSharedPreferences("Theme", Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("theme_name", themeName);
            editor.putInt("theme_color", color);
            editor.commit();
            editor.apply();
        }
    }

    public void clientReady() {
        // The report lookup runs on Cordova's thread pool, off the calling thread. Any exception
        // is logged rather than thrown, so a failed report never reaches the caller.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ErrorReport errorReport = ErrorReport.findNextReport(cordova.getActivity());
                    if (errorReport != null) {
                        errorReport.report();
                    }
                } catch (Exception e) {
                    Log.e("ErrorReport", "Report error while first start", e);
                }
            }
        });
    }

    /**
     * 类型：关闭等待动画
     */
    public void closeWaitting(final String message, final String type) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-empty message turns the dialog into a result with an OK button; an empty
                // or null message only closes it.
                if (message != null && !message.equals("")) {
                    // A dialog the back key closed is hidden; like showLoading, a new one replaces it.
                    if (waittingIns == null || !waittingIns.isShowing()) {
                        waittingIns = new SweetAlertDialog(cordova.getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                    }
                    waittingIns.setContentText(message).setConfirmText("OK").setTitleText(null).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // Clearing the shared field makes the next showLoading build a new
                            // dialog.
                            waittingIns = null;
                        }
                    });
                    // Type "error" shows the error style, and any other type, null included, shows
                    // success. changeAlertType is skipped when the dialog already has that type.
                    if ("error".equals(type)) {
                        if (waittingIns.getAlerType() != SweetAlertDialog.ERROR_TYPE) {
                            waittingIns.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        }
                    } else {
                        if (waittingIns.getAlerType() != SweetAlertDialog.SUCCESS_TYPE) {
                            waittingIns.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        }
                    }
                    if (!waittingIns.isShowing()) {
                        waittingIns.show();
                    }
                } else {
                    // "close" dismisses only a dialog still in the progress type, leaving a shown
                    // result in place; any other type dismisses whatever dialog is held.
                    if ("close".equals(type)) {
                        if (waittingIns != null && waittingIns.getAlerType() == SweetAlertDialog.PROGRESS_TYPE) {
                            waittingIns.dismissWithAnimation();
                            waittingIns = null;
                        }
                    } else {
                        if (waittingIns != null) {
                            waittingIns.dismissWithAnimation();
                            waittingIns = null;
                        }
                    }
                }
            }
        });
    }

    public void stringToBytes(String string, String charSet, CallbackContext cb){
        try {
            if (string == null) {
                // A null string fails with error code 0, and so does an unsupported charset name.
                cb.error(0);
            } else {
                byte[] bytes = string.getBytes(charSet);
                // Cordova sends a byte array to JavaScript as binary data, an ArrayBuffer.
                cb.success(bytes);
            }
        }catch (UnsupportedEncodingException e){
            cb.error(0);
            e.printStackTrace();
        }
    }


    public void bytesToString(byte[] data, String charSet, CallbackContext cb){
        try {
            // An empty array also fails with 0, so this never yields an empty string. Otherwise
            // the bytes decode with the given charset; for example, 0x68 0x69 in UTF-8 gives "hi".
            if (data == null || data.length == 0) {
                cb.error(0);
            } else {
                String result = new String(data, charSet);
                cb.success(result);
            }
        }catch (UnsupportedEncodingException e){
            cb.error(0);
            e.printStackTrace();
        }
    }
}
