// Stand-in for the cameras behind the TUTK IOTC SDK: simulated devices read from the JSON file that the System
// property tutk.cameras names (see stubs/data/cameras.json). Each checks logins and answers the IO controls this
// app sends with the SDK's response types and byte layouts, built from its own data; settings it is given are kept.
// Once loaded they hear the camera Wi-Fi smart connection on loopback UDP port SMART_PORT (7020, the port the
// libHiSmartWifiSet stand-in stubs/native/HiSmartWifiSet.c sends to): each camera in range of that SSID joins it.
package com.tutk.IOTC;

import static com.tutk.IOTC.AVIOCTRLDEFs.*;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimCamera {
	private static final int EVENTS_PER_ANSWER = 8;
	/** Where HiSmartWifiSet.c sends the smart connection: SSID (32 bytes), password (64), auth mode (1). */
	static final int SMART_PORT = 7020;
	private static DatagramSocket smartConnection;
	private static String loadedPath;
	private static List<SimCamera> cameras = new ArrayList<SimCamera>();

	final String uid;
	final String ip;
	final int port;
	final int width;
	final int height;
	private final String user;
	private String password;
	private final String model;
	private final String timeZone;
	private final int audioFormat;
	private final int totalMB;
	private int freeMB;
	private String wifi;
	private final JSONArray networks;
	/** {UTC millis, type, status} */
	private final List<long[]> events = new ArrayList<long[]>();
	private int recordType;
	private int sensitivity;
	private int playChannel = -1;
	private final Set<Camera> viewers = new HashSet<Camera>();
	private final List<Integer> requests = new ArrayList<Integer>();
	private final Map<Integer, byte[]> lastRequests = new HashMap<Integer, byte[]>();

	private SimCamera(JSONObject o) throws Exception {
		uid = o.getString("uid");
		user = o.getString("user");
		password = o.getString("password");
		model = o.getString("model");
		ip = o.getString("ip");
		port = o.getInt("port");
		totalMB = o.getInt("totalMB");
		freeMB = o.getInt("freeMB");
		timeZone = o.getString("timeZone");
		audioFormat = o.getInt("audioFormat");
		width = o.getInt("width");
		height = o.getInt("height");
		wifi = o.getString("wifi");
		networks = o.getJSONArray("networks");
		recordType = o.getInt("recordType");
		sensitivity = o.getInt("sensitivity");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray ev = o.getJSONArray("events");
		for (int i = 0; i < ev.length(); i++) {
			JSONObject e = ev.getJSONObject(i);
			events.add(new long[] { f.parse(e.getString("time")).getTime(), e.getInt("type"), e.getInt("status") });
		}
	}

	/** The cameras of the file tutk.cameras names, read again when it names another file; none without it. */
	static synchronized List<SimCamera> all() {
		String path = System.getProperty("tutk.cameras");
		if (path != null && !path.equals(loadedPath)) {
			loadedPath = path;
			List<SimCamera> read = new ArrayList<SimCamera>();
			try {
				JSONArray list = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
				for (int i = 0; i < list.length(); i++) {
					read.add(new SimCamera(list.getJSONObject(i)));
				}
			} catch (Exception e) {
				throw new IllegalStateException("tutk.cameras: " + path, e);
			}
			cameras = read;
			if (smartConnection == null) {
				hearSmartConnection();
			}
		}
		return cameras;
	}

	private static void hearSmartConnection() {
		try {
			smartConnection = new DatagramSocket(SMART_PORT, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new IllegalStateException("smart connection port " + SMART_PORT, e);
		}
		Thread t = new Thread(() -> {
			byte[] d = new byte[32 + 64 + 1];
			while (true) {
				try {
					smartConnection.receive(new DatagramPacket(d, d.length));
				} catch (IOException e) {
					return;
				}
				String ssid = text(d, 0, 32);
				for (SimCamera c : all()) {
					c.join(ssid);
				}
			}
		}, "SimCamera-smart-connection");
		t.setDaemon(true);
		t.start();
	}

	/** The simulated camera with that uid, or null. */
	public static SimCamera find(String uid) {
		for (SimCamera c : all()) {
			if (c.uid.equals(uid)) {
				return c;
			}
		}
		return null;
	}

	/** IO control types this camera received, in order. */
	public synchronized List<Integer> requests() {
		return new ArrayList<Integer>(requests);
	}

	/** Payload of the last IO control of that type, or null. */
	public synchronized byte[] lastRequest(int type) {
		return lastRequests.get(type);
	}

	/** Channel state code for a login: 2 connected, 5 wrong account or password, 8 no playback on that channel. */
	synchronized int login(Camera client, int avChannel, String account, String pass) {
		if (!user.equals(account) || !password.equals(pass)) {
			return 5;
		}
		if (avChannel != 0 && avChannel != playChannel) {
			return 8;
		}
		if (avChannel == 0) {
			viewers.add(client);
		}
		return 2;
	}

	synchronized void leave(Camera client, int avChannel) {
		if (avChannel == 0) {
			viewers.remove(client);
		}
	}

	synchronized int viewers() {
		return viewers.size();
	}

	/** The answers ({type, payload}) to one IO control; none for those the SDK has no response to. */
	synchronized List<Object[]> answer(int avChannel, int type, byte[] d) {
		requests.add(type);
		lastRequests.put(type, d.clone());
		switch (type) {
			case IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ:
				return one(IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP, ints(avChannel, 0));
			case IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ:
				// count, then {index short, channel short}
				return one(IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP, ints(1, 0));
			case IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ:
				// channel, codec, sample rate, data bits, channels, AV channel
				return one(IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP, ints(avChannel, audioFormat, 0));
			case IOTYPE_USER_IPCAM_DEVINFO_REQ: {
				// model 16, vendor 16, version, channel, total MB, free MB, 8 reserved
				byte[] r = new byte[56];
				byte[] m = model.getBytes(StandardCharsets.UTF_8);
				System.arraycopy(m, 0, r, 0, Math.min(m.length, 16));
				System.arraycopy(ints(1, avChannel, totalMB, freeMB), 0, r, 32, 16);
				return one(IOTYPE_USER_IPCAM_DEVINFO_RESP, r);
			}
			case IOTYPE_USER_IPCAM_SETPASSWORD_REQ: {
				boolean ok = password.equals(text(d, 0, 32));
				if (ok) {
					password = text(d, 32, 32);
				}
				return one(IOTYPE_USER_IPCAM_SETPASSWORD_RESP, ints(ok ? 0 : -1, 0));
			}
			case IOTYPE_USER_IPCAM_LISTWIFIAP_REQ: {
				// count, then SWifiAp entries; status 1 marks the network the camera is on
				byte[] r = new byte[4 + networks.length() * SWifiAp.getTotalSize()];
				System.arraycopy(Packet.intToByteArray_Little(networks.length()), 0, r, 0, 4);
				for (int i = 0; i < networks.length(); i++) {
					JSONObject n = networks.optJSONObject(i);
					int at = 4 + i * SWifiAp.getTotalSize();
					byte[] ssid = n.optString("ssid").getBytes(StandardCharsets.UTF_8);
					System.arraycopy(ssid, 0, r, at, Math.min(ssid.length, 32));
					r[at + 32] = (byte) n.optInt("mode");
					r[at + 33] = (byte) n.optInt("enctype");
					r[at + 34] = (byte) n.optInt("signal");
					r[at + 35] = (byte) (wifi.equals(n.optString("ssid")) ? 1 : 0);
				}
				return one(IOTYPE_USER_IPCAM_LISTWIFIAP_RESP, r);
			}
			case IOTYPE_USER_IPCAM_SETWIFI_REQ:
				return one(IOTYPE_USER_IPCAM_SETWIFI_RESP, ints(join(text(d, 0, 32)) ? 0 : 1, 0));
			case IOTYPE_USER_IPCAM_SETRECORD_REQ:
				recordType = Packet.byteArrayToInt_Little(d, 4);
				return one(IOTYPE_USER_IPCAM_SETRECORD_RESP, ints(0, 0));
			case IOTYPE_USER_IPCAM_GETRECORD_REQ:
				return one(IOTYPE_USER_IPCAM_GETRECORD_RESP, ints(avChannel, recordType, 0));
			case IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ:
				sensitivity = Packet.byteArrayToInt_Little(d, 4);
				return one(IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP, ints(0, 0));
			case IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ:
				return one(IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP, ints(avChannel, sensitivity));
			case IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ:
				// formatting erases the recorded events
				freeMB = totalMB;
				events.clear();
				return one(IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP, ints(Packet.byteArrayToInt_Little(d, 0), 0));
			case IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ:
				// the app reads this answer as the zone's text
				return one(IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP, timeZone.getBytes(StandardCharsets.UTF_8));
			case IOTYPE_USER_IPCAM_LISTEVENT_REQ:
				return listEvents(avChannel, d);
			case IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL: {
				int command = Packet.byteArrayToInt_Little(d, 4);
				int result = 0;
				if (command == AVIOCTRL_RECORD_PLAY_START) {
					long at = new STimeDay(Arrays.copyOfRange(d, 12, 20)).getTimeInMillis();
					result = -1;
					for (long[] e : events) {
						if (e[0] == at) {
							playChannel = result = 1;
						}
					}
				} else if (command == AVIOCTRL_RECORD_PLAY_STOP) {
					playChannel = -1;
				}
				return one(IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, ints(command, result, 0));
			}
			case IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ:
				return one(IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP, ints(avChannel, 0));
			default:
				return Collections.emptyList();
		}
	}

	/** Joins the network of that SSID if it is among this camera's networks; false if not. */
	private synchronized boolean join(String ssid) {
		boolean known = false;
		for (int i = 0; i < networks.length(); i++) {
			known |= ssid.equals(networks.optJSONObject(i).optString("ssid"));
		}
		if (known) {
			wifi = ssid;
		}
		return known;
	}

	/**
	 * Events between the request's start and end (UTC, inclusive) of its type (0: all), EVENTS_PER_ANSWER per
	 * answer: channel, total, index, end flag, count, reserved, then SAvEvent entries.
	 */
	private List<Object[]> listEvents(int avChannel, byte[] d) {
		long start = new STimeDay(Arrays.copyOfRange(d, 4, 12)).getTimeInMillis();
		long end = new STimeDay(Arrays.copyOfRange(d, 12, 20)).getTimeInMillis();
		List<long[]> found = new ArrayList<long[]>();
		for (long[] e : events) {
			if (e[0] >= start && e[0] <= end && (d[20] == 0 || d[20] == e[1])) {
				found.add(e);
			}
		}
		List<Object[]> answers = new ArrayList<Object[]>();
		for (int index = 0; index == 0 || index * EVENTS_PER_ANSWER < found.size(); index++) {
			int count = Math.min(EVENTS_PER_ANSWER, found.size() - index * EVENTS_PER_ANSWER);
			byte[] r = new byte[12 + count * SAvEvent.getTotalSize()];
			System.arraycopy(ints(avChannel, found.size()), 0, r, 0, 8);
			r[8] = (byte) index;
			r[9] = (byte) ((index + 1) * EVENTS_PER_ANSWER >= found.size() ? 1 : 0);
			r[10] = (byte) count;
			for (int i = 0; i < count; i++) {
				long[] e = found.get(index * EVENTS_PER_ANSWER + i);
				int at = 12 + i * SAvEvent.getTotalSize();
				System.arraycopy(STimeDay.parseContent(e[0]), 0, r, at, 8);
				r[at + 8] = (byte) e[1];
				r[at + 9] = (byte) e[2];
			}
			answers.add(new Object[] { IOTYPE_USER_IPCAM_LISTEVENT_RESP, r });
		}
		return answers;
	}

	private static List<Object[]> one(int type, byte[] payload) {
		return Collections.singletonList(new Object[] { type, payload });
	}

	private static byte[] ints(int... values) {
		byte[] buf = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, buf, i * 4, 4);
		}
		return buf;
	}

	/** Zero-terminated UTF-8 text of a fixed-size field. */
	private static String text(byte[] d, int from, int size) {
		int end = from;
		while (end < from + size && d[end] != 0) {
			end++;
		}
		return new String(d, from, end - from, StandardCharsets.UTF_8);
	}
}
