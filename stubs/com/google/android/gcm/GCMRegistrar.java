/*
 * Stand-in for the push service's client library (com.google.android.gcm.GCMRegistrar), which no
 * registry serves. There is no push service here: register() makes a random registration id
 * itself and keeps it in SharedPreferences, getRegistrationId() gives it back ("" until then),
 * unregister() forgets it. The device and manifest checks pass, as the stand-in needs neither.
 * Handing the id to the app's push server is ServerUtilities' job, as with the real service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "gcm_standin";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String TAG = "GCMRegistrar";

	private GCMRegistrar() {
	}

	/** The stand-in works on every device. */
	public static void checkDevice(Context context) {
	}

	/** The stand-in needs no manifest entries. */
	public static void checkManifest(Context context) {
	}

	/** Registers the app for the given senders: a new id is made and stored. */
	public static void register(Context context, String... senderIds) {
		// The id is stored at once here, while the real GCMRegistrar asks the GCM service and gets
		// the id later through GCMBaseIntentService.
		String regId = UUID.randomUUID().toString().replace("-", "");
		Log.v(TAG, "register: new id " + regId);
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** Forgets the stored id. */
	public static void unregister(Context context) {
		Log.v(TAG, "unregister");
		getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
	}

	/** The stored registration id, "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Nothing is held for the activity: the id stays stored. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
