/*
 * Draws the splash background and, once a non-empty version is set, the line "Version " plus that
 * version, centred across the view near its bottom.
 */
package com.velvalia.liveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The splash screen's view: shows the app's version, set by setVersion, near its bottom.
 */
public class ViewSplash extends View {
	private String mVersion = "";
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewSplash(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A background set from the layout is kept; only a view without one gets the fixed blue.
		if (getBackground() == null) {
			setBackgroundColor(0xff043491);
		}
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// 16 sp turned into pixels for this screen's density.
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
	}

	public void setVersion(String version) {
		// A null version is stored as empty, which onDraw skips.
		mVersion = version == null ? "" : version;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mVersion.length() > 0) {
			// The baseline sits two text heights above the bottom edge. For example, a 48 px text
			// in a 1920 px tall view is drawn at 1824.
			canvas.drawText("Version " + mVersion, getWidth() / 2f,
					getHeight() - 2 * mPaint.getTextSize(), mPaint);
		}
	}
}
