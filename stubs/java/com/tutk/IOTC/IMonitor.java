// Stand-in for the TUTK IOTC SDK's IMonitor: a view that shows the frames of one camera channel.
package com.tutk.IOTC;

import android.view.MotionEvent;
import android.view.View;

public interface IMonitor {
	void attachCamera(Camera camera, int avChannel);

	void deattachCamera();

	void setMaxZoom(float maxZoom);

	void enableDither(boolean dither);

	void SetOnMonitorClickListener(MonitorClickListener listener);

	void setMediaCodecListener(MediaCodecListener listener);

	void cleanFrameQueue();

	void resetCodec();

	void HorizontalScrollTouch(View view, MotionEvent event);
}
