/*
 * Shows the live video of one camera, picked by the uid extra, on either a hardware-decoded or a
 * software-decoded monitor view, with controls for snapshots, flipping, pan and zoom commands,
 * video quality and two-way audio. onCreate gets a per-uid CameraHandle from IPCamHandle,
 * registers this activity's handler on it and connects. onResume starts the stream and builds the
 * portrait or landscape layout, which attaches a monitor and sizes it through reScaleMonitor.
 * Status and frame-size messages from the handle arrive on the handler, which updates the info
 * text views or resizes the surface. mSoftCodecCurrent records the active decoder, and the
 * Unavailable callback moves it to software for good through the unavailable flag. onPause
 * detaches the monitors and stops media, and onDestroy disconnects and unregisters the handler.
 */
package com.jalvodor.smarthome.ipcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.jalvodor.yosmart.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MediaCodecMonitor;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.St_SInfo;
import com.tutk.Logger.Glog;

import java.util.ArrayList;

/**
 * Gets input through several callbacks: onClick for the buttons, onTouch for the push-to-talk
 * speaker button, and the overridden Unavailable, zoomSurface and OnClick raised from the monitor
 * side. Most of them read or rewrite the same fields: mSoftCodecCurrent, the two monitors and the
 * base video size.
 */
public class LiveViewActivity extends Activity implements ViewSwitcher.ViewFactory, View.OnClickListener, MediaCodecListener, MonitorClickListener, View.OnTouchListener{

	private final int THUMBNAIL_LIMIT_HEIGHT = 720;
	private final int THUMBNAIL_LIMIT_WIDTH = 1280;
	private MyCamera mCamera = null;
	private TextView titleTextView = null;
	private LinearLayout titleView = null;
	/**
	 * Local record of the two flip bits last sent to the camera; both start false and are never
	 * read back from the device.
	 */
	private boolean HorizontalFlip = false;
	private boolean VerticalFlip = false;
	private Context mContext;
	/**
	 * Last known decoded frame size; both stay 0 until the handler learns a size, and
	 * reScaleMonitor does nothing while either is 0.
	 */
	private int mVideoWidth, mVideoHeight;
	/**
	 * Set by reScaleMonitor from the screen and video aspect, then read by zoomSurface to decide
	 * which axis gets centring padding.
	 */
	enum FrameMode{
		PORTRAIT,
		LANDSCAPE_ROW_MAJOR,
		LANDSCAPE_COL_MAJOR
	}
	private FrameMode mFrameMode = FrameMode.PORTRAIT;
	/**
	 * Kept across pauses so onResume can turn audio back on; choiceAudioType and onTouch are the
	 * only writers.
	 */
	private boolean mIsListening = false;
	private boolean mIsSpeaking = false;
	/**
	 * mSoftCodecDefault comes from the intent; mSoftCodecCurrent is rewritten by every layout
	 * setup and by Unavailable, and picks the surface that reScaleMonitor and zoomSurface resize.
	 */
	private boolean mSoftCodecDefault = false;
	private boolean mSoftCodecCurrent = false;
	private VerticalScrollView myScrollView;
	private HorizontalScrollView myHorScrollView;
	private RelativeLayout mSoftMonitorLayout;
	/**
	 * Both point into whichever layout was last inflated; setContentView replaces the views, so
	 * each setup looks them up again.
	 */
	private IMonitor mSoftMonitor = null;
	private IMonitor mHardMonitor = null;
	/**
	 * Surface size at zoom 1, saved after each sizing pass; zoomSurface multiplies it by the pinch
	 * scale.
	 */
	private int mMiniVideoWidth, mMiniVideoHeight;
	private String mDevUID;
	/**
	 * Set once by Unavailable and never cleared, so every later orientation change rebuilds with
	 * software decoding.
	 */
	private boolean unavailable = false;

