/*
 * Countdown AlertDialog that shows a message built from two string resources plus the remaining
 * seconds, and dismisses itself when the count reaches zero. The constructor posts the first tick,
 * and run then reposts itself every m_period_ms and rewrites the text; onStop removes pending
 * ticks so none fire after the dialog stops.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sollera.unidenhome.R;

public class DlgWait extends AlertDialog implements Runnable {

	private int  m_period_ms = 1000; //default: 1 second
	
	protected int   mCount = 30; 
	protected int   mTipsMsg = 0;
	
	/**
	 * Bound to the Looper of the thread that builds the dialog, so each tick and text update runs
	 * on that thread.
	 */
	HandlerTask handler = new HandlerTask();
	
	private Context mcontext;
	protected TextView text_tip; 
	
	public DlgWait(Context context, int  nSeconds, int nTipMsg) {
		super(context);
		mcontext = context;
		mCount = nSeconds;
		mTipsMsg = nTipMsg;
		LayoutInflater inflater = (LayoutInflater) getContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dlg_wait, null);
		setView(view);
		text_tip = (TextView)view.findViewById(R.id.text_tip);
		
		startTask(1000);
		// The first format only joins the two texts on separate lines; tips_wait_time is expected
		// to hold a specifier that the second format fills with mCount.
		String str = String.format("%s\n%s", mcontext.getText(mTipsMsg).toString(), mcontext.getText(org.apache.cordova.R.string.tips_wait_time).toString());
		String sinfo = String.format(str, mCount);
		text_tip.setText(sinfo);
	}

	

	protected void onStop() {
		stopTask();
		super.onStop();
	}
	
	
	@Override
	public void run() {
		// Decrement comes before the check: with nSeconds 30 the ticks show 29 down to 1, and the
		// 30th tick, about 30 s after construction, dismisses.
		mCount--;
		if (mCount <= 0){
			dismiss();
			return;
		}				
		handler.postDelayed(this, m_period_ms);	
		String str = String.format("%s\n%s", mcontext.getText(mTipsMsg).toString(), mcontext.getText(org.apache.cordova.R.string.tips_wait_time).toString());
		String sinfo = String.format(str, mCount);
		text_tip.setText(sinfo);
	}
			
	class HandlerTask extends Handler{
		
	}

	protected void startTask(int period_ms) {
		m_period_ms = period_ms;
		handler.postDelayed(this, period_ms); //run after period_ms	
	}
	
	protected void stopTask() {
		mCount = 100;
		handler.removeCallbacks(this);	
	}
}
