// Stand-in for the TUTK IOTC SDK's MediaCodecMonitor (hardware decoding): a SurfaceView showing the attached
// channel's frames; its video size is the size of the last frame.
package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;

public class MediaCodecMonitor extends SimMonitor {
	public MediaCodecMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}
}
