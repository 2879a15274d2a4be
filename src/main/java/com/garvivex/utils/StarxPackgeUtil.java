package com.garvivex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed version of a package.
 */
public class StarxPackgeUtil {

	/** The package's versionCode, -1 when it is not installed. */
	public static int getVerCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that is not installed gives -1 instead of an exception.
			return -1;
		}
	}

	/** The package's versionName, "" when it is not installed or has none. */
	public static String getVerName(Context context, String packageName) {
		try {
			String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			// A package without a versionName gives "" rather than null.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
