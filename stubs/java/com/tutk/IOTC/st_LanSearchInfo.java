// Stand-in for the TUTK IOTC SDK's st_LanSearchInfo: one device found by Camera.SearchLAN.
package com.tutk.IOTC;

public class st_LanSearchInfo {
	public byte[] UID;
	public byte[] IP;
	public int port;
}
