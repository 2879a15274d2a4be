/*
 * Countdown dialog like DlgWait, using the same layout and message format. When the count runs
 * out, it fires bursts of ten WHS.reconnAllDevices0 calls immediately, after 500 ms and after 1000
 * ms. It calls WHS.Wait, clears WHS.b_Wizaer_runing and dismisses; onStop cancels pending ticks.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenbevel.ceres.whs.WHS;
import com.sollera.unidenhome.R;

//比DlgWait 超时后多执行了 WHS.reconnAllDevices0();
public class DlgWait0 extends AlertDialog implements Runnable {

	private int  m_period_ms = 1000; //default: 1 second
	
	protected int   mCount = 30; 
	protected int   mTipsMsg = 0;
	
	/**
	 * Bound to the Looper of the constructing thread, so ticks and the timers below are scheduled
	 * from that thread.
	 */
	HandlerTask handler = new HandlerTask();
	
	private Context mcontext;
	protected TextView text_tip; 
	
	public DlgWait0(Context context, int  nSeconds, int nTipMsg) {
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
		mCount--;
		if (mCount <= 0){
			for(int i = 0; i < 10; i++){
				WHS.reconnAllDevices0();
			}
			// Each CountDownTimer has an interval equal to its total, so its work is done in
			// onFinish. Both fire after this method has returned, so their bursts run after
			// dismiss.
			new CountDownTimer(500, 500) {
				public void onTick(long millisUntilFinished) {
				}
				public void onFinish() {
					for(int i = 0; i < 10; i++){
						WHS.reconnAllDevices0();
					}
				}
			}.start();
			
			new CountDownTimer(1000, 1000) {
				public void onTick(long millisUntilFinished) {	
				}
				public void onFinish() {
					for(int i = 0; i < 10; i++){
						WHS.reconnAllDevices0();
					}
					WHS.Wait();
				}
			}.start();
			// This WHS.Wait runs synchronously, before the flag is cleared and the dialog
			// dismissed; the 1000 ms timer calls it again later.
			WHS.Wait();
			WHS.b_Wizaer_runing = false;
			dismiss();
			return;
		}				
		// Reposting before updating the text keeps the tick spacing at m_period_ms regardless of
		// how long the formatting takes.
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