	/**
	 * Static, so shared by all instances; filled in onCreate on KitKat and later and used to make
	 * the portrait title bar taller.
	 */
	private static boolean is_trans_statusbar = false;
	private static int statusbat_height	= 0;
	private static final int BUILD_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
	/**
	 * Message codes handled in the handler alongside the numeric status codes and the IPCamHandle
	 * frame codes.
	 */
	private static final int STS_CHANGE_CHANNEL_STREAMINFO 	= 0x0063;
	private static final int STS_SNAPSHOT_SCANED 			= 0x0062;
	private static final int REQUEST_CODE_ALBUM 			= 99;
	/**
	 * Built on the thread that constructs the activity, so handleMessage runs on the main thread
	 * and can touch views. The camera handle sends its messages here after setHandle. Text updates
	 * go through setTextViewVal, so a view missing from the current layout is skipped.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			bundle.getInt("avChannel");
			St_SInfo stSInfo = new St_SInfo();
			IOTCAPIs.IOTC_Session_Check(mCamera.getMSID(), stSInfo);
			switch(msg.what) {
			case STS_SNAPSHOT_SCANED:
				Toast.makeText(LiveViewActivity.this, "已保存", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				setTextViewVal(R.id.camera_info_status, "未知设备");
				LiveViewActivity.this.invalidateOptionsMenu();
				break;
			case 5:
				setTextViewVal(R.id.camera_info_status, "密码错误");
				break;
			// Shows the connecting text only while the channel or the session is still down, so a
			// repeat of this code does not overwrite the status of a live stream.
			case 1:{
				if(!cameraHandle.isChannelConnected() || !cameraHandle.isSeasonConnected()){
					setTextViewVal(R.id.camera_info_status, "正在连接");				
				}
				break;
			}
			case 2:{
				// getSessionMode turns the mode into a label; a null camera passes -1, which shows
				// "None".
				setTextViewVal(R.id.camera_info_status, "已连接 /" + getSessionMode(mCamera != null ? mCamera.getSessionMode() : -1));
				break;
			}
			case 3:{
				setTextViewVal(R.id.camera_info_status, "断开连接");
				LiveViewActivity.this.invalidateOptionsMenu();
				break;
			}
			case 8:{
				setTextViewVal(R.id.camera_info_status, "连接失败");
				break;
			}
			case 6:{
				// connection timed out: reconnect and restart the stream
				if(mCamera != null) {	
					cameraHandle.disConnect();
					cameraHandle.connect();
					cameraHandle.show(true, mSoftCodecCurrent);
					Glog.D("www", "CONNECTION_STATE_TIMEOUT_startShow");
					cameraHandle.generalCommonInfos();
					cameraHandle.listen(mIsListening);
				}
				break;
			}
			// Refreshes resolution, viewer count, session mode and rate from the bundle; the rate
			// is bitRate divided by 8, so a bitRate of 4096 shows "512KB/s".
			case STS_CHANGE_CHANNEL_STREAMINFO:
				TextView tv = (TextView) findViewById(R.id.camera_info_resolution);
				if(tv!=null) tv.setText(String.valueOf(mVideoWidth)+"x"+String.valueOf(mVideoHeight));
				setTextViewVal(R.id.camera_info_onlineCount, bundle.getInt("onlineNm") + "");
				setTextViewVal(R.id.camera_info_status, "已连接/" + getSessionMode(mCamera != null ? mCamera.getSessionMode() : -1));
				setTextViewVal(R.id.camera_info_quality, bundle.getLong("bitRate")/8 + "KB/s");
				break;
			// Compares against the size reported by the camera object and rescales only when it
			// differs, so a stream of same-size frames costs no layout work.
			case IPCamHandle.STS_RECEIVE_FRAME_DATA:
			{
				Glog.D("test_a","3");
				if( mVideoWidth != IPCamHandle.getInstance().getCamera(mCamera).getVideoWidth() ||
					mVideoHeight != IPCamHandle.getInstance().getCamera(mCamera).getVideoHeight()){
					mVideoWidth = IPCamHandle.getInstance().getCamera(mCamera).getVideoWidth();
					mVideoHeight = IPCamHandle.getInstance().getCamera(mCamera).getVideoHeight();
					reScaleMonitor();
				}
				break;
			}
			// On the hardware path the size comes from the MediaCodecMonitor itself; the
			// getClass().equals test matches that exact class and not subclasses.
			case IPCamHandle.STS_RECEIVE_FRAME_FOR_CODEC:{
				if( mHardMonitor != null && mHardMonitor.getClass().equals(MediaCodecMonitor.class) &&				
					( mVideoWidth != ((MediaCodecMonitor)mHardMonitor).getVideoWidth() ||
					  mVideoHeight != ((MediaCodecMonitor)mHardMonitor).getVideoHeight() )){
					mVideoWidth = ((MediaCodecMonitor)mHardMonitor).getVideoWidth();
					mVideoHeight = ((MediaCodecMonitor)mHardMonitor).getVideoHeight();
					reScaleMonitor();
				}
				break;
			}		
			// A supported-streams response only rebuilds the options menu.
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
				invalidateOptionsMenu();
				break;
			}
			super.handleMessage(msg);
		}
	}; 
	/**
	 * Assigned in onCreate and used by every lifecycle method after it without a null check.
	 */
	IPCamHandle.CameraHandle cameraHandle;
	
