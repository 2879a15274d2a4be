package com.velvalia.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.P2PDev;

/**
 * The live video view: attached to a camera, it draws the frames the camera hands its AV
 * listeners, scaled to the view.
 */
public class TouchedView extends View implements IAVListener {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRect = new Rect();
	private P2PDev mCam = null;
	private Bitmap mFrame = null;

	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	public void attachCamera(P2PDev cam, int index) {
		// The previous camera is dropped first so the view never listens to two.
		deattachCamera();
		mCam = cam;
		cam.regAVListener(this);
	}

	public void deattachCamera() {
		if (mCam != null) {
			mCam.unregAVListener(this);
			mCam = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Once off the window, the view stops taking frames it can no longer show.
		deattachCamera();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Same lock as updateVFrame, which runs on the camera's thread, so mFrame is not swapped
		// mid-draw.
		synchronized (this) {
			if (mFrame != null) {
				// The frame is stretched to the whole view; its aspect ratio is not kept.
				mRect.set(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(mFrame, null, mRect, mPaint);
			}
		}
	}

	/** A decoded frame (the camera reuses the bitmap for the next one). */
	public void updateVFrame(Bitmap bmp, Object dev) {
		synchronized (this) {
			mFrame = bmp;
		}
		// postInvalidate is used because this runs off the main thread, and invalidate() must not
		// be called there.
		postInvalidate();
	}

	public void updateAVInfo(int codeInfo, Object dev, int errCode, int intValue) {
	}

	public void updateAVInfo2(int codeInfo, Object dev, int errCode, int intValue) {
	}
}
