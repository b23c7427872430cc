/*
 * An activity that lists one camera's recordings from the last seven days and plays the tapped
 * one. onCreate reads the extras that LiveActivity.playIntent wrote and creates a single player
 * bound to the surface and to a main-looper Handler. It then searches for records on a worker
 * thread. The result replaces records and the list adapter on the UI thread, so list positions
 * index into records. A tap stops any playback and starts the chosen file, and onDestroy stops and
 * releases the player.
 */
package com.jalvodor.smarthome.ezviz.records;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvodor.smarthome.ezviz.LiveActivity;
import com.jalvodor.yosmart.R;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The recordings of one Ezviz camera over the last seven days; a tapped row plays above the list.
 */
public class PlayBackListActivity extends Activity implements Handler.Callback, AdapterView.OnItemClickListener {
    private EZCameraInfo cameraInfo;
    private TextView statusView;
    private ListView listView;
    private EZPlayer player;
    /**
     * Starts empty and is replaced whole by showRecords, so a row position is always an index into
     * this list.
     */
    private List<EZDeviceRecordFile> records = new ArrayList<>();
    /**
     * The record last tapped; its label names the record in the success message.
     */
    private EZDeviceRecordFile playing;

    public static void startPlayActivity(Context context, EZDeviceInfo deviceInfo, EZCameraInfo cameraInfo, String verifyCode, String viewName) {
        context.startActivity(LiveActivity.playIntent(context, PlayBackListActivity.class, deviceInfo, cameraInfo, verifyCode, viewName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezviz_playback_list);
        cameraInfo = (EZCameraInfo) getIntent().getSerializableExtra("cameraInfo");
        setTitle(LiveActivity.titleOf(getIntent()));
        ((TextView) findViewById(R.id.ezviz_playback_title)).setText(getTitle());
        statusView = (TextView) findViewById(R.id.ezviz_playback_status);
        listView = (ListView) findViewById(R.id.ezviz_playback_list);
        listView.setOnItemClickListener(this);

        // One player serves the whole screen: every tapped record reuses it, and only onDestroy
        // releases it.
        player = EZOpenSDK.getInstance().createPlayer(cameraInfo.getDeviceSerial(), cameraInfo.getCameraNo());
        player.setHandler(new Handler(Looper.getMainLooper(), this));
        player.setSurfaceHold(((SurfaceView) findViewById(R.id.ezviz_playback_sv)).getHolder());
        player.setPlayVerifyCode(getIntent().getStringExtra("verifyCode"));

        statusView.setText(R.string.ezviz_records_searching);
        searchRecords();
    }

    /**
     * The device is asked off the UI thread, as the real SDK needs.
     */
    private void searchRecords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar end = Calendar.getInstance();
                Calendar start = Calendar.getInstance();
                // For example, a search run at 10:00 on the 15th covers 10:00 on the 8th up to
                // now, and Calendar rolls back across month ends.
                start.add(Calendar.DAY_OF_MONTH, -7);
                try {
                    final List<EZDeviceRecordFile> found = EZOpenSDK.getInstance().searchRecordFileFromDevice(
                            cameraInfo.getDeviceSerial(), cameraInfo.getCameraNo(), start, end);
                    // showRecords touches views, so the result is handed to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRecords(found);
                        }
                    });
                } catch (final BaseException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The SDK's error code is formatted into the failure text.
                            statusView.setText(getString(R.string.ezviz_records_fail, e.getErrorCode()));
                        }
                    });
                }
            }
        }).start();
    }

    private void showRecords(List<EZDeviceRecordFile> found) {
        // Stored before the adapter is set, so onItemClick looks up the same list the rows were
        // built from.
        records = found;
        List<String> rows = new ArrayList<>();
        for (EZDeviceRecordFile record : found) {
            rows.add(label(record));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        statusView.setText(getString(R.string.ezviz_records_found, found.size()));
    }

    private String label(EZDeviceRecordFile record) {
        // Locale.US keeps the digits ASCII whatever the device locale. The label is the start date
        // and time, a dash, the stop time alone, then the type text: type 2 gets the alarm text
        // and any other value the timed text.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        return day.format(record.getStartTime().getTime()) + " - " + time.format(record.getStopTime().getTime()) + " "
                + getString(record.getType() == 2 ? R.string.ezviz_record_alarm : R.string.ezviz_record_timed);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        playing = records.get(position);
        statusView.setText(R.string.ezviz_loading);
        // Stopping first ends a record that is already playing before the new one starts.
        player.stopPlayback();
        player.startPlayback(playing);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == EZConstants.EZPlaybackConstants.MSG_REMOTEPLAYBACK_PLAY_SUCCESS) {
            // playing was set before startPlayback, so the label names the tapped record.
            statusView.setText(getString(R.string.ezviz_playing_record, label(playing)));
        } else if (msg.what == EZConstants.EZPlaybackConstants.MSG_REMOTEPLAYBACK_PLAY_FAIL) {
            statusView.setText(getString(R.string.ezviz_play_fail, msg.arg1));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped before the single player from onCreate is released.
        player.stopPlayback();
        EZOpenSDK.getInstance().releasePlayer(player);
    }
}
