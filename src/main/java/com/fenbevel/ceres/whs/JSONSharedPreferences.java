package com.fenbevel.ceres.whs;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps a JSONArray as its text under a key of a SharedPreferences file.
 */
public class JSONSharedPreferences {

	/** The stored array, an empty one when nothing is stored; stored text that is no array throws. */
	public static JSONArray loadJSONArray(Context c, String prefName, String key)
			throws JSONException {
		SharedPreferences settings = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return new JSONArray(settings.getString(key, "[]"));
	}

	/**
	 * Replaces whatever text was stored under key; an empty array is stored as "[]", the same as
	 * nothing stored.
	 */
	public static void saveJSONArray(Context c, String prefName, String key, JSONArray array) {
		SharedPreferences.Editor editor = c.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
		editor.putString(key, array.toString());
		// commit() writes on the calling thread and returns only once the text is stored, so a
		// load right after sees the new array.
		editor.commit();
	}
}
