// Stand-in for the TUTK IOTC SDK's IOTCAPIs: version and session check against the simulated sessions.
package com.tutk.IOTC;

public class IOTCAPIs {
	public static final int IOTC_ER_NoERROR = 0;
	public static final int IOTC_ER_INVALID_SID = -14;

	/** Stand-in version 1.0.0.0 (big-endian bytes in one int, as the SDK gives it). */
	public static void IOTC_Get_Version(int[] version) {
		version[0] = 1 << 24;
	}

	public static int IOTC_Session_Check(int sid, St_SInfo info) {
		return Camera.isSessionAlive(sid) ? IOTC_ER_NoERROR : IOTC_ER_INVALID_SID;
	}
}
