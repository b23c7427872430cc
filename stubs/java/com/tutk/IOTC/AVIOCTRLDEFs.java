// Stand-in for the TUTK IOTC SDK's AVIOCTRLDEFs: IO control types and the byte layouts of the payloads this
// app builds or reads (little-endian, as the SDK's C structs).
package com.tutk.IOTC;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Each nested class turns request fields into a byte array for an IO control of the matching type,
 * so callers pair one of the constants above with one of these payloads. Most requests start from
 * channelAnd, which zeroes a buffer of the struct's size and puts the channel (or, for the time
 * zone request, the size 268 itself) in its first four bytes before the caller fills the rest
 * through Packet's little-endian helpers. STimeDay converts between epoch milliseconds and its
 * 8-byte UTC form, giving the month as 1 to 12 and taking the weekday from Calendar, and the event
 * list request embeds two of these blocks. String and byte fields are cut to 32 bytes and padded
 * with zeros, and SWifiAp and SAvEvent give only the entry sizes used to walk list answers.
 */
public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x0300;
	public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x0301;
	public static final int IOTYPE_USER_IPCAM_SPEAKERSTART = 0x0350;
	public static final int IOTYPE_USER_IPCAM_SPEAKERSTOP = 0x0351;
	public static final int IOTYPE_USER_IPCAM_SETRECORD_REQ = 0x0310;
	public static final int IOTYPE_USER_IPCAM_SETRECORD_RESP = 0x0311;
	public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 0x0312;
	public static final int IOTYPE_USER_IPCAM_GETRECORD_RESP = 0x0313;
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 0x0318;
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 0x0319;
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL = 0x031A;
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 0x031B;
	public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 0x0320;
	public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP = 0x0321;
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 0x0324;
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 0x0325;
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 0x0326;
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 0x0327;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 0x0328;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 0x0329;
	public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 0x032A;
	public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 0x032B;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x0330;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 0x0331;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 0x0332;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 0x0333;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 0x0340;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 0x0341;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 0x0342;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 0x0343;
	public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ = 0x0370;
	public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP = 0x0371;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 0x0380;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP = 0x0381;
	public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ = 0x03A0;
	public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP = 0x03A1;

	public static final int AVIOCTRL_RECORD_PLAY_STOP = 0x01;
	public static final int AVIOCTRL_RECORD_PLAY_START = 0x10;

	private static byte[] channelAnd(int size, int channel) {
		byte[] buf = new byte[size];
		System.arraycopy(Packet.intToByteArray_Little(channel), 0, buf, 0, 4);
		return buf;
	}

	/** channel int, quality byte, 3 reserved. */
	public static class SMsgAVIoctrlSetStreamCtrlReq {
		public static byte[] parseContent(int channel, byte quality) {
			byte[] buf = channelAnd(8, channel);
			buf[4] = quality;
			return buf;
		}
	}

	/** 4 reserved bytes. */
	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** 4 reserved bytes. */
	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** channel int, 4 reserved. */
	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}

	/** cbSize int, isSupportTimeZone int, GMT difference int, 256 bytes of zone name: 268 bytes. */
	public static class SMsgAVIoctrlTimeZone {
		public static byte[] parseContent() {
			return channelAnd(268, 268);
		}
	}

	/** channel int, 4 reserved. */
	public static class SMsgAVIoctrlGetMotionDetectReq {
		public static byte[] parseContent(int channel) {
			return channelAnd(8, channel);
		}
	}

	/** channel int, sensitivity int (0-100). */
	public static class SMsgAVIoctrlSetMotionDetectReq {
		public static byte[] parseContent(int channel, int sensitivity) {
			byte[] buf = channelAnd(8, channel);
			System.arraycopy(Packet.intToByteArray_Little(sensitivity), 0, buf, 4, 4);
			return buf;
		}
	}

	/** channel int, record type int, 4 reserved. */
	public static class SMsgAVIoctrlSetRecordReq {
		public static byte[] parseContent(int channel, int recordType) {
			byte[] buf = channelAnd(12, channel);
			System.arraycopy(Packet.intToByteArray_Little(recordType), 0, buf, 4, 4);
			return buf;
		}
	}

	/** storage int, 4 reserved. */
	public static class SMsgAVIoctrlFormatExtStorageReq {
		public static byte[] parseContent(int storage) {
			return channelAnd(8, storage);
		}
	}

	/** 4 reserved bytes. */
	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** ssid 32, mode, enctype, signal, status: 36 bytes, one entry of the Wi-Fi list answer. */
	public static class SWifiAp {
		public byte[] ssid = new byte[32];
		public byte mode;
		public byte enctype;
		public byte signal;
		public byte status;

		public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
			System.arraycopy(ssid, 0, this.ssid, 0, Math.min(ssid.length, 32));
			this.mode = mode;
			this.enctype = enctype;
			this.signal = signal;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}

		@Override
		public String toString() {
			return "mode=" + mode + " enctype=" + enctype + " signal=" + signal + " status=" + status;
		}
	}

	/** ssid 32, password 32, mode, enctype, 10 reserved: 76 bytes. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] buf = new byte[76];
			System.arraycopy(ssid, 0, buf, 0, Math.min(ssid.length, 32));
			System.arraycopy(password, 0, buf, 32, Math.min(password.length, 32));
			buf[64] = mode;
			buf[65] = enctype;
			return buf;
		}
	}

	/** old password 32, new password 32. */
	public static class SMsgAVIoctrlSetPasswdReq {
		public static byte[] parseContent(String oldPwd, String newPwd) {
			byte[] buf = new byte[64];
			byte[] o = oldPwd.getBytes();
			byte[] n = newPwd.getBytes();
			System.arraycopy(o, 0, buf, 0, Math.min(o.length, 32));
			System.arraycopy(n, 0, buf, 32, Math.min(n.length, 32));
			return buf;
		}
	}

	/** channel int, mode byte (bit 0 horizontal flip, bit 1 vertical flip), 3 reserved. */
	public static class SMsgAVIoctrlSetVideoModeReq {
		public static byte[] parseContent(int channel, byte mode) {
			byte[] buf = channelAnd(8, channel);
			buf[4] = mode;
			return buf;
		}
	}

	/** control, speed, point, limit, aux, channel, 2 reserved: 8 bytes. */
	public static class SMsgAVIoctrlPtzCmd {
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
			return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
		}
	}

	/** year short, month, day, wday, hour, minute, second: 8 bytes, a UTC time. */
	public static class STimeDay {
		public short year;
		public byte month;
		public byte day;
		public byte wday;
		public byte hour;
		public byte minute;
		public byte second;

		public STimeDay(byte[] data) {
			year = Packet.byteArrayToShort_Little(data, 0);
			month = data[2];
			day = data[3];
			wday = data[4];
			hour = data[5];
			minute = data[6];
			second = data[7];
		}

		public static byte[] parseContent(long utcMillis) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(utcMillis);
			byte[] buf = new byte[8];
			System.arraycopy(Packet.shortToByteArray_Little((short) cal.get(Calendar.YEAR)), 0, buf, 0, 2);
			buf[2] = (byte) (cal.get(Calendar.MONTH) + 1);
			buf[3] = (byte) cal.get(Calendar.DAY_OF_MONTH);
			buf[4] = (byte) cal.get(Calendar.DAY_OF_WEEK);
			buf[5] = (byte) cal.get(Calendar.HOUR_OF_DAY);
			buf[6] = (byte) cal.get(Calendar.MINUTE);
			buf[7] = (byte) cal.get(Calendar.SECOND);
			return buf;
		}

		public byte[] toByteArray() {
			byte[] y = Packet.shortToByteArray_Little(year);
			return new byte[] { y[0], y[1], month, day, wday, hour, minute, second };
		}

		public long getTimeInMillis() {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.clear();
			cal.set(year, month - 1, day, hour, minute, second);
			return cal.getTimeInMillis();
		}
	}

	/** time 8, event type, status, 2 reserved: 12 bytes, one entry of the event list answer. */
	public static class SAvEvent {
		public static int getTotalSize() {
			return 12;
		}
	}

	/** channel int, start time 8, end time 8, event type, status, 2 reserved: 24 bytes. */
	public static class SMsgAVIoctrlListEventReq {
		public static byte[] parseConent(int channel, long startUTCTime, long endUTCTime, byte event, byte status) {
			byte[] buf = channelAnd(24, channel);
			System.arraycopy(STimeDay.parseContent(startUTCTime), 0, buf, 4, 8);
			System.arraycopy(STimeDay.parseContent(endUTCTime), 0, buf, 12, 8);
			buf[20] = event;
			buf[21] = status;
			return buf;
		}
	}

	/** channel int, command int, param int, time 8, 4 reserved: 24 bytes. */
	public static class SMsgAVIoctrlPlayRecord {
		public static byte[] parseContent(int channel, int command, int param, byte[] time) {
			byte[] buf = channelAnd(24, channel);
			System.arraycopy(Packet.intToByteArray_Little(command), 0, buf, 4, 4);
			System.arraycopy(Packet.intToByteArray_Little(param), 0, buf, 8, 4);
			System.arraycopy(time, 0, buf, 12, 8);
			return buf;
		}
	}
}
