/*
 * Exposes methods to WebView JavaScript through @JavascriptInterface. Most of them forward
 * straight to the WHS activity held in mContext and turn its results into strings. The others
 * build native alert dialogs whose buttons report back to the page through
 * mContext.confirmToDeleteItem, with a callback name and parameter supplied by the page. The
 * count-down dialog's button handlers, its one-second ticking runnable and the delayed wait dialog
 * all share mHandler, mRunnable, stopTimer and countDownCurrentIndex. Because these are single
 * fields, a new count-down overwrites the state of an earlier one.
 */
package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import org.apache.cordova.R;
import org.json.JSONException;

public class WebAppInterface {  
    /**
     * Activity that serves every bridged call and hosts the dialogs; it is set once in the
     * constructor.
     */
    WHS mContext; 
    /**
     * Handler and tick runnable of the running count-down. Both are nulled together when the
     * count-down ends or a button callback runs, and the paired null checks make a second removal
     * a no-op.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Set true by either count-down button, so the next tick dismisses the dialog and stops
     * re-posting.
     */
    private boolean stopTimer; //倒数计时器
    /**
     * Seconds currently shown in the count-down. Buttons compare it with the lock threshold to
     * decide whether to wait first.
     */
    private int countDownCurrentIndex = 0;  
    /** Instantiate the interface and set the context */  
    WebAppInterface(WHS context) {
        mContext = context;
    }
    
    @JavascriptInterface
    public String getLanguage() {
    	return mContext.getString(R.string.app_language);
    }
    @JavascriptInterface
    public boolean getDeviceTypeIsTablet() {
        return mContext.isTablet();
    }

    @JavascriptInterface
    public String getCustomerID() {
        // Returns the same compile-time constant that getFwServerUrl branches on.
        return ProjectDefineValue.CUSTOMER_ID;
    }

	@SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getSimpleMode() {
        return mContext.getSimpleMode();
    }

    @JavascriptInterface
    public String setSimpleMode(String yesno, String did) {
        return mContext.setSimpleMode(yesno, did);
    }

    @JavascriptInterface
    public boolean showResetButton(){
    	return mContext.showResetButton();
    }
    
	@JavascriptInterface
	public boolean resetAllGateway(){
	   return mContext.resetAllGateway();  
	} 
    
    @JavascriptInterface
    public String getGatewayList() {
	    // WHS results are handed to JavaScript as their toString text.
	    return mContext.getGatewayList().toString();
    }
    
    @JavascriptInterface
    public String showSearchFilter(){
	    return mContext.showSearchFilter().toString();
    }
    
    @JavascriptInterface
    public String searchCameraLan() {
    	// The static wizard flag is set before delegating: false for the plain LAN search and true
    	// for the wizard search below.
    	WHS.b_Run_Wizard = false;
    	return mContext.searchCameraLan().toString();
    }
    
    @JavascriptInterface
    public String searchCameraWizard() {
    	WHS.b_Run_Wizard = true;
    	return mContext.searchCameraWizard().toString();
    }
    
    @JavascriptInterface
    public String i_WiFi_Wizard_run0() {
    	return mContext.i_WiFi_Wizard_run0().toString();
    }
    
    @JavascriptInterface
    public String i_WiFi_Wizard_run_close() {
        return mContext.i_WiFi_Wizard_run_close().toString();
    }
    
    @JavascriptInterface
    public String close_run_wizard() {
        return mContext.close_run_wizard().toString();
    }
        
    @JavascriptInterface
    public void enterStatusPage() {
    	mContext.enterStatusPage();
    }
    
    @JavascriptInterface
    public void leaveStatusPage() {
    	mContext.leaveStatusPage();
    }
    
    @JavascriptInterface
    public String searchGateway() {
    	return mContext.searchGatewayInfo().toString();
    }
    
    @JavascriptInterface
    public String modifyGateway(String oldDid, String name, String did, String pwd) {
	    return mContext.modifyGateway(oldDid, name, did, pwd).toString();
    }
    
    @JavascriptInterface
    public String addGateway(String name, String did, String pwd) {
	    return mContext.addGateway(name, did, pwd).toString();
    }
    