    /**
     * Reads uid, uName and isSoftDecode from the intent extras; an intent with no extras makes
     * getExtras() return null, and the first getString then throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar translucent and records its height, which setupViewInPortraitLayout
        // later adds to the title bar.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // 透明状态栏
            getWindow().addFlags(
            		WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            is_trans_statusbar = true;

            statusbat_height = this.getStatusBarHeight();

        }

		mContext = this;
        String _uid = this.getIntent().getExtras().getString("uid");
		String _uName = this.getIntent().getExtras().getString("uName");
		Boolean isSoftDecode = this.getIntent().getExtras().getBoolean("isSoftDecode",false);
		// getCamera(uid) yields the CameraHandle, and its getCamera() yields the MyCamera used for
		// names, settings and IOCtrl commands.
		cameraHandle = IPCamHandle.getInstance()
				.getCamera(_uid);
		mCamera = cameraHandle
				.getCamera();
		mCamera.setName(_uName);
		mDevUID = _uid;

		// Only a true extra changes the flags; both otherwise keep their false default.
		if (isSoftDecode) {
			mSoftCodecDefault = isSoftDecode;
			mSoftCodecCurrent = isSoftDecode;
		}
		
		// The handler is registered before connect, so status posted while connecting has a
		// receiver.
		if(mCamera!=null){
			cameraHandle.setHandle(handler);
			cameraHandle.connect();
			cameraHandle.generalCommonInfos();
		}


    }

//Activity的生命周期
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
    /**
     * Detaches whichever monitors exist, including one kept from an earlier layout, then stops
     * speaking, listening and the stream. mIsListening and mIsSpeaking stay as they were, so
     * onResume can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
    	if(mSoftMonitor != null)
    		mSoftMonitor.deattachCamera();
    	if(mHardMonitor != null)
    		mHardMonitor.deattachCamera();
        cameraHandle.speak(false);
        cameraHandle.listen(false);
        cameraHandle.show(false,false);
    }
    
   @Override
   protected void onResume() {
       super.onResume();
       
       // Restarts the stream with the current decoder, so software decoding after a fallback stays.
       // Listening and speaking are restored from the flags kept while paused.
       cameraHandle.show(true,mSoftCodecCurrent);
       if(mIsListening)
    	   cameraHandle.listen(true);
       if(mIsSpeaking)
    	   cameraHandle.speak(true);
       
       // The layout is built here rather than in onCreate, so every resume reinflates the views
       // and attaches a fresh monitor; runOnUiThread runs at once because onResume is already on
       // the main thread.
       Configuration cfg = getResources().getConfiguration();       
       if( cfg.orientation == Configuration.ORIENTATION_PORTRAIT ) {
       	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupViewInPortraitLayout(mSoftCodecCurrent);
					}
				});
       } else if( cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupViewInLandscapeLayout(mSoftCodecCurrent);
				}
		    });    	  
       }     
   }

	/**
	 * Rebuilds the layout for the new orientation in place. Old monitors are detached first
	 * because setContentView replaces them. Once unavailable is set, software decoding is forced
	 * whatever mSoftCodecCurrent holds.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mSoftMonitor != null)
			mSoftMonitor.deattachCamera();
		if(mHardMonitor != null)
			mHardMonitor.deattachCamera();
		Configuration cfg = getResources().getConfiguration();
		if( cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			if(unavailable)
				setupViewInLandscapeLayout(true);
			else
				setupViewInLandscapeLayout(mSoftCodecCurrent);
    	} else if( cfg.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            if(unavailable)
            	setupViewInPortraitLayout(true);
            else
            	setupViewInPortraitLayout(mSoftCodecCurrent);
    	}     
	}
	
	/**
	 * Builds the full-screen landscape view. The audio button is disabled and the toolbar hidden
	 * here; OnClick toggles the toolbar back. The hardware monitor allows zoom up to 3 and starts
	 * at the full display size; reScaleMonitor then fits it to the video aspect.
	 */
	private void setupViewInLandscapeLayout(boolean runSoftwareDecode){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		Glog.D("test_a", "1");
    	setContentView(R.layout.h264_view_landscape);
    	setTextViewVal(R.id.camera_info_status, "正在连接");
    	setTextViewVal(R.id.camera_info_resolution, mVideoWidth+"x"+mVideoHeight);
	    findViewById(R.id.camera_btn_scan).setOnClickListener(this);
	    findViewById(R.id.camera_btn_snapshot).setOnClickListener(this);
	    findViewById(R.id.camera_btn_audio).setEnabled(false);
	    findViewById(R.id.camera_btn_video).setOnClickListener(this);
    	findViewById(R.id.camera_btn_flip_up).setOnClickListener(this);
		findViewById(R.id.camera_btn_flip_left).setOnClickListener(this);
		findViewById(R.id.camera_zoom_in).setOnClickListener(this);
		findViewById(R.id.camera_zoom_out).setOnClickListener(this);
    	findViewById(R.id.toolbar).setVisibility(View.GONE);
        findViewById(R.id.camera_btn_fullscreen).setOnClickListener(this);
        findViewById(R.id.camera_btn_fullscreen).setBackground(getResources().getDrawable(R.drawable.leo_fullscreen_on_clicked));
    	// Set before the monitor is chosen because reScaleMonitor, called at the end, reads it to
    	// pick the surface to size.
    	mSoftCodecCurrent = false;
	    if(runSoftwareDecode)
	    	mSoftCodecCurrent = true;
    	mSoftMonitorLayout = (RelativeLayout)findViewById(R.id.softMonitorLayout);
	    myScrollView = (VerticalScrollView)findViewById(R.id.scrollView);
    	myHorScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);    
    	if(!runSoftwareDecode) {
    	    mHardMonitor = (IMonitor)findViewById(R.id.hardMonitor);
    	    mHardMonitor.setMaxZoom(3.f);
    		mHardMonitor.enableDither(mCamera.mEnableDither);
    		cameraHandle.attachMonitor(mHardMonitor);
    	    mSoftMonitorLayout.setVisibility(LinearLayout.GONE);
    	    myScrollView.setVisibility(LinearLayout.VISIBLE);
    		mHardMonitor.SetOnMonitorClickListener(this);
    		mHardMonitor.cleanFrameQueue();
    		mHardMonitor.setMediaCodecListener(this);
    	    myScrollView = (VerticalScrollView)findViewById(R.id.scrollView);
   	    	myHorScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
   	        Display display = getWindowManager().getDefaultDisplay();
   	        android.graphics.Point size = new android.graphics.Point();
   	        display.getSize(size);
   	        int width = size.x;
   	    	int height = size.y;
   	    	final SurfaceView surfaceView = (SurfaceView)mHardMonitor;
   	    	surfaceView.getLayoutParams().width = width; 
   	    	surfaceView.getLayoutParams().height = height;
   	    	// Saved as the zoom-1 base in case reScaleMonitor returns early because no frame size
   	    	// is known yet.
   	    	mMiniVideoHeight = surfaceView.getLayoutParams().height;
   	    	mMiniVideoWidth = surfaceView.getLayoutParams().width;
   	    	surfaceView.setLayoutParams(surfaceView.getLayoutParams());
   	    	if(myHorScrollView!=null) {
   	    		// Horizontal scroll gestures are also passed to the hardware monitor; returning
   	    		// false lets the scroll view still handle the event.
   	    		myHorScrollView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
   	   
   	    			mHardMonitor.HorizontalScrollTouch(v,event);
   	    			return false;
					}			
   	    		});
         	}	
   	    } else {
			// The software path shows its own layout and hides the hardware scroll view; no codec
			// listener or scroll forwarding is set for it.
			mSoftMonitor = (IMonitor)findViewById(R.id.softMonitor);
			mSoftMonitor.setMaxZoom(3.f);
			mSoftMonitor.enableDither(mCamera.mEnableDither);
			cameraHandle.attachMonitor(mSoftMonitor);
			mSoftMonitor.SetOnMonitorClickListener(this);
			mSoftMonitorLayout.setVisibility(LinearLayout.VISIBLE);
			myScrollView.setVisibility(LinearLayout.GONE);
   	    }
   		// Does nothing until mVideoWidth and mVideoHeight are known; otherwise fits the surface to
   		// the stream aspect.
   		reScaleMonitor(); 	   	
    }
	
    /**
     * Builds the non-full-screen portrait view with a title bar, pan buttons and an enabled audio
     * button. Zoom is capped at 1 for both decoders.
     */
    private void setupViewInPortraitLayout(boolean runSoftwareDecode){
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Glog.D("test_a", "1");
	    mSoftCodecCurrent = false;
	    if(runSoftwareDecode)
	    	mSoftCodecCurrent = true;
    	setContentView(R.layout.h264_view_portrait);


        //修改标题栏
        titleView =	(LinearLayout)findViewById(R.id.main_title);
        if(titleView != null && is_trans_statusbar) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            // The layout was just inflated, so the status bar height is added once per rebuild and
            // does not pile up.
            param.height += statusbat_height;
            titleView.setLayoutParams(param);
        }
    	titleTextView = (TextView)findViewById(R.id.ipcamera_title_title);
    	if(titleTextView!=null) {
    		titleTextView.setText(mCamera.getName());
    	}
    	findViewById(R.id.ipcamera_title_left).setOnClickListener(this);
    	setTextViewVal(R.id.camera_info_status, "正在连接");
    	findViewById(R.id.camera_btn_scan).setOnClickListener(this);
        findViewById(R.id.camera_btn_snapshot).setOnClickListener(this);
        findViewById(R.id.camera_btn_audio).setOnClickListener(this);
        findViewById(R.id.camera_btn_audio).setEnabled(true);
        findViewById(R.id.camera_btn_video).setOnClickListener(this);
        findViewById(R.id.camera_btn_flip_up).setOnClickListener(this);
        findViewById(R.id.camera_btn_flip_left).setOnClickListener(this);
        findViewById(R.id.camera_btn_turn_up).setOnClickListener(this);
        findViewById(R.id.camera_btn_turn_down).setOnClickListener(this);
        findViewById(R.id.camera_btn_turn_left).setOnClickListener(this);
        findViewById(R.id.camera_btn_turn_right).setOnClickListener(this);
        findViewById(R.id.camera_zoom_in).setOnClickListener(this);
        findViewById(R.id.camera_zoom_out).setOnClickListener(this);
        findViewById(R.id.camera_btn_fullscreen).setOnClickListener(this);
        findViewById(R.id.camera_btn_fullscreen).setBackground(getResources().getDrawable(R.drawable.leo_fullscreen_on));
        // Push-to-talk goes through onTouch; the button works only while listening is on, matching
        // choiceAudioType.
        findViewById(R.id.camera_speaker_btn).setOnTouchListener(this);
        findViewById(R.id.camera_speaker_btn).setClickable(mIsListening);
        findViewById(R.id.camera_speaker_btn).setEnabled(mIsListening);
        mSoftMonitorLayout = (RelativeLayout)findViewById(R.id.softMonitorLayout);
	    myScrollView = (VerticalScrollView)findViewById(R.id.scrollView);
    	myHorScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
    	if(!runSoftwareDecode) {
    	    mHardMonitor = (IMonitor)findViewById(R.id.hardMonitor);
    	    mHardMonitor.setMaxZoom(1.f);
    		mHardMonitor.enableDither(mCamera.mEnableDither);
    		cameraHandle.attachMonitor(mHardMonitor);
    	    mSoftMonitorLayout.setVisibility(LinearLayout.GONE);
    	    myScrollView.setVisibility(LinearLayout.VISIBLE);
    		mHardMonitor.cleanFrameQueue();
    		mHardMonitor.setMediaCodecListener(this);
    	    myScrollView = (VerticalScrollView)findViewById(R.id.scrollView);
   	    	myHorScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
   	        Display display = getWindowManager().getDefaultDisplay();
   	        android.graphics.Point size = new android.graphics.Point();
   	        display.getSize(size);
   	        int width = size.x;
   	        //default aspect ratio is 4:3
   	    	int height = width*3/4;
   	    	
   	    	final SurfaceView surfaceView = (SurfaceView)mHardMonitor;
   	    	surfaceView.getLayoutParams().width = width; 
   	    	surfaceView.getLayoutParams().height = height;
   	    	mMiniVideoHeight = surfaceView.getLayoutParams().height;
   	    	mMiniVideoWidth = surfaceView.getLayoutParams().width;
   	    	surfaceView.setLayoutParams(surfaceView.getLayoutParams());
   	    	if(myHorScrollView!=null) {
   	    		myHorScrollView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
   	    			mHardMonitor.HorizontalScrollTouch(v,event);
   	    			return false;
					}			
   	    		});
   	    	}	
   	    } else {
			mSoftMonitor = (IMonitor)findViewById(R.id.softMonitor);
			mSoftMonitor.setMaxZoom(1.f);
			mSoftMonitor.enableDither(mCamera.mEnableDither);
			cameraHandle.attachMonitor(mSoftMonitor);
			mSoftMonitorLayout.setVisibility(LinearLayout.VISIBLE);
			myScrollView.setVisibility(LinearLayout.GONE);
   	    }
   		reScaleMonitor(); 	   	
    }
    
    /**
     * True only for MEDIA_MOUNTED, so read-only or removed storage counts as invalid.
     */
    private static boolean isSDCardValid()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
	private void quit() {
		finish();
	}
	
	/**
	 * Switches the requested orientation between sensor landscape and sensor portrait, starting
	 * from unspecified as landscape; any other requested value is left alone. The new layout is
	 * then built by onConfigurationChanged or onResume.
	 */
	private void requestLandFullScreen() {
		getResources().getConfiguration();
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * Back finishes the activity and consumes the key; every other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean bRet = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	quit();
        	bRet = true;
        	break;
        default:
            return super.onKeyUp(keyCode, event);
        }
        return bRet;
	}
	
    @Override
	protected void onDestroy()
    {
		// The handler is cleared after disconnecting, and its pending work dropped, so later camera
		// messages and the delayed fallback are not delivered to the destroyed activity.
		cameraHandle.disConnect();
		cameraHandle.setHandle(null);
		handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
	
	/**
	 * Supplies a plain TextView for each view a ViewSwitcher asks for.
	 */
	@Override
	public View makeView() {
		return new TextView(this);
	}
	
	/**
	 * Skips ids missing from the current layout, for example before any setContentView has run or
	 * when a field exists in only one orientation.
	 */
	public void setTextViewVal(int id,String val) {
		TextView view = (TextView)findViewById(id);
		if(view!=null){
			view.setText(val);
		}
	}

	/**
	 * Dispatches on view id. A snapshot is taken only while the session is connected; otherwise
	 * the tap does nothing. The pan and zoom buttons each pass their own command byte to
	 * cameraPTZCommand.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.camera_btn_scan) {
			// The gallery gets the uid under "snap" and the snapshot directory path under
			// "images_path".
			Intent intent = new Intent(this,GridViewGalleryActivity.class);
			intent.putExtra("snap", mDevUID);
			intent.putExtra("images_path", cameraHandle.getSnapshotDir().getAbsolutePath());
			
			startActivity(intent);
		} else if(v.getId() == R.id.camera_btn_snapshot) {
			if(cameraHandle.isSeasonConnected()){
				if(isSDCardValid()) {
					if(mCamera != null){
						cameraHandle.snapHost(mContext);
					} else {
						Toast.makeText(this, "快照失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "没有sd", Toast.LENGTH_SHORT).show();
				}
			}
		} else if(v.getId() == R.id.camera_btn_audio) {
			checkAudioPermission();
		} else if(v.getId() == R.id.camera_btn_video) {
			choiceVideoRatio();
		} else if(v.getId() == R.id.ipcamera_title_left) {
			quit();
    	} else if(v.getId() == R.id.camera_btn_flip_up) {
    		cameraFlipUp();
    	} else if(v.getId() == R.id.camera_btn_flip_left) {
    		cameraFlipLeft();
    	} else if(v.getId() == R.id.camera_btn_turn_up) {
    		cameraPTZCommand((byte)1);
    	} else if(v.getId() == R.id.camera_btn_turn_down) {
    		cameraPTZCommand((byte)2);
    	} else if(v.getId() == R.id.camera_btn_turn_left) {
    		cameraPTZCommand((byte)3);
    	} else if(v.getId() == R.id.camera_btn_turn_right) {
    		cameraPTZCommand((byte)6);
    	} else if(v.getId() == R.id.camera_zoom_in) {
    		cameraPTZCommand((byte)23);
    	} else if(v.getId() == R.id.camera_zoom_out) {
    		cameraPTZCommand((byte)24);
    	} else if(v.getId() == R.id.camera_btn_fullscreen) {
    		requestLandFullScreen();
    	}
	}
	
	// video mode: bit 0 = horizontal flip, bit 1 = vertical flip
	public void cameraFlipUp(){
		// Toggles bit 0 and keeps bit 1 from VerticalFlip. For example, with VerticalFlip on and
		// HorizontalFlip off, a tap sends 2+1 = 3, and the next tap sends 2.
		if( HorizontalFlip == true ) {   
    		HorizontalFlip = false;
    		int value = 0;
    		if(VerticalFlip)
    			value = value + 2;
    		mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ, 
    				AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(cameraHandle.getChannel(), (byte)value)   ); 
    	} else {
    		HorizontalFlip = true;
    		int value = 0;
    		if(VerticalFlip)
    			value = value + 2;
    		value = value + 1;
    		mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ,
    				AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(cameraHandle.getChannel(), (byte)value)  );
    	}
	}
	
	/**
	 * Sends one pan/zoom packet on IOCtrl channel 0, built from the command byte, a fixed 5, three
	 * zero bytes and the handle's channel cast to a byte.
	 */
	public void cameraPTZCommand(byte command)
	{
		mCamera.sendIOCtrl(0, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(command, (byte)5, (byte)0, (byte)0, (byte)0, (byte)cameraHandle.getChannel()));
	}
	
	public void cameraFlipLeft() {
		// Toggles bit 1 and keeps bit 0 from HorizontalFlip.
		if( VerticalFlip == true ) {  
    		VerticalFlip = false;
    		int value = 0;
    		if(HorizontalFlip)
    			value = value + 1;
    		mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ, 
    				AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(cameraHandle.getChannel(), (byte)value)   ); 
    	} else {
    		VerticalFlip = true;
    		int value = 0;
    		if(HorizontalFlip)
    			value = value + 1;
    		value = value + 2;
    		mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ, 
    				AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(cameraHandle.getChannel(), (byte)value)   );
    	}
	}
	/**
	 * Shows a list dialog of quality labels; the picked position maps to quality position+1, so
	 * the two entries give 1 and 2. The choice then restarts the stream on the current monitor.
	 */
	public void choiceVideoRatio() {
		ArrayList<String>s = new ArrayList<String>();
		s.add("超高清");
		s.add("高清");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,s);
	  final AlertDialog dlg = new AlertDialog.Builder(this).create();
	   dlg.setTitle(null);
	   dlg.setIcon(null);
	   ListView view = new ListView(this); 
	   view.setAdapter(adapter);
	   view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position == 0) {
				cameraHandle.setVideoQuality(1);
			}else if (position == 1) {
				cameraHandle.setVideoQuality(2);
			}
			else if (position == 2) {
				cameraHandle.setVideoQuality(3);
			}
			else if (position == 3) {
				cameraHandle.setVideoQuality(4);
			}
			else if (position == 4) {
				cameraHandle.setVideoQuality(5);
			}
			dlg.dismiss();
			// After a quality change, the hardware codec is reset first. The current monitor is
			// then detached and its frame queue cleared. The stream is stopped and restarted
			// before the monitor is attached again. The restart uses the current decoder.
			reSetCodec();
			
			if(!mSoftCodecCurrent && mHardMonitor != null) {
				mHardMonitor.deattachCamera();
				mHardMonitor.cleanFrameQueue();
				cameraHandle.show(false,false);
		    	cameraHandle.show(true,mSoftCodecDefault);
				cameraHandle.attachMonitor(mHardMonitor);
			} else if(mSoftCodecCurrent && mSoftMonitor != null) {
				mSoftMonitor.deattachCamera();
				mSoftMonitor.cleanFrameQueue();
				cameraHandle.show(false,false);
		    	cameraHandle.show(true,mSoftCodecCurrent);
		    	cameraHandle.attachMonitor(mSoftMonitor);
			}
		}
	   });
	   dlg.setView(view);
	   dlg.setCanceledOnTouchOutside(true); 
	   dlg.show();
	}
	
	/**
	 * Only the hardware monitor has a codec to reset; nothing happens on the software path or
	 * before a hardware monitor exists.
	 */
	private void reSetCodec() {
		if(!mSoftCodecCurrent && mHardMonitor != null) {
			mHardMonitor.resetCodec();
		}		
	}
	
	/**
	 * Before Android M permissions are granted at install, so the method returns true there
	 * without checking.
	 */
	public boolean hasPermission(String permission) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int flag = this.checkSelfPermission(permission);
			result = flag == PackageManager.PERMISSION_GRANTED;	           
		}
		return result;
	}
	
	/**
	 * Toggles audio at once when recording is allowed; otherwise it asks for it with request code
	 * 0, which onRequestPermissionsResult answers.
	 */
	public void checkAudioPermission() {
		if(hasPermission(Manifest.permission.RECORD_AUDIO)) {
			choiceAudioType();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO},0);
			}
		}
	}
	
	/**
	 * Any denied entry stops here; when all are granted, code 0 carries on to the audio toggle
	 * that was asked for.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
	   for(int result : grantResults) {
			 if(result==PackageManager.PERMISSION_DENIED) {
				 Log.d("test_a", "Permission Denied!");
				 return;
			 }
	   }
	   switch(requestCode) {
	   case 0:
		  choiceAudioType();
		  break;
	   default:
		  break;  
	   }
	}
	
	/**
	 * Toggles listening and always clears speaking. The speaker button is enabled only while
	 * listening, and both states are then pushed to the camera handle in that order.
	 */
	public void choiceAudioType() {
		if(mIsListening) {		
			findViewById(R.id.camera_btn_audio).setBackgroundResource(R.drawable.btn_speaker_off_switch);	
			findViewById(R.id.camera_speaker_btn).setEnabled(false);
	    	findViewById(R.id.camera_speaker_btn).setClickable(false);
	    	mIsListening = false;
	    	mIsSpeaking = false;
		} else {
			mIsListening = true;
			mIsSpeaking = false;
			findViewById(R.id.camera_speaker_btn).setEnabled(true);
	    	findViewById(R.id.camera_speaker_btn).setClickable(true);
	    	findViewById(R.id.camera_btn_audio).setBackgroundResource(R.drawable.btn_speaker_on_switch);	
		}
		cameraHandle.listen(mIsListening);
		cameraHandle.speak(mIsSpeaking);		
	}
	
	  /**
	   * Looks up the platform's status_bar_height dimension by name; returns 0 when the resource
	   * is not found.
	   */
	  public int getStatusBarHeight() {
	        int result = 0;
	        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            result = getResources().getDimensionPixelSize(resourceId);
	        }
	        return result;
	    }

	/**
	 * Only the first call acts; it moves to software decoding, detaches both monitors and restarts
	 * the stream on the UI thread through runOnUiThread. Later orientation changes keep software
	 * decoding because unavailable stays set.
	 */
	@Override
	public void Unavailable() {
		if(!unavailable) {
			unavailable = true;
			mSoftCodecCurrent = true;
			if(mSoftMonitor != null)
				mSoftMonitor.deattachCamera();
			if(mHardMonitor != null)
				mHardMonitor.deattachCamera();
		
			Configuration cfg = getResources().getConfiguration();
	        if ( cfg.orientation == Configuration.ORIENTATION_PORTRAIT ) {
				runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// In portrait the stream is stopped, then restarted in software mode
							// 1000 ms later before the layout is rebuilt. In landscape it is
							// restarted in software mode at once and the layout rebuilt.
							if(mCamera != null){
								cameraHandle.show(false,false);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										cameraHandle.show(true,true);
										setupViewInPortraitLayout(true);
									}
			    				}, 1000);
							}
						}
					});
	        } else if ( cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {           	
	      		runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cameraHandle.show(false,false);
							cameraHandle.show(true,true);
							setupViewInLandscapeLayout(true);		    	  
						}
				});    	                 
	        }
		}
	}
	/**
	 * Scales the zoom-1 base size and re-centres on the axis that has spare room. For example, a
	 * base of 1920x1080 at scale 1.5 gives 2880x1620; in LANDSCAPE_COL_MAJOR on a 1080-high screen
	 * paddingTop is (1080-1620)/2 = -270, clamped to 0. In PORTRAIT both paddings are reset to 0.
	 */
	@Override
	public void zoomSurface(final float scale) {
		Display display = getWindowManager().getDefaultDisplay();
	    android.graphics.Point size = new android.graphics.Point();
	    display.getSize(size);
	    final int screenWidth = size.x;
	    final int screenHeight = size.y;
    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int paddingLeft = 0;
					int paddingTop = 0;
					// Resizes the monitor of the current decoder.
					SurfaceView surfaceView = (SurfaceView)(mSoftCodecCurrent ? mSoftMonitor : mHardMonitor);
					ViewGroup.LayoutParams surfaceViewLayoutParams = surfaceView.getLayoutParams();
					surfaceViewLayoutParams.width = (int) ( mMiniVideoWidth*scale );
					surfaceViewLayoutParams.height = (int) (mMiniVideoHeight*scale );
					surfaceView.setLayoutParams(surfaceViewLayoutParams);
					
					if( mFrameMode == FrameMode.LANDSCAPE_COL_MAJOR ) {
						paddingTop = (screenHeight - surfaceViewLayoutParams.height)/2;
						if(paddingTop < 0 )
							paddingTop = 0;
					} else if(mFrameMode == FrameMode.LANDSCAPE_ROW_MAJOR ) {
						paddingLeft = (screenWidth - surfaceViewLayoutParams.width)/2;
						if(paddingLeft < 0 )
							paddingLeft = 0;
					}
					(mSoftCodecCurrent ? mSoftMonitorLayout : myScrollView).setPadding(paddingLeft, paddingTop, 0, 0);			
				}					
		});
	}
	/**
	 * Fits the active surface to the video aspect. In portrait, a 1080x2340 screen and a 1280x720
	 * video give 1080 x (720*1080/1280) = 607. In landscape, a 2340x1080 screen and the same video
	 * give 1280*1080/720 = 1920, not above 2340, so row-major: 1920x1080 with left padding
	 * (2340-1920)/2 = 210.
	 */
	private void reScaleMonitor() {
		if(mVideoHeight == 0 || mVideoWidth == 0)
			return;
		Display display = getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
	    display.getSize(size);
	    final int screenWidth = size.x;
	    final int screenHeight = size.y;
		SurfaceView surfaceViewTmp = null;
		if( mSoftCodecCurrent ) {
			surfaceViewTmp = (SurfaceView)mSoftMonitor;
		} else {
			surfaceViewTmp = (SurfaceView)mHardMonitor;
		}
		final SurfaceView surfaceView = surfaceViewTmp;
		if( surfaceView != null && myScrollView != null && myHorScrollView != null) {	    
	    	if(screenHeight >= screenWidth) {
	    		mFrameMode = FrameMode.PORTRAIT;
	    		surfaceView.getLayoutParams().width = screenWidth;
	    		surfaceView.getLayoutParams().height = (int) ((float)(mVideoHeight*screenWidth)/mVideoWidth);
	    	} else {
	    		// A video wider than the screen's aspect would be wider than the screen at full
	    		// height, so it fills the width (column-major); any other fills the height.
	    		if((float)(mVideoWidth*screenHeight)/mVideoHeight > screenWidth) {
	    			mFrameMode = FrameMode.LANDSCAPE_COL_MAJOR;
	    			surfaceView.getLayoutParams().width = screenWidth;
	    			surfaceView.getLayoutParams().height = (int) ((float)(mVideoHeight*screenWidth)/mVideoWidth);
	    			final int scrollViewHeight = surfaceView.getLayoutParams().height;
					// Padding is posted to the handler, so it is applied after the current
					// message, on the layout that is live then.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if( mSoftCodecCurrent )
								mSoftMonitorLayout.setPadding(0, (screenHeight-scrollViewHeight)/2, 0, 0);
							else
								myScrollView.setPadding(0, (screenHeight-scrollViewHeight)/2, 0, 0);
						}
					});
	    		} else {
	    			mFrameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
	    			surfaceView.getLayoutParams().height = screenHeight;
	    			surfaceView.getLayoutParams().width = (int) ((float)(mVideoWidth*screenHeight)/mVideoHeight);
	    			final int scrollViewWidth = surfaceView.getLayoutParams().width;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if( mSoftCodecCurrent )
								mSoftMonitorLayout.setPadding((screenWidth-scrollViewWidth)/2, 0, 0, 0);
							else
								myScrollView.setPadding((screenWidth-scrollViewWidth)/2, 0, 0, 0);
						}
					});
	    		}
	    	}
	    	// The fitted size becomes the zoom-1 base that zoomSurface multiplies.
	    	mMiniVideoHeight = surfaceView.getLayoutParams().height;
	    	mMiniVideoWidth = surfaceView.getLayoutParams().width;
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					surfaceView.setLayoutParams(surfaceView.getLayoutParams());
				}					
    		});
	    }
	}
	/**
	 * A tap on the monitor shows or hides the toolbar; nothing happens when the current layout has
	 * no toolbar.
	 */
	@Override
	public void OnClick() {
		if(findViewById(R.id.toolbar) != null) {
			if( findViewById(R.id.toolbar).getVisibility() == View.GONE)
				findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
			else 
				findViewById(R.id.toolbar).setVisibility(View.GONE);
		}
	}
	/**
	 * 0, 1 and 2 map to P2P, Relay and LAN; any other value, including the -1 used for a null
	 * camera, gives "None".
	 */
	private String getSessionMode(int sessionMode) {
		String sMode;
		if (sessionMode == 0)
			sMode = "P2P";
		else if (sessionMode == 1)
			sMode = "Relay";
		else if (sessionMode == 2)
			sMode = "LAN";
		else
			sMode = "None";
		return sMode;
	}

	/**
	 * Push-to-talk: pressing starts speaking and mutes listening, and releasing switches back to
	 * listening. Returning false lets the button still handle the event itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {        
        case MotionEvent.ACTION_DOWN:   
			cameraHandle.speak(true);
        	cameraHandle.listen(false);
        	mIsListening = false;
        	mIsSpeaking = true;
        	break;
        case MotionEvent.ACTION_UP:
        	cameraHandle.speak(false);
        	cameraHandle.listen(true);
        	mIsListening = true;        
        	mIsSpeaking = false;
        	break;
        }
		return false;
	}
}
