// Stand-in for the TUTK IOTC SDK's MediaCodecListener: hardware decoding unavailable, pinch zoom of a monitor.
package com.tutk.IOTC;

public interface MediaCodecListener {
	void Unavailable();

	void zoomSurface(float scale);
}
