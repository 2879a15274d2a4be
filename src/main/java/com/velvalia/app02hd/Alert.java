/*
 * Shows a given text in a short toast on the given context.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class Alert {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
