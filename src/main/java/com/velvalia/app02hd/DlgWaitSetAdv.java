/*
 * Countdown dialog that shows the loading_dlgwait layout without changing its text, and dismisses
 * itself after nSeconds one-second ticks; onStop cancels any pending tick.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sollera.unidenhome.R;

public class DlgWaitSetAdv extends AlertDialog implements Runnable {

	private int  m_period_ms = 1000; //default: 1 second
	
	protected int   mCount = 30; 
	protected int   mTipsMsg = 0;
	
	HandlerTask handler = new HandlerTask();
	
	private Context mcontext;
	protected TextView text_tip; 
	
	public DlgWaitSetAdv(Context context, int  nSeconds, int nTipMsg) {
		super(context);
		mcontext = context;
		mCount = nSeconds;
		mTipsMsg = nTipMsg;
		LayoutInflater inflater = (LayoutInflater) getContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.loading_dlgwait, null);
		setView(view);
		text_tip = (TextView)view.findViewById(R.id.text_tip);
		
		// The first tick runs one second after construction on the Looper of the constructing
		// thread.
		startTask(1000);
	}

	

	protected void onStop() {
		stopTask();
		super.onStop();
	}
	
	
	@Override
	public void run() {
		// With nSeconds 5, the ticks at about 1 to 4 s repost and the one at about 5 s dismisses;
		// nSeconds of 0 or 1 dismisses on the first tick.
		mCount--;
		if (mCount <= 0){
			dismiss();
			return;
		}				
		handler.postDelayed(this, m_period_ms);	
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