    @JavascriptInterface
    public String getAllCamEventlist(String start, String end) 
    {
        System.out.println( "getAllCamEventlist start = " + start + ", end = " + end);
        Log.e("js interface", "start find event");
        
        // Both bounds arrive as strings and are parsed as longs. A null bound returns the literal
        // pass param error text, while a non-numeric one makes parseLong throw
        // NumberFormatException.
        if(start != null && end != null){
        	return mContext.beginGetAllCamEventlist(Long.parseLong(start), Long.parseLong(end)).toString();
        }
        return "pass param error";
    }
    
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public String removeGateway(String did) {

		// A JSONException from WHS is printed and turned into the string error instead of reaching
		// JavaScript.
		try {
			return mContext.removeGateway(did).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "error";
	}
   
    @JavascriptInterface
    public String getPINLockEnabled() {
    	return mContext.getPINLockEnabled();
    }
    
    @JavascriptInterface
    public String setPINLockEnabled(String yesno) {
	    return mContext.setPINLockEnabled(yesno);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
	public String getAdvanceMode() {
	    return mContext.getAdvanceMode();
    }
    
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
	public String setAdvanceMode(String yesno) {
	    return mContext.setAdvanceMode(yesno);
    }
    
    @JavascriptInterface
    public String getApkVersion() {
	    return mContext.getApkVersion();
    }    
    
    @JavascriptInterface
    public String getConnectGatewayVersion() {
	    return mContext.getConnectGatewayVersion();
    }    
    
    @JavascriptInterface
    public String getConnectGatewayDID() {
	    return mContext.getConnectGatewayDID();
    }
    
    /** 
     * Show a alert view  from the web page 
     * @param alertMessage content of alert view
     * @param functionName callback
     * @param functionParameter parameter of callback method
     */
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public void showAlertView(String alertMessage, final String functionName,final String functionParameter,final String negative_functionName,final String negative_functionParameter) {
    	Log.e("showAlertView", "alertMessage:" + alertMessage);
    	Log.e("showAlertView", "functionName:" + functionName);
    	Log.e("showAlertView", "functionParameter:" + functionParameter);
    	// Builds a non-cancellable two-button dialog. Each button dismisses it and then calls back
    	// into the page through confirmToDeleteItem.
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setMessage(alertMessage);  
    	// The button labelled btn_cancel runs the negative callback, and only when
    	// negative_functionName is not null.
    	builder.setPositiveButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {  
    	@Override  
            public void onClick(DialogInterface dialog, int which) 
            {  
    		dialog.dismiss(); 
    		if(negative_functionName != null)
    		{
    			mContext.confirmToDeleteItem(negative_functionName, negative_functionParameter);
    		}
            }  
    	});  
    	// The button labelled btn_ok always forwards functionName and functionParameter, without
    	// checking them.
    	builder.setNegativeButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
    	@Override  
            public void onClick(DialogInterface dialog, int which) 
            {  
    		dialog.dismiss();
    		mContext.confirmToDeleteItem(functionName, functionParameter);
            }  
    	});  
    	builder.setCancelable(false); 
        // builder.show() creates and displays the dialog, which has to happen before findViewById
        // can reach the message TextView to centre it. The later show() acts on a dialog that is
        // already visible.
        AlertDialog alertDialog = builder.show();
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    	alertDialog.show();
    }
    
    /** 
     * Show a alert view (just ok button)  from the web page 
     * @param alertMessage content of alert view
     * @param functionName callback
     * @param functionParameter parameter of callback method
     */
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public void showAlertViewOK(String alertMessage, final String functionName, final String functionParameter) {    	
    	Log.e("showAlertView", "alertMessage:" + alertMessage);
    	Log.e("showAlertView", "functionName:" + functionName);
    	Log.e("showAlertView", "functionParameter:" + functionParameter);
    	// Same pattern as showAlertView, but with a single btn_ok button that always forwards
    	// functionName and functionParameter.
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setMessage(alertMessage);  
    	builder.setNegativeButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
    	@Override  
            public void onClick(DialogInterface dialog, int which) 
            {  
    		dialog.dismiss();
    		mContext.confirmToDeleteItem(functionName, functionParameter);
            }  
    	});  
    	builder.setCancelable(false);  
        AlertDialog alertDialog = builder.show();
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    	alertDialog.show();
    }
    
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public void showAlertViewCountDownType(String alertCountDownNumber,String alertTitle,final String positiveFunctionName,final String positiveFunctionParameter,String positiveButtonTitle,final String negative_functionName,final String negative_functionParameter,String negativeButtonTitle,String alertCountDownLockSeconds) {
    	// A new Handler replaces the stored one and stopTimer is reset, so this count-down starts
    	// from a clean state.
    	mHandler = new Handler();
    	stopTimer = false;
    	// Both the count and the lock seconds go through Integer.parseInt, so non-numeric text
    	// throws NumberFormatException before any dialog appears.
    	int alertCountDownInt = Integer.parseInt(alertCountDownNumber);
    	countDownCurrentIndex = Integer.parseInt(alertCountDownNumber);
        	
    	// Threshold at or below which a button acts at once. With alertCountDownNumber 10 and
    	// alertCountDownLockSeconds 3 it is 7: a press while 8 to 10 is shown goes through the
    	// wait dialog, and from 7 down the callback runs directly.
    	final int alertCountOriginInt = alertCountDownInt - Integer.parseInt(alertCountDownLockSeconds);
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setTitle(alertTitle);
    	builder.setMessage(alertCountDownNumber + mContext.getString(R.string.Web_Count_Down_Alert_Sec));  
    	 
    	// An empty title leaves the button off; a null title throws NullPointerException from
    	// equalsIgnoreCase. positiveButtonTitle goes on the dialog's negative-role button and
    	// drives the positive callback.
    	if (!positiveButtonTitle.equalsIgnoreCase("")) {
    		builder.setNegativeButton(positiveButtonTitle, new DialogInterface.OnClickListener() {  
            	@Override  
                    public void onClick(DialogInterface dialog, int which) 
                    {  
            		// Setting stopTimer makes the next tick clear the handler. This matters on the
            		// wait path, where alertCountDownCallBack only runs after the wait dialog's
            		// delay.
            		stopTimer = true;
            		dialog.dismiss();
                    Log.e("showAlertViewCountDownType", "countDownCurrentIndex:" +  String.valueOf(countDownCurrentIndex));
                    Log.e("showAlertViewCountDownType", "alertCountOriginInt:" +  String.valueOf(alertCountOriginInt));
                    if (countDownCurrentIndex > alertCountOriginInt) {
                    	// waitSeconds is the gap to the threshold, for example 9 - 7 = 2.
                    	// alertCountDownWaitView only logs it, because its delay is a fixed 3000
                    	// ms.
                    	final int waitSeconds = countDownCurrentIndex - alertCountOriginInt;
                    	alertCountDownWaitView(waitSeconds, positiveFunctionName, positiveFunctionParameter);
                    } else {
                    	alertCountDownCallBack(positiveFunctionName, positiveFunctionParameter);
                    }
                    }  
            	});
    	}
    	// Same rules as the positive button, except that negativeButtonTitle is attached with
    	// setPositiveButton and drives the negative callback.
    	if (!negativeButtonTitle.equalsIgnoreCase("")) {
    	builder.setPositiveButton(negativeButtonTitle, new DialogInterface.OnClickListener() {  
        	@Override  
                public void onClick(DialogInterface dialog, int which) 
                {  
        		stopTimer = true;
        		dialog.dismiss(); 
                Log.e("showAlertViewCountDownType", "countDownCurrentIndex:" +  String.valueOf(countDownCurrentIndex));
                Log.e("showAlertViewCountDownType", "alertCountOriginInt:" +  String.valueOf(alertCountOriginInt));
                // Same threshold decision as the positive button, using negative_functionName and
                // negative_functionParameter.
                if (countDownCurrentIndex > alertCountOriginInt) {
                	final int waitSeconds = countDownCurrentIndex - alertCountOriginInt;
                	alertCountDownWaitView(waitSeconds, negative_functionName, negative_functionParameter);
                } else {
                	alertCountDownCallBack(negative_functionName, negative_functionParameter);
                }
                }  
        	});  
    	}
    	builder.setCancelable(false); 
        final AlertDialog dialog = builder.show();
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    	dialog.show();
    	    	
    	// Each tick either stops on stopTimer, or stops at zero without calling any callback, or
    	// decrements the count, rewrites the message and re-posts itself one second later.
    	// Starting from 3, the message shows 2, 1 and 0, and the fourth tick dismisses the dialog.
    	mRunnable = new Runnable() {
    	    public void run() {
    	    	Log.e("Handlers", "Calls");
    	    	if (stopTimer) {
    	    		dialog.dismiss();
    	    		// Nulling both fields makes later calls to alertCountDownCallBack skip their
    	    		// own removal.
    	    		if (mHandler != null && mRunnable != null) {
    	    			mHandler.removeCallbacks(mRunnable); 
    	    			mHandler = null;
    	    			mRunnable = null;
    	    		}
    	    		
    	    	} else {
        	    	if (countDownCurrentIndex <= 0) {
        	    		dialog.dismiss();
        	    		if (mHandler != null && mRunnable != null) {
        	    			mHandler.removeCallbacks(mRunnable); 
        	    			mHandler = null;
        	    			mRunnable = null;
        	    		}
        	    	} else {
        	    		countDownCurrentIndex--;
            	    	dialog.setMessage(String.valueOf(countDownCurrentIndex) + mContext.getString(R.string.Web_Count_Down_Alert_Sec));
    	         	    mHandler.postDelayed(mRunnable,1000);
        	    	}
    	    	}
    	
    	    }
    	};
    	// The first tick is posted only after the dialog is shown, so the full count stays visible
    	// for one second.
    	mHandler.postDelayed(mRunnable,1000);// 1second
    }
    
    @JavascriptInterface
    public void releaseSourceAfterLeaveEventPage() {
    	Log.e("releaseSourceAfterLeaveEventPage", "leave event page");
    	mContext.releaseSourceAfterLeaveEventPage();
    }
    
    @JavascriptInterface
    public boolean checkIfSensorExisting(String sensorBing) {
    	return mContext.checkIfSensorExisting(sensorBing);
    }
    
    @JavascriptInterface
    public void backToPreviousPage(String previousPage) {
    	mContext.backToPreviousPage(previousPage);
    }

    @JavascriptInterface
    public void exitAPP() {
	    	mContext.exitAPP();
    }        
    
    @JavascriptInterface
    public void stop_firmware_upgrade() {
    	mContext.stopFirmwareUpgrade();
    }        
    
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public void updateSensorStatusByTrigger(String itemID, String itemStatus) {
    	mContext.updateSensorStatusByTrigger(itemID, itemStatus);
}    
    
    @JavascriptInterface
    public void userTerminateSearchAction() {
    	mContext.userTerminateSearchAction();
    }
    
    @JavascriptInterface
    public void interruptWizardCameraLanSearch() {
    	mContext.interruptWizardCameraLanSearch();
    }
    
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public void searchCameraLanWizard(String wizardPage) {
    	mContext.searchCameraLanWizard(wizardPage);
    }
    
    /**
     * Wizard connect camera(step 2)
     * @param cameraConnectDid did input by user
     * @param cameraConnectPassword password input by user
     * @param cameraConnectCameraName camera name input by user
     * @param cameraConnectLocation location input by user
     */
	@JavascriptInterface
	public void cameraWizardConnectCamera(String cameraConnectDid, String cameraConnectPassword, String cameraConnectCameraName, String cameraConnectLocation) {
    	mContext.cameraWizardConnectCamera(cameraConnectDid,cameraConnectPassword,cameraConnectCameraName,cameraConnectLocation);
    }
	
    /**
     * Wizard configure wifi(step 3)
     * @param wifiIndex The selected index of wifi list
     * @param wifiPassword Password of wifi
     */
	@JavascriptInterface
	public void cameraWizardSendWifiSetting(String wifiIndex, String wifiPassword) {
    	mContext.cameraWizardSendWifiSetting(wifiIndex,wifiPassword);
    }
	
	private void log(String msg){
		Log.v("whs_debug", msg);
	}
    /**
     * Shows a non-cancellable tips_waiting dialog, then after 3000 ms runs the callback and only
     * afterwards dismisses the dialog.
     */
    private void alertCountDownWaitView(final int waitSeconds, final String callbackFunctionName, final String callbackFunctionParameter) {
    	Log.e("alertCountDownWaitView","waitSeconds:" + String.valueOf(waitSeconds));
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setMessage(R.string.tips_waiting);
    	builder.setCancelable(false); 
    	
        final AlertDialog alertDialog = builder.show();
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    	alertDialog.show();
    	// This is a separate local Handler, so clearing mHandler in alertCountDownCallBack does
    	// not cancel the delayed callback.
    	Handler waitHandler = new Handler();
    	waitHandler.postDelayed(new Runnable() {
    		public void run() {
    			WebAppInterface.this.alertCountDownCallBack(callbackFunctionName, callbackFunctionParameter);
    			alertDialog.dismiss();
    		}		
    	}, 3000);
    }
    
    /**
     * Zeroes the count and removes any pending tick before notifying the page, so no further tick
     * rewrites or re-posts the count-down.
     */
    private void alertCountDownCallBack(String callbackFunctionName, String callbackFunctionParameter) {
		countDownCurrentIndex = 0;
		if (mHandler != null && mRunnable != null) {
		mHandler.removeCallbacks(mRunnable); 
		mHandler = null;
		mRunnable = null;
		}
		mContext.confirmToDeleteItem(callbackFunctionName, callbackFunctionParameter);
    }
}
