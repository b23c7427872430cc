// Stand-in for the TUTK IOTC SDK's Monitor (software decoding): a SurfaceView showing the attached channel's frames.
package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;

public class Monitor extends SimMonitor {
	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
