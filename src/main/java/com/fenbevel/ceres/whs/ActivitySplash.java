/*
 * Splash activity that shows a version label, registers for push messages when the GCM package is
 * installed, and after a delay opens WHS and finishes. The static isFirstLaunch flag gives only
 * the first onCreate in a process the three-second splash. Later ones hide the view and move on
 * after 500 ms. registerGCM registers mHandleMessageReceiver and asks GCMRegistrar to register
 * when no id is stored. onDestroy unregisters the receiver and ignores the error thrown when it
 * was never registered.
 */
package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;
import com.velvalia.liveview.ViewSplash;
import com.sollera.unidenhome.R;

public class ActivitySplash extends Activity {

	/**
	 * Static, so it outlives each activity instance for the life of the process.
	 */
	private static boolean isFirstLaunch = true;
	// 显示时间(3秒)
	private static final int SPLASH_DISPLAY_TIME = 3000;
	public static String packageID;
	public static boolean b_one_GCM_msg = false;
	public static String regId = null;
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_splash);
		packageID = getApplicationContext().getPackageName();
		Log.v("packageID",packageID);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		registerGCM();

		// Stays empty if the package lookup fails, so the label is then set to an empty string.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		ViewSplash splash = (ViewSplash) findViewById(android.R.attr.theme);
		splash.setVersion(version);

		if (!isFirstLaunch) {
			splash.setVisibility(View.INVISIBLE);
		}

		// Posted to a Handler on the main thread; finish and overridePendingTransition swap to WHS
		// with a fade.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 跳转主界面并关闭欢迎界面
				Intent mainIntent = new Intent(ActivitySplash.this, WHS.class);
				ActivitySplash.this.startActivity(mainIntent);
				ActivitySplash.this.finish();
				// 设置切换动画
				ActivitySplash.this.overridePendingTransition(R.anim.fadein,
						R.anim.fadeout);
			}

		}, isFirstLaunch ? SPLASH_DISPLAY_TIME : 500);
		// Cleared only after the delay has been chosen, so the next creation in this process takes
		// the 500 ms path.
		isFirstLaunch = false;
	}

	@Override
	protected void onDestroy() {
		try {
			// registered by registerGCM only when the push service is there
			unregisterReceiver(mHandleMessageReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	/**
	 * Returns false when com.google.android.gcm is not installed, and registerGCM then does
	 * nothing.
	 */
	public static boolean checkDevice(Context context) {
		boolean supported = true;
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gcm", 0);
		} catch (PackageManager.NameNotFoundException e) {
			supported = false;
		}
		return supported;
	}

	private void registerGCM() {
		if(checkDevice(this)){
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);

			registerReceiver(mHandleMessageReceiver, new IntentFilter(
					"com.sollera.unidenhome.DISPLAY_MESSAGE"));
			// An empty id means nothing is stored yet, which triggers register; whatever is
			// returned is kept in the static regId.
			regId = GCMRegistrar.getRegistrationId(this);
			Log.v("gggggggggggggggggggggggggggggggggggggggggggg", regId);
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
		}
	}

	/**
	 * Receiving push messages
	 * */
	public static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			Log.v("newMessage", newMessage);
		}
	};
}
