package com.fenbevel.gesturelock;

import java.util.List;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sollera.unidenhome.R;

/**
 * Sets up the gesture PIN lock: the user draws a pattern, then the same pattern again. It is saved
 * in the preferences "gestrue_lock" under "lock_key" (what WHS.isGesturePwExist reads) and the
 * result is RESULT_OK; the back key leaves with RESULT_CANCELED and nothing saved.
 */
public class LockSetupActivity extends Activity implements LockPatternView.OnPatternListener {
	private static final String TAG = "LockSetupActivity";
	private LockPatternView mPatternView;
	private String mFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_setup);
		setTitle(R.string.pin_lock_enter1);
		mPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		mPatternView.setOnPatternListener(this);
	}

	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		mPatternView.clearPattern();
		String drawn = LockPatternView.patternToString(pattern);
		if (mFirst == null) {
			// The four-dot minimum applies to the first drawing only; the second just has to match
			// it.
			if (pattern.size() < 4) {
				toast(R.string.lockpattern_recording_incorrect_too_short);
			} else {
				mFirst = drawn;
				setTitle(R.string.pin_lock_enter2);
				toast(R.string.pin_lock_enter2);
			}
		} else if (mFirst.equals(drawn)) {
			log("pattern saved");
			// Stored as the digit string from patternToString, which LockActivity compares
			// against.
			getSharedPreferences("gestrue_lock", 0).edit().putString("lock_key", drawn).commit();
			setResult(RESULT_OK);
			finish();
		} else {
			// A second pattern that differs starts the set-up again.
			mFirst = null;
			setTitle(R.string.pin_lock_enter1);
			toast(R.string.pin_lock_dont_match);
		}
	}

	private void toast(int resID) {
		Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();
	}

	private void log(String msg) {
		Log.v(TAG, msg);
	}
}
