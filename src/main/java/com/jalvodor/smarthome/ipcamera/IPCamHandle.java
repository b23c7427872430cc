/*
 * Keeps one process-wide registry of camera handles keyed by device UID, and wraps each camera
 * session in a CameraHandle. A CameraHandle connects the session and channel, sends IO-control
 * requests, and receives the camera library's callbacks as a registered listener. Each callback
 * becomes an Android Handler message through sendMessage, which first updates the cached
 * connection state. Parsed replies fill cached fields such as storage sizes, the Wi-Fi list,
 * timezone and motion level. Requests are asynchronous, so the getters show data only after the
 * matching reply has been handled.
 */
package com.jalvodor.smarthome.ipcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.jalvodor.smarthome.ipcamera.vos.CommonCallBack;
import com.jalvodor.smarthome.ipcamera.vos.RemoteEvent;
import com.jalvodor.smarthome.utils.DataUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPCamHandle {
	/**
	 * Message codes for events that are not IO-control replies. They share Message.what with
	 * session and channel result codes and with IO-control type codes, so a handler tells events
	 * apart by this value alone.
	 */
	public static final int STS_SNAPSHOT_SCANED = 98;
	public static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
	public static final int STS_RECEIVE_FRAME_FOR_CODEC = 856588947;
	public static final int STS_RECEIVE_FRAME_DATA = 856588948;
	private static IPCamHandle ins;
	public Map<String, CameraHandle> cameras;
	
	private IPCamHandle(){
	}
	
	/**
	 * Lazily creates the single instance together with its empty registry on the first call.
	 */
	public static IPCamHandle getInstance() {
		if(ins == null) {
			ins = new IPCamHandle();
			ins.cameras = new HashMap<String, CameraHandle>();
		}
		
		return ins;
	}
	
	/**
	 * Recreates the registry if it has been set to null, so callers never get null. It reads the
	 * static instance, so getInstance must have run first.
	 */
	public Map<String, CameraHandle> getCameras(){
		if(IPCamHandle.ins.cameras == null) {
			IPCamHandle.ins.cameras = new HashMap<String, CameraHandle>();
		}
		
		return IPCamHandle.ins.cameras;
	}
	
	public void delCamera(CameraHandle handle) {
		getCameras().remove(handle.getCamera().getUID());
	}
	
	public CameraHandle getCamera(String uid) {
		return getCameras().get(uid);
	}
	
	/**
	 * Returns the registered handle for uid, or creates and registers one. For an existing handle,
	 * a different password triggers disconnect, password swap, error-flag reset and reconnect.
	 * userName is not applied to an existing handle, and password must be non-null in that case.
	 */
	public CameraHandle getCamera(String uid, String userName, String password) {
		CameraHandle ch = getCameras().get(uid);
		
		if(ch == null) {
			ch = new CameraHandle(uid, userName, password);
			
			getCameras().put(uid, ch);
		} else {
			if(!password.equals(ch.mCamera.getPassword())){
				ch.disConnect();
				ch.mCamera.setPassword(password);
				ch.setPasswordError(false);
				ch.connect();
			}
		}
		
		return ch;
	}
	
	public CameraHandle getCamera(String uid, String userName, String password, String name) {
		CameraHandle ch = getCamera(uid, userName, password);
		ch.setDeviceName(name);
		
		return ch;
	}
	
	/**
	 * If a handle is already registered for the same UID, that handle is returned and the passed
	 * camera is not used.
	 */
	public CameraHandle getCamera(MyCamera mc) {
		CameraHandle ch = getCameras().get(mc.mUID);
		if(ch == null) {
			ch = new CameraHandle(mc);
			getCameras().put(mc.mUID, ch);
		}
		
		return ch;
	}
	
	public class CameraHandle implements IRegisterIOTCListener, CameraListener {
		private MyCamera mCamera;
		/**
		 * Channel index used for requests, connect and monitor attach; the constructors set it to
		 * 0.
		 */
		private Integer channel;
		private Handler handler;
		private Boolean isRecording = false;
		/**
		 * Connection state text. localCheck derives it from status codes, and any IO-control reply
		 * sets it to "online".
		 */
		private String state;
		private String deviceName;
		private String upgradePasswordResult;
		private JSONArray wifiList;
		private int freeSize; // SD卡可用空间
		private int totleSize; // SD卡总空间
		private int recordType;
		private int motionDetection;
		private String timezone;
		private int videoWidth;
		private int videoHeight;
		private boolean passwordError = false;
		
		/**
		 * Unlike the other constructor, this one leaves wifiList null until a Wi-Fi list reply is
		 * parsed.
		 */
		public CameraHandle(MyCamera mc) {
			mCamera = mc;
			mc.registerIOTCListener(this);
			mc.SetCameraListener(this);
			channel = 0;
		}
		
		public CameraHandle(String uid, String userName, String password) {
			mCamera = new MyCamera(uid, uid, userName, password);
			wifiList = new JSONArray();
			if (mCamera != null) {
				mCamera.registerIOTCListener(this);
				mCamera.SetCameraListener(this);
				channel = 0;
			}
		}

		public MyCamera getCamera() {
			return this.mCamera;
		}

		/**
		 * Falls back to 0 while channel is unset.
		 */
		public int getChannel() {
			return channel != null ? channel.intValue() : 0;
		}

		public void setHandle(Handler handle) {
			handler = handle;
		}
		
		/**
		 * The audio and video controls below always pass channel 0 rather than the channel field.
		 */
		public void listen(boolean isListen) {
			if (isListen) {
				mCamera.startListening(0, isRecording);
			} else {
				mCamera.stopListening(0);
			}
		}

		public void speak(boolean isSpeak) {
			if (isSpeak) {
				mCamera.startSpeaking(0);
			} else {
				mCamera.stopSpeaking(0);
			}
		}

		public void show(boolean isShow, boolean isSoftCodecReceived) {
			if (isShow) {
				mCamera.startShow(0, true, isSoftCodecReceived, true);
			} else {
				mCamera.stopShow(0);
			}
		}
		
		public void attachMonitor(IMonitor monitor) {
			if(monitor != null) {
				monitor.attachCamera(mCamera, channel);
			}
		}

		public void setVideoQuality(int type) {
			// 设置视频质量
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(
							channel, (byte) type));
		}

		/**
		 * Ensures <external storage>/Snapshot/<uid> exists, asks the camera to save a frame under
		 * a time-stamped name, and returns that path at once. Completion is reported later through
		 * OnSnapshotComplete as STS_SNAPSHOT_SCANED. A failed mkdir is not reported, so the path
		 * can point into a missing folder.
		 */
		public String snapHost(Context context) {

			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
			File folder = new File(f.getAbsolutePath() + "/" + mCamera.getUID());

			if (!f.exists()) {
				try {
					f.mkdir();
				} catch (SecurityException e) {

				}
			}

			if (!folder.exists()) {
				try {
					folder.mkdir();
				} catch (SecurityException e) {

				}
			}

			String path = folder.getAbsoluteFile() + "/" + DataUtil.getFileNameWithTime();
			
			mCamera.setSnapshot(context, path);
			return path;
		}

		public File getSnapshotDir() {
			return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/" + mCamera.getUID());
		}

		/**
		 * Returns the entry with the lexicographically greatest name, or null when the folder is
		 * missing or empty. That entry is the newest only if the time-stamped names sort in time
		 * order.
		 */
		public File getLastSnapshot() {
			File ls = null;
			File folder = getSnapshotDir();

			String[] subFiles = folder.list();

			if (subFiles != null && subFiles.length > 0) {
				Arrays.sort(subFiles);
				ls = new File(folder.getAbsolutePath() + "/" + subFiles[subFiles.length - 1]);
			}

			return ls;
		}
		
		/**
		 * Tears down from the media streams up to the session: talk, listening and video first,
		 * then the channel, then the session.
		 */
		public void disConnect() {
			speak(false);
			listen(false);
			show(false, false);
			mCamera.stop(getChannel());
			mCamera.disconnect();
		}
		
		/**
		 * Connects the session and starts the channel only when they are not already connected, so
		 * repeated calls are harmless and each general*Info method can call it first.
		 */
		public void connect() {
			if (!mCamera.isSessionConnected()) {
				mCamera.connect(mCamera.getUID());
			}
			if (!mCamera.isChannelConnected(channel)) {
				mCamera.start(channel);
			}
		}
		
		/**
		 * Sends the requests without waiting for replies. Answers arrive in receiveIOCtrlData,
		 * which caches timezone and storage sizes, and each reply is also forwarded as a handler
		 * message.
		 */
		public void generalCommonInfos() {
			connect();
			
			// 设备支持的视频流
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
			
			// 取得设备基本信息
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			
			// 取得设备声音输出格式
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
			
			// 取得设备时区
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
		}
		
		public void generalRecordInfos() {
			connect();
			
			// 取得录像设置
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(channel));
		}
		
		public void generalMotionInfos() {
			connect();
			
			//移动检测检测时用的方法
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(channel));
		}
		
		/**
		 * Sends on the channel field directly; sendIOCtl below does the same through getChannel's
		 * null fallback.
		 */
		public void sendIOCtrl(int type, byte[] data) {
			mCamera.sendIOCtrl(channel, type, data);
		}
		
		@Override
		public void OnSnapshotComplete() {
			sendMessage(STS_SNAPSHOT_SCANED, null);
		}

		/**
		 * Uses the library's resultCode itself as the message code, so localCheck can update state
		 * from it.
		 */
		@Override
		public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", channel);
			sendMessage(resultCode, bundle);
		}

		@Override
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
			Bundle bundle = new Bundle();
			videoHeight = bmp.getHeight();
			videoWidth = bmp.getWidth();
			bundle.putInt("avChannel", avChannel);
			sendMessage(STS_RECEIVE_FRAME_DATA, bundle);
		}

		@Override
		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int format, byte[] realData, boolean isIframe, int pre) {
			sendMessage(STS_RECEIVE_FRAME_FOR_CODEC, new Bundle());
		}

		@Override
		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putLong("bitRate", bitRate);
			bundle.putInt("frameRate", frameRate);
			bundle.putInt("onlineNm", onlineNm);
			bundle.putInt("frameCount", frameCount);
			bundle.putInt("incompleteFrameCount", incompleteFrameCount);
			sendMessage(STS_CHANGE_CHANNEL_STREAMINFO, bundle);
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			this.state = "online";
			switch (avIOCtrlMsgType) {
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP : {
					// 设备基本信息
					freeSize = Packet.byteArrayToInt_Little(data, 44); // 空闲空间
					totleSize = Packet.byteArrayToInt_Little(data, 40); // 总空间
					
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP : {
					// 获取wifi 信息
					int wifiCount = Packet.byteArrayToInt_Little(data, 0);
					int wifiStructSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
					wifiList = new JSONArray();
					if (wifiCount > 0 && data.length >= 40) {
						int lead = 4;
						for (int i = 0; i < wifiCount && i * wifiStructSize + lead + 36 <= data.length; i++) {
							JSONObject obj = new JSONObject();
							byte[] ssid = new byte[32];
							System.arraycopy(data, i * wifiStructSize + lead, ssid, 0, 32);
							try {
								obj.put("ssid", getStringFromByte(ssid));
								obj.put("status", data[i * wifiStructSize + lead + 35]); //wifi 连接状态
								obj.put("wifiInfo", new AVIOCTRLDEFs.SWifiAp(ssid,
									data[i * wifiStructSize + lead + 32],
									data[i * wifiStructSize + lead + 33],
									data[i * wifiStructSize + lead + 34],
									data[i * wifiStructSize + lead + 35]));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							wifiList.put(obj);
						}
					}
					
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP : {
					// 获取设备的时区信息
					try {
						// Decodes the whole payload as UTF-8, including any trailing zero bytes.
						timezone = new String(data, 0, data.length, "utf-8");
					} catch (UnsupportedEncodingException e) {
						timezone = "unknow";
					}
					
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP : {
					// 取得Camera 录像设置信息
					recordType = Packet.byteArrayToInt_Little(data, 4);
					
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP : {
					// 移动检测
					int sen = Packet.byteArrayToInt_Little(data, 4);
					if (sen == 0) {
						motionDetection = 0;
					} else if (sen > 0 && sen <= 35) {
						motionDetection = 1; // Low
					} else if (sen > 35 && sen <= 65) {
						motionDetection = 2; // middle
					} else if (sen > 65 && sen <= 95) {
						motionDetection = 3; // hight
					} else if (sen > 95) {
						motionDetection = 4; // very hight
					}
				
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP : {
					// 修改密码结果
					if (data[0] == 0) {
						setUpgradePasswordResult("success");
					} else {
						setUpgradePasswordResult("fail");
					}
					
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP : {
					// 录像事件列表
					doSearchRecordList(camera, avChannel, avIOCtrlMsgType, data);
				  	
					break;
				}
				default :
					break;
			}
			
			sendMessage(avIOCtrlMsgType, bundle);
		}
		
		/**
		 * Decodes up to the first zero byte as UTF-8. With no zero byte, each byte is appended as
		 * a char cast instead.
		 */
		private String getStringFromByte(byte[] data) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < data.length; i++) {
				if(data[i] == 0) {
					try {
						return new String(data, 0, i, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				}
				
				sb.append((char)data[i]);
			}
			
			return sb.toString();
		}
		
		/**
		 * Acts only while a search is active. It reads the end flag at byte 9 and the event count
		 * at byte 10, then reads events from offset 12, each eventLength bytes long: an 8-byte
		 * time, then type, then status. Events from several replies accumulate in list, and an end
		 * flag of 1 finishes the search and hands list to the callback. For example, with a count
		 * of 3, events start at 12, 12+eventLength and 12+2*eventLength.
		 */
		private synchronized void doSearchRecordList(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			if(data.length >= 12 && list != null && searchEventCall != null) {
				int endFlag = data[9];
				int total = data[10];
				
				if(total > 0) {
					int lead = 12;
					int eventLength = AVIOCTRLDEFs.SAvEvent.getTotalSize();
					for(int i = 0; i < total && i * eventLength + lead + 10 <= data.length; i++) {
						byte[] t = new byte[8];
						System.arraycopy(data, i * eventLength + lead, t, 0, 8);
						AVIOCTRLDEFs.STimeDay time = new AVIOCTRLDEFs.STimeDay(t);
						byte type = data[i * eventLength + lead + 8];
						byte status = data[i * eventLength + lead + 9];
						
						RemoteEvent event = new RemoteEvent(time, type, status);
						list.add(event);
					}
				}
				
				if(endFlag == 1) {
					stopSearchSDRecord();
				}
			}
		}
		
		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
			Bundle bundle = new Bundle();
			sendMessage(resultCode, bundle);
		}

		/**
		 * State is updated before the handler check, so it stays current even when no handler is
		 * attached; the bundle is attached only when non-null.
		 */
		private void sendMessage(int resultCode, Bundle bundle) {
			localCheck(resultCode, bundle);
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = resultCode;
				
				if (bundle != null) {
					msg.setData(bundle);
				}
				
				handler.sendMessage(msg);
			}
		}
		
		public void sendIOCtl(int type, byte[] data) {
			mCamera.sendIOCtrl(getChannel(), type, data);
		}
		
		// 根据连接状态码更新状态
		private void localCheck(int resultCode, Bundle bundle) {
			switch (resultCode) {
				case 1 : {
					state = "connecting";
					break;
				}
				case 2 : {
					state = "online";
					setPasswordError(false);
					break;
				}
				case 3 : {
					state = "offline";
					break;
				}
				case 4 : {
					state = "unknow";
					break;
				}
				case 5 : {
					state = "pwdError";
					setPasswordError(true);
					break;
				}
				case 6 : {
					state = "offline";
					break;
				}
				case 8 : {
					state = "offline";
					break;
				}
				case 7 : {
					state = "unknow";
					break;
				}
				default :
					break;
			}
		}
		
		public int getVideoWidth() {
			return this.videoWidth;
		}

		public int getVideoHeight() {
			return this.videoHeight;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}
		
		public boolean isSeasonConnected() {
			return mCamera.isSessionConnected();
		}
		
		public boolean isChannelConnected() {
			return mCamera.isChannelConnected(channel);
		}

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
			if(mCamera != null) {
				mCamera.setName(deviceName);
			}
		}
		
		/**
		 * Follows the same send-then-wait pattern as generalCommonInfos. The Wi-Fi list reply must
		 * arrive before setWifiPassword can find a network.
		 */
		public void generalSettingInfo() {
			connect();
			
			// 取得周边可用Wifi 列表
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, 
					AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
			
			// 取得设备时区
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
			
			// 取得设备基本信息
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		}
		
		public void generalWifiInfo() {
			connect();
			
			// 取得周边可用Wifi 列表
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, 
					AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
		}
		
		/**
		 * Looks up the SWifiAp object cached by the last Wi-Fi list reply; with duplicate SSIDs,
		 * the last match wins. Throws when the SSID is not in that list. The password is encoded
		 * with the platform default charset.
		 */
		public void setWifiPassword(String ssid, String pwd) throws Exception {
			AVIOCTRLDEFs.SWifiAp ap = null;
			
			for(int i = 0; i < wifiList.length(); i++) {
				if(ssid.equals(wifiList.getJSONObject(i).getString("ssid"))) {
					ap = (AVIOCTRLDEFs.SWifiAp) wifiList.getJSONObject(i).get("wifiInfo");
				}
			}
			
			if(ap == null) {
				throw new Exception("Not set Wifi");
			}
			
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ap.ssid, 
								pwd.getBytes(), ap.mode, ap.enctype));
		}
		
		/**
		 * Types 0-3 are sent unchanged; any other value is sent as 0.
		 */
		public void setRecordType(int type) {
			int rd = 0;
			
			if(type == 0) {
				rd = 0;
			} else if(type == 1) {
				rd = 1;
			} else if(type == 2) {
				rd = 2;
			} else if(type == 3) {
				rd = 3;
			}
			
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(channel, rd));
		}
		
		/**
		 * Turns level 0-4 into the sensitivity sent to the camera: 0, 25, 50, 75 or 100. Any other
		 * value sends 0.
		 */
		public void setMotionDetection(int type) {
			int md = 0;
			
			if(type == 0) {
				md = 0;
			} else if(type == 1) {
				md = 25;
			} else if(type == 2) {
				md = 50;
			} else if(type == 3) {
				md = 75;
			} else if(type == 4) {
				md = 100;
			}
			
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(channel, md));
		}
		
		public void formatSDCard() {
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0));
		}
		
		/**
		 * State of the running event search. Both fields are non-null only between searchSDRecord
		 * and stopSearchSDRecord, and doSearchRecordList ignores replies at other times.
		 */
		List<RemoteEvent> list;
		CommonCallBack<List<RemoteEvent>> searchEventCall;
		
		/**
		 * Finishes any running search first, handing its partial list to its own callback. It then
		 * starts a fresh list and sends the query for the time range.
		 */
		public synchronized void searchSDRecord(long startTime, long endTime, CommonCallBack<List<RemoteEvent>> call) {
			if(searchEventCall != null) {
				stopSearchSDRecord();
			}
			
			if(list != null) {
				list = null;
			}
			
			list = new ArrayList<RemoteEvent>();
			searchEventCall = call;
			
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, 
					AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(channel, startTime, endTime, (byte)0, (byte)0));
		}
		
		/**
		 * Delivers the collected list to the callback, then clears both fields, so each search's
		 * callback fires at most once.
		 */
		public synchronized void stopSearchSDRecord() {
			if(searchEventCall != null) {
				searchEventCall.callback(list);
			}
			
			list = null;
			searchEventCall = null;
		}
		
		/**
		 * Clears the result to null so a caller can tell a pending change apart from the "success"
		 * or "fail" set by the reply.
		 */
		public void changeIPCamPassword(String pwd, String newpwd) {
			setUpgradePasswordResult(null);
			
			sendIOCtrl(
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(pwd, newpwd));
		}

		public int getFreeSize() {
			return freeSize;
		}

		public int getTotleSize() {
			return totleSize;
		}

		public JSONArray getWifiList() {
			return wifiList;
		}

		public String getTimezone() {
			return timezone;
		}

		public int getRecordType() {
			return recordType;
		}

		public int getMotionDetection() {
			return motionDetection;
		}

		public String getUpgradePasswordResult() {
			return upgradePasswordResult;
		}

		public void setUpgradePasswordResult(String upgradePasswordResult) {
			this.upgradePasswordResult = upgradePasswordResult;
		}

		public boolean isPasswordError() {
			return passwordError;
		}

		public void setPasswordError(boolean passwordError) {
			this.passwordError = passwordError;
		}
	}
}
