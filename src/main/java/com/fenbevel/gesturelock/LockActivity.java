package com.fenbevel.gesturelock;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fenbevel.ceres.whs.JSONSharedPreferences;
import com.sollera.unidenhome.R;

/**
 * The lock screen: only the pattern saved by LockSetupActivity unlocks it. Started with a gateway's
 * "did" (WHS, gesture unlock before a login), it returns RESULT_OK with that "did" and the
 * gateway's stored password as "pw"; the back key then cancels. Started as the lock screen of an
 * app coming back from the background, the back key sends the app back to the background.
 */
public class LockActivity extends Activity implements LockPatternView.OnPatternListener {
	private static final String TAG = "LockActivity";
	private LockPatternView mPatternView;
	private String mDid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		setTitle(R.string.pin_lock_unlock);
		mDid = getIntent().getStringExtra("did");
		mPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		mPatternView.setOnPatternListener(this);
	}

	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// Cleared first, so the dots vanish whether or not the pattern matches.
		mPatternView.clearPattern();
		// Null when no pattern was ever saved; equals(null) is false, so nothing then unlocks.
		String saved = getSharedPreferences("gestrue_lock", 0).getString("lock_key", null);
		if (!LockPatternView.patternToString(pattern).equals(saved)) {
			toast(R.string.lockpattern_error);
			return;
		}
		log("unlocked");
		// Without a "did" no result is set, and the lock screen just closes.
		if (mDid != null) {
			// "pw" is null when the gateway is not in the stored list.
			setResult(RESULT_OK, new Intent().putExtra("did", mDid).putExtra("pw", gatewayPassword(mDid)));
		}
		finish();
	}

	/** The password of the gateway did in the stored gateway list; null when it is not there. */
	private String gatewayPassword(String did) {
		try {
			JSONArray list = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject gateway = list.getJSONObject(i);
				// A missing "did" or "password" key throws. The search then ends with null, even
				// if a later entry would match.
				if (did.equals(gateway.getString("did"))) {
					return gateway.getString("password");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		// With a "did" the back key cancels. Without one the task goes to the background and the
		// lock stays up.
		if (mDid != null) {
			super.onBackPressed();
		} else {
			moveTaskToBack(true);
		}
	}

	private void toast(int resID) {
		Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();
	}

	private void log(String msg) {
		Log.v(TAG, msg);
	}
}
