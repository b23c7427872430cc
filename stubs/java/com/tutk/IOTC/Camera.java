// Stand-in for the TUTK IOTC SDK's Camera: a client of the simulated cameras in SimCamera. Sessions and AV
// channels connect on a background thread and report their states (1 connecting, 2 connected, 4 unknown
// device, 5 wrong password) to the listeners; IO controls are answered by the device on that thread; a shown
// channel gives plain frames (Bitmaps of the video size) to the attached monitors and the listeners.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Camera {
	private static final int FRAME_MS = 200;
	private static final int FPS = 1000 / FRAME_MS;
	private static final int MEDIA_CODEC_VIDEO_H264 = 78;
	private static final AtomicInteger nextSid = new AtomicInteger();
	private static final Set<Integer> liveSessions = ConcurrentHashMap.newKeySet();

	public boolean mEnableDither = true;
	protected CameraListener mCameraListener;
	private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final Map<SimMonitor, Integer> monitors = new ConcurrentHashMap<SimMonitor, Integer>();
	/** Started channels: false while starting, true once connected. */
	private final Map<Integer, Boolean> channels = new ConcurrentHashMap<Integer, Boolean>();
	private final Map<Integer, Show> shows = new ConcurrentHashMap<Integer, Show>();
	private final ThreadPoolExecutor worker;
	private String uid;
	private volatile SimCamera device;
	private volatile int sid = -1;
	private boolean connecting;
	/** Bumped by disconnect, so work queued for an earlier session is dropped. */
	private int gen;

	public Camera() {
		worker = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread t = new Thread(r, "IOTC-session");
			t.setDaemon(true);
			return t;
		});
		worker.allowCoreThreadTimeOut(true);
	}

	/**
	 * The SDK's init starts its native IOTC and AV modules, while this one only reads the
	 * simulated cameras from the file tutk.cameras names.
	 */
	public static void init() {
		SimCamera.all();
	}

	/**
	 * Returns every simulated camera without searching the network, unlike the SDK's LAN search.
	 */
	public static st_LanSearchInfo[] SearchLAN() {
		List<SimCamera> all = SimCamera.all();
		st_LanSearchInfo[] found = new st_LanSearchInfo[all.size()];
		for (int i = 0; i < found.length; i++) {
			found[i] = new st_LanSearchInfo();
			found[i].UID = all.get(i).uid.getBytes();
			found[i].IP = all.get(i).ip.getBytes();
			found[i].port = all.get(i).port;
		}
		return found;
	}

	static boolean isSessionAlive(int sid) {
		return liveSessions.contains(sid);
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		listeners.remove(listener);
	}

	public void SetCameraListener(CameraListener listener) {
		mCameraListener = listener;
	}

	/** Opens the session unless one is open or opening. */
	public void connect(final String uid) {
		final int g;
		synchronized (this) {
			if (connecting || sid >= 0) {
				return;
			}
			connecting = true;
			this.uid = uid;
			g = gen;
		}
		worker.execute(() -> {
			synchronized (this) {
				if (g != gen) {
					return;
				}
			}
			for (IRegisterIOTCListener l : listeners) {
				l.receiveSessionInfo(this, 1);
			}
			SimCamera dev = SimCamera.find(uid);
			synchronized (this) {
				if (g != gen) {
					return;
				}
				connecting = false;
				if (dev != null) {
					device = dev;
					sid = nextSid.incrementAndGet();
					liveSessions.add(sid);
				}
			}
			for (IRegisterIOTCListener l : listeners) {
				l.receiveSessionInfo(this, dev != null ? 2 : 4);
			}
		});
	}

	/** Starts an AV channel once the session is up; does nothing if the channel is started or starting. */
	public void start(final int avChannel, final String viewAccount, final String viewPasswd) {
		final int g;
		synchronized (this) {
			if (channels.containsKey(avChannel)) {
				return;
			}
			channels.put(avChannel, false);
			g = gen;
		}
		worker.execute(() -> {
			int code;
			synchronized (this) {
				if (g != gen) {
					return;
				}
				if (sid < 0) {
					channels.remove(avChannel);
					return;
				}
				code = device.login(this, avChannel, viewAccount, viewPasswd);
				if (code == 2) {
					channels.put(avChannel, true);
				} else {
					channels.remove(avChannel);
				}
			}
			for (IRegisterIOTCListener l : listeners) {
				l.receiveChannelInfo(this, avChannel, code);
			}
		});
	}

	public void stop(int avChannel) {
		stopShow(avChannel);
		synchronized (this) {
			if (channels.remove(avChannel) != null && device != null) {
				device.leave(this, avChannel);
			}
		}
	}

	public void disconnect() {
		for (Integer ch : new ArrayList<Integer>(shows.keySet())) {
			stopShow(ch);
		}
		synchronized (this) {
			gen++;
			for (Integer ch : channels.keySet()) {
				if (device != null) {
					device.leave(this, ch);
				}
			}
			channels.clear();
			liveSessions.remove(sid);
			sid = -1;
			connecting = false;
			device = null;
		}
	}

	public boolean isSessionConnected() {
		return sid >= 0;
	}

	public boolean isChannelConnected(int avChannel) {
		return sid >= 0 && Boolean.TRUE.equals(channels.get(avChannel));
	}

	public int getMSID() {
		return sid;
	}

	/** 2 (LAN) while connected: the simulated cameras are on this machine. */
	public int getSessionMode() {
		return sid >= 0 ? 2 : -1;
	}

	public String getUID() {
		return uid;
	}

	/** Queued behind the session and channel start; dropped if the channel is not connected by then. */
	public void sendIOCtrl(final int avChannel, final int type, final byte[] data) {
		final int g;
		synchronized (this) {
			g = gen;
		}
		worker.execute(() -> {
			SimCamera dev;
			synchronized (this) {
				if (g != gen || !isChannelConnected(avChannel)) {
					return;
				}
				dev = device;
			}
			for (Object[] answer : dev.answer(avChannel, type, data)) {
				for (IRegisterIOTCListener l : listeners) {
					l.receiveIOCtrlData(this, avChannel, (Integer) answer[0], (byte[]) answer[1]);
				}
			}
		});
	}

	/**
	 * Ignores isRecording and only sends the audio-start IO control, so no audio is received or
	 * played.
	 */
	public void startListening(int avChannel, boolean isRecording) {
		sendIOCtrl(avChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, Packet.intToByteArray_Little(avChannel));
	}

	public void stopListening(int avChannel) {
		sendIOCtrl(avChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, Packet.intToByteArray_Little(avChannel));
	}

	public void startSpeaking(int avChannel) {
		sendIOCtrl(avChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, Packet.intToByteArray_Little(avChannel));
	}

	public void stopSpeaking(int avChannel) {
		sendIOCtrl(avChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, Packet.intToByteArray_Little(avChannel));
	}

	/**
	 * avNoClearBuf and isDropFrame are ignored, and frames are plain coloured Bitmaps, so nothing
	 * is decoded.
	 */
	public void startShow(int avChannel, boolean avNoClearBuf, boolean runSoftwareDecode, boolean isDropFrame) {
		synchronized (shows) {
			if (!shows.containsKey(avChannel)) {
				Show show = new Show(avChannel, runSoftwareDecode);
				shows.put(avChannel, show);
				show.start();
			}
		}
	}

	public void stopShow(int avChannel) {
		Show show = shows.remove(avChannel);
		if (show != null) {
			show.running = false;
		}
	}

	void attach(SimMonitor monitor, int avChannel) {
		monitors.put(monitor, avChannel);
	}

	void detach(SimMonitor monitor) {
		monitors.remove(monitor);
	}

	/** Called with every frame shown, before the monitors and listeners get it. */
	protected void onFrame(int avChannel, Bitmap frame) {
	}

	private class Show extends Thread {
		final int ch;
		final boolean soft;
		volatile boolean running = true;
		Bitmap frame;
		int count;

		Show(int ch, boolean soft) {
			super("IOTC-show-" + ch);
			setDaemon(true);
			this.ch = ch;
			this.soft = soft;
		}

		@Override
		public void run() {
			while (running) {
				SimCamera dev = device;
				if (dev != null && isChannelConnected(ch)) {
					frame(dev);
				}
				try {
					Thread.sleep(FRAME_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		private void frame(SimCamera dev) {
			if (frame == null) {
				frame = Bitmap.createBitmap(dev.width, dev.height, Bitmap.Config.ARGB_8888);
			}
			count++;
			frame.eraseColor(Color.rgb(count * 8 & 0xFF, 96, 160));
			onFrame(ch, frame);
			for (Map.Entry<SimMonitor, Integer> m : monitors.entrySet()) {
				if (m.getValue() == ch) {
					m.getKey().show(frame);
				}
			}
			byte[] size = new byte[8];
			System.arraycopy(Packet.intToByteArray_Little(dev.width), 0, size, 0, 4);
			System.arraycopy(Packet.intToByteArray_Little(dev.height), 0, size, 4, 4);
			for (IRegisterIOTCListener l : listeners) {
				if (!running) {
					return;
				}
				if (soft) {
					l.receiveFrameData(Camera.this, ch, frame);
				} else {
					// The media-codec callback gets the 8-byte width and height as its data, not
					// encoded video; with FPS 5, frames 1, 6, 11 and so on are flagged as key
					// frames.
					l.receiveFrameDataForMediaCodec(Camera.this, ch, size, size.length, MEDIA_CODEC_VIDEO_H264, size, count % FPS == 1, 0);
				}
				if (count % FPS == 0) {
					// The bit rate is computed, not measured: a 640 by 480 camera reports
					// 640*480*5/1000 = 1536.
					l.receiveFrameInfo(Camera.this, ch, (long) dev.width * dev.height * FPS / 1000, FPS, dev.viewers(), count, 0);
				}
			}
		}
	}
}
