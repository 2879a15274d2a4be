/*
 * Callback contract for delivering frame bitmaps and numeric info codes, each paired with an
 * untyped Object for the source.
 */
package com.velvalia.app02hd;

import android.graphics.Bitmap;

public interface IAVListener {
	public abstract void updateVFrame(Bitmap bmp, Object dev);
	public abstract void updateAVInfo(int codeInfo, Object dev, int errCode, int intValue);
	public abstract void updateAVInfo2(int codeInfo, Object dev, int errCode, int intValue);
}
