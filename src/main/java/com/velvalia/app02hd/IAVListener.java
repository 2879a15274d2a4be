package com.velvalia.app02hd;

import android.graphics.Bitmap;

/**
 * Receives decoded video frames and audio/video status reports.
 */
public interface IAVListener {
	public abstract void updateVFrame(Bitmap bitmap, Object objVideo);
	public abstract void updateAVInfo(int context, Object objData, int size1, int size2);
	public abstract void updateAVInfo2(int context, Object objData, int size1, int size2);
}
