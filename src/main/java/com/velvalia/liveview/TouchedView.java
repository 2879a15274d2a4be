package com.velvalia.liveview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velvalia.app02hd.P2PDev;

// Shell: its issue makes it the live video view.
public class TouchedView extends View {
	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachCamera(P2PDev cam, int index) {}
	public void deattachCamera() {}
}
