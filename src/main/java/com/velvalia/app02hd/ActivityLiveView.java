package com.velvalia.app02hd;

import android.app.Activity;

// Shell: its issue makes it the live view screen.
public class ActivityLiveView extends Activity {
	public static P2PDev wizard_curCamera = null;
	public static int i_onItem_PT = 0;

	public static void quit() {}
}
