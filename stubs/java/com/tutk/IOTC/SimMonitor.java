// Stand-in for the TUTK IOTC SDK's monitors (common part of Monitor and MediaCodecMonitor): a SurfaceView that
// draws each frame of the camera channel attached to it and tells a tap.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

abstract class SimMonitor extends SurfaceView implements IMonitor {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Camera camera;
	private MonitorClickListener clickListener;
	volatile int videoWidth;
	volatile int videoHeight;

	SimMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(v -> {
			if (clickListener != null) {
				clickListener.OnClick();
			}
		});
	}

	/** The size the app gives it in its layout params, also inside a scroller that measures its width unbounded. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getLayoutParams() != null && getLayoutParams().width > 0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void attachCamera(Camera camera, int avChannel) {
		deattachCamera();
		this.camera = camera;
		camera.attach(this, avChannel);
	}

	@Override
	public void deattachCamera() {
		if (camera != null) {
			camera.detach(this);
			camera = null;
		}
	}

	/** A plain renderer: it does not zoom. */
	@Override
	public void setMaxZoom(float maxZoom) {
	}

	@Override
	public void enableDither(boolean dither) {
		paint.setDither(dither);
	}

	@Override
	public void SetOnMonitorClickListener(MonitorClickListener listener) {
		clickListener = listener;
	}

	/** Nothing to tell it: hardware decoding is never unavailable and there is no zoom. */
	@Override
	public void setMediaCodecListener(MediaCodecListener listener) {
	}

	/** Frames are drawn as they come: there is no queue to clear. */
	@Override
	public void cleanFrameQueue() {
	}

	/** The next frame sets the video size again. */
	@Override
	public void resetCodec() {
		videoWidth = 0;
		videoHeight = 0;
	}

	/** No pinch zoom. */
	@Override
	public void HorizontalScrollTouch(View view, MotionEvent event) {
	}

	void show(Bitmap frame) {
		videoWidth = frame.getWidth();
		videoHeight = frame.getHeight();
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}
}
