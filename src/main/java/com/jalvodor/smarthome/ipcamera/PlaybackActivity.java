package com.jalvodor.smarthome.ipcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvodor.yosmart.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plays one recorded event of a camera's SD card. The starting intent carries "uid", "event_type",
 * "eventTypeStr" and "event_time2" (the event's STimeDay bytes), as IPCam.playRecord puts them.
 */
public class PlaybackActivity extends Activity implements IRegisterIOTCListener {
	private MyCamera mCamera;
	private IMonitor mMonitor;
	private byte[] mEventTime;
	private int mPlayChannel = -1;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = (byte[]) msg.obj;
			// The answer to the play request holds the command, then the channel the record plays on
			// (negative when the camera has no record at that time).
			if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP && !isDestroyed()
					&& Packet.byteArrayToInt_Little(data, 0) == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START) {
				int channel = Packet.byteArrayToInt_Little(data, 4);
				if (channel >= 0) {
					mPlayChannel = channel;
					mCamera.start(channel);
					mCamera.startShow(channel, true, true, false);
					mMonitor.attachCamera(mCamera, channel);
				} else {
					Toast.makeText(PlaybackActivity.this, "没有录像", Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_activity);
		mEventTime = getIntent().getByteArrayExtra("event_time2");
		IPCamHandle.CameraHandle cameraHandle = IPCamHandle.getInstance().getCamera(getIntent().getStringExtra("uid"));
		// IPCam.playRecord starts this screen even when the page left out the camera or the time.
		if (cameraHandle == null || mEventTime == null) {
			Toast.makeText(this, "没有录像", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Bundle extras = getIntent().getExtras();
		String type = extras.getString("eventTypeStr", String.valueOf(extras.getInt("event_type")));
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(new AVIOCTRLDEFs.STimeDay(mEventTime).getTimeInMillis()));
		((TextView) findViewById(R.id.playback_title)).setText(type + " " + time);
		mMonitor = (IMonitor) findViewById(R.id.playback_monitor);

		mCamera = cameraHandle.getCamera();
		mCamera.registerIOTCListener(this);
		cameraHandle.connect();
		mCamera.sendIOCtrl(cameraHandle.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(cameraHandle.getChannel(), AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, mEventTime));
	}

	@Override
	protected void onDestroy() {
		// Closed at once (no camera or time): nothing was started.
		if (mCamera == null) {
			super.onDestroy();
			return;
		}
		// The stream and the monitor stop first, then the camera is told to stop playing.
		mCamera.unregisterIOTCListener(this);
		mMonitor.deattachCamera();
		if (mPlayChannel >= 0) {
			mCamera.stop(mPlayChannel);
		}
		mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, mEventTime));
		super.onDestroy();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		handler.obtainMessage(avIOCtrlMsgType, data).sendToTarget();
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int format, byte[] realData, boolean isIframe, int pre) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}
}
