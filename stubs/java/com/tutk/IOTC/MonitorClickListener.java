// Stand-in for the TUTK IOTC SDK's MonitorClickListener: a tap on a monitor.
package com.tutk.IOTC;

public interface MonitorClickListener {
	void OnClick();
}
