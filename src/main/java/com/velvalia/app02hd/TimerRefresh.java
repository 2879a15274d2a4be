/*
 * Repeatedly calls an IUpdate callback through a Handler bound to the creating thread, reposting
 * itself after each call. startTimer posts the first run at once, and only when not already
 * started. stopTimer removes any pending run and clears bStarted, so run no longer reposts.
 * printDateInfo logs the current local time.
 */
package com.velvalia.app02hd;

import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

public class TimerRefresh implements Runnable {

	public static final int TIMESPAN1 = 1000;
	public static final int TIMESPAN2 = 2000;
	
	interface IUpdate {
		public abstract void onTimerUpdate();
	}
	
	/**
	 * Bound to the Looper of the thread that creates the TimerRefresh, so onTimerUpdate always
	 * runs on that thread.
	 */
	HandlerRefresh handler = new HandlerRefresh();
	
	IUpdate updateMethod;
	int mTimeSpan;
	boolean bStarted;
	
	public TimerRefresh(IUpdate interfaceArg) {
		bStarted = false;
		mTimeSpan = TIMESPAN1;
		updateMethod = interfaceArg;
	}

	@Override
	public void run() {
		updateMethod.onTimerUpdate();
		// The next run is queued only after the update returns, so the actual period is mTimeSpan
		// plus the time the update takes; none once the update has stopped the timer.
		if (bStarted) {
			handler.postDelayed(this, mTimeSpan);
		}
	}
	
	public void startTimer(int timeSpan_ms) {
		if (!bStarted) {
			bStarted = true;
			// A negative span falls back to TIMESPAN1, so startTimer(-5) uses 1000 ms; 0 is kept
			// and reposts with no delay.
			if (timeSpan_ms < 0)
				mTimeSpan = TIMESPAN1;
			else
				mTimeSpan = timeSpan_ms;
			
			// post rather than postDelayed, so the first update runs on the next loop pass instead
			// of after one span.
			handler.post(this);
		}
	}
	
	public void stopTimer() {
		handler.removeCallbacks(this);
		bStarted = false;
	}
	
	public void printDateInfo() {
		Calendar c = Calendar.getInstance();

		int mYear = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January logs as 0.
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);
		int mMillsec = c.get(Calendar.MILLISECOND);
		
		Log.i("ju", new StringBuilder().append(mYear).append("-").append(mMonth).append("-").append(mDay)
				.append(" ").append(mHour).append(":").append(mMinute).append(":").append(mSec).append(".")
				.append(mMillsec).toString());
	}

	class HandlerRefresh extends Handler {

	}
}
