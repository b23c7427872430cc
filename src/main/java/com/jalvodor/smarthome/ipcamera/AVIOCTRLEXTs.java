/*
 * Builds little-endian request payloads for two camera IO-control commands, alongside their
 * request and response type codes. Each nested class mirrors a request struct, but its static
 * parseContent writes the bytes directly from arguments and does not read the instance fields.
 */
package com.jalvodor.smarthome.ipcamera;

import com.tutk.IOTC.Packet;

public class AVIOCTRLEXTs {
	// IOTYPE- set brightness
	public final static int IOTYPE_BRIGHT_SETBRIGHT_REQ = 0x0604;
	public final static int IOTYPE_BRIGHT_SETBRIGHT_RESP = 0x0605;

	// IOTYPE- set image param
	public static final int IOTYPE_USER_IPCAM_SET_IMAGE_PARAM_REQ = 0x800;
	public static final int IOTYPE_USER_IPCAM_SET_IMAGE_PARAM_RESP = 0x801;
	
	public static class SMsgAVIoctrlSetBrightReq {
		int channel; // video channel
		byte bright;
		byte[] reserved = new byte[3];

		/**
		 * Produces 8 bytes: channel as a little-endian int in bytes 0-3, bright at byte 4, and
		 * bytes 5-7 left zero as the reserved area.
		 */
		public static byte[] parseContent(int channel, byte bright) {
			byte[] buf = new byte[8];

			byte[] ch = Packet.intToByteArray_Little(channel);
			System.arraycopy(ch, 0, buf, 0, 4);
			buf[4] = bright;

			return buf;
		}
	}

	public static class SMsgAVIoctrlSetImageParamReq {
		public int channel;
		public int brightness;
		public int saturation;
		public int contrast;
		public int _default;
		public byte[] reserved = new byte[16];

		/**
		 * Produces 36 bytes: five little-endian ints at offsets 0, 4, 8, 12 and 16, then a
		 * zero-filled 16-byte reserved block at 20-35. For example, channel 1 becomes 01 00 00 00
		 * at the start.
		 */
		public static byte[] parseContent(int channel, int brightness,
				int saturation, int contrast, int _default) {
			byte[] buf = new byte[36];

			byte[] ch = Packet.intToByteArray_Little(channel);
			System.arraycopy(ch, 0, buf, 0, 4);

			byte[] br = Packet.intToByteArray_Little(brightness);
			System.arraycopy(br, 0, buf, 4, 4);

			byte[] st = Packet.intToByteArray_Little(saturation);
			System.arraycopy(st, 0, buf, 8, 4);

			byte[] co = Packet.intToByteArray_Little(contrast);
			System.arraycopy(co, 0, buf, 12, 4);

			byte[] de = Packet.intToByteArray_Little(_default);
			System.arraycopy(de, 0, buf, 16, 4);

			byte[] re = new byte[16];
			System.arraycopy(re, 0, buf, 20, 16);

			return buf;
		}
	}
}
