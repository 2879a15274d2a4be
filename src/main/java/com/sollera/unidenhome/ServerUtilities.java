package com.sollera.unidenhome;

import android.content.Context;
import android.util.Log;

import com.fenbevel.ceres.whs.JSONSharedPreferences;

import org.json.JSONArray;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's push server: it is told the push registration id together with the DIDs of the
 * stored gateways, so that it can push their notifications to this phone.
 */
public final class ServerUtilities {
	/** The push server (setting whs.push.server). */
	static final String SERVER_URL = System.getProperty("whs.push.server", "http://push-server.example");
	private static final String TAG = "ServerUtilities";

	/** Posts regId and the stored gateways' DIDs to SERVER_URL/register; true when the server took them. */
	public static boolean register(Context context, String regId) {
		try {
			// With no stored gateways, only regId is sent.
			JSONArray gateways = JSONSharedPreferences.loadJSONArray(context, "WHS", "gateway_list");
			// This builds a form body such as regId=X&did=A&did=B, one did per gateway. Encoding
			// keeps an & or = inside a value from splitting fields.
			StringBuilder body = new StringBuilder("regId=").append(URLEncoder.encode(regId, "UTF-8"));
			for (int i = 0; i < gateways.length(); i++) {
				body.append("&did=").append(URLEncoder.encode(gateways.getJSONObject(i).getString("did"), "UTF-8"));
			}
			Log.v(TAG, "register " + body);
			HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + "/register").openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// This waits for the reply. Only 200 counts as success, so 201 or 204 also return
			// false.
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.e(TAG, "register failed: " + e);
			return false;
		}
	}
}
