/*
 * Custom view that collects four taps and turns them into a 16-character key string. Each
 * ACTION_DOWN stores the touch position while fewer than four points are held, and onDraw paints
 * the circle bitmap at every stored point. Once four points exist, each touch event builds a key
 * from them and posts it to AESKeySetup's handler with what = 1.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sollera.unidenhome.R;

import java.security.SecureRandom;
import java.util.ArrayList;

public class AESKeySetupView extends View implements View.OnTouchListener {

	private Bitmap circle ;
	private static final String TAG = "TouchView";
	private ArrayList<Point> mPoints = new ArrayList<Point>();
	private Paint mPaint = new Paint();

	public AESKeySetupView(Context context,AttributeSet attrs) {
		super(context,attrs);
		Resources res = context.getResources();  
		circle = BitmapFactory.decodeResource(res, R.drawable.circle126);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mPoints.size();
		for (int i=0; i<count; i++) {
			Point point = mPoints.get(i);
			canvas.drawBitmap(circle, point.x, point.y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Caps the list at four; further taps are ignored while four points are held.
			if (mPoints.size() <4) {
				Point point = new Point((int)event.getX(), (int)event.getY());
				mPoints.add(point);
			}
			break;
		}
		invalidate();
		
		// Checked for every action, not only ACTION_DOWN, so a move or the lift after the fourth
		// tap builds and posts a fresh key each time.
		if (mPoints.size() == 4) {
			// Generate AES Key
			String alphabetString = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
			int length_alphabet = alphabetString.length();
			StringBuffer alphabetBuffer = new StringBuffer();
			SecureRandom rand = new SecureRandom();
			
			for (int i=0; i<4; i++) {
				Point point = mPoints.get(i);
				// Each point adds four characters: x mod 62, then x plus a random offset mod 62,
				// and the same two for y. For example, x = 100 gives 100 % 62 = 38, which is 'C'.
				alphabetBuffer.append(alphabetString.charAt(point.x % length_alphabet));
				alphabetBuffer.append(alphabetString.charAt((point.x + rand.nextInt(length_alphabet)) % length_alphabet));
				alphabetBuffer.append(alphabetString.charAt(point.y % length_alphabet));
				alphabetBuffer.append(alphabetString.charAt((point.y + rand.nextInt(length_alphabet)) % length_alphabet));
			}
			
			String key = alphabetBuffer.toString().trim();
			// Four points of four characters always give 16, which matches AES_KEY_LENGTH while
			// that field holds 16; the points are cleared only if the field has been changed.
			if (AESUtils.AES_KEY_LENGTH != key.length()) {
				mPoints.clear();
			} else {
				Handler handler = AESKeySetup.getHandler();
				// Null until an AESKeySetup has been created, and in that case the key is dropped.
				if (null != handler) {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = key;
					msg.sendToTarget();
				}
			}
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
