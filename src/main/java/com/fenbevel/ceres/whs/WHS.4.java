package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.sollera.unidenhome.R;
import com.sollera.unidenhome.ServerUtilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WHS 
	extends CordovaActivity
	implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener
{
	static public Handler mHandler = null;
	private WifiManager.MulticastLock multicastLock;
	
	public static ProgressDialog wait_dialog = null;
	
	public static boolean isEnteringStatusPage = false;
	private static P2PGateway mP2PGwRunning = null;
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	
	//2=playback
	//1=liveView (from main menu)
	public static volatile int m_LiveViewType = 1;
	public static boolean b_onRegistered = false;

	public static volatile boolean bInIPCamWizrad = false;
	private static String mSavedDID = null;

	public static P2PDev save_mCurrentCam = null;

	public static int i_WiFi_Wizard_run = 0;
	public static boolean b_Run_Wizard_exit = false;
	
	private String mLastUrl;

	public P2PDev mCurrentCam  = null;	// The current camera that user is viewing
	private Monitor mMonitorView;

	private boolean m_bEnterAdvanced;
	private AlertDialog mDlg_auth_admin_pwd;
	private int curIndex;

	private boolean IPCAM_CONTROL_NATIVE = true;

	class CamEventInfo {
		private int camIndex = 0;
		private int EventType = 0;
		private long utcTime = 0;
		private int EventStatus = 0;
		private boolean bSeled = false;
		private String id;//camera identify
		private String did;//guid
		private String name;//camera name, event description
		
		public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name) {
			camIndex = cam_index;
			EventType = event;
			utcTime = time;
			EventStatus =status;
			bSeled = false;

			this.id     = id;
			this.did    = did;
			this.name   = name;
		}
		
		public CamEventInfo(long time, String id, String did) {
			utcTime = time;
			this.id     = id;
			this.did    = did;
		}
		
		@Override
		public String toString() {
			Date d = new Date(utcTime);
			return id + "," + did + "," + name + "," + d.toString();
		}
	}

	protected boolean powerSwitchActionFail(String des) {
		boolean ret = true;
    	JSONObject jobj = null;
    	
    	// Only descriptions carrying this status string are parsed; anything else returns false so
    	// the caller can treat it as a different event.
    	if (des.contains("\"status\":\"RFLinkstaus\"") == false) {
    		ret = false;
    		Log.e("powerSwitchActionFail", "not power switch fail event");
    	} else {
	    	try {
				jobj = new JSONObject(des);
				JSONObject jsource = jobj.getJSONObject("source");
				String powerName = jsource.getString("name");
				String powerID   = jsource.getString("id");
				String status    = jsource.getString("value");
				// A non-OK value raises a toast, but the status refresh below runs for OK and
				// non-OK alike.
				if(!status.equalsIgnoreCase("OK")){
					String switchPowerLineOff = getString(org.apache.cordova.R.string.Error_PowerLine_Off);
					String toastString = String.format(switchPowerLineOff, powerName);						
					toast(toastString);
				}
				
				// Runs only if all three source fields parsed; a missing field skips it through
				// the JSONException path, yet the method still returns true.
				callJSFunction("updatePowerSwitchStatus", powerID, null);
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("powerSwitchActionFail", "Json error:" + e.toString());
			}
    	}
    	return ret;
	}

	////////////////////////////////////////////// ADVANCED SETTING ///////////////////////////////////////////////////////
	protected void enter_advanced_setting(String did)
	{
		log("enter_advanced_setting. did = " + did);
		int i;
		int P2PDev_index = -1;
		P2PDev cam;
 		
	    cam = null;
	    for(i=0; i<ms_devs.size(); i++){
	    	P2PDev dev = ms_devs.get(i);
	    	if(dev.dev_id1.equals(did)){
	    		P2PDev_index = i;
	    		cam = dev;
	    		break;
	    	}
	    }
	    log("enter_advanced_setting P2PDev_index:" + P2PDev_index);
		if(P2PDev_index < 0){
			toast(org.apache.cordova.R.string.can_not_find_cam);
			return;
		}
		if(cam.isVelvaLiaCanView() != 0){
			toast(org.apache.cordova.R.string.camera_connect_failed);
			return;
		}
		curIndex = P2PDev_index;
		final P2PDev refCam = ms_devs.get(P2PDev_index);

		// Registered before the dialog is shown so the reply to the admin password command reaches
		// this activity; Cancel unregisters it.
		refCam.regRecvIOCtrlListener(this);
		
		// Drops the reference to any earlier dialog; a new one is built on every call, so
		// listeners always capture the current refCam.
		if(mDlg_auth_admin_pwd != null)
			mDlg_auth_admin_pwd =null;
		
		m_bEnterAdvanced = true;
		
		mDlg_auth_admin_pwd = new AlertDialog.Builder(this).create();
		mDlg_auth_admin_pwd.setTitle(org.apache.cordova.R.string.dialog_AuthAdminPasswd);
		mDlg_auth_admin_pwd.setIcon(android.R.drawable.ic_menu_more);		
	 	
		View view = mDlg_auth_admin_pwd.getLayoutInflater().inflate(R.layout.auth_admin_passwd, null);			
		mDlg_auth_admin_pwd.setView(view);
		final EditText edtAdminPassword = (EditText)view.findViewById(R.id.edtAdminPassword);
	 	final Button btnOK = (Button)view.findViewById(R.id.btnOK);
	 	Button btnCancel = (Button)view.findViewById(R.id.btnCancel);

	 	btnOK.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				int nRet = 0;
				String adminPwd = edtAdminPassword.getText().toString();
				if(refCam != null){
					byte[] bytAdminPwd = adminPwd.getBytes();
					byte[] bytPasswd = new byte[40];
					Arrays.fill(bytPasswd, (byte) 0);
					
					// Caps the copied length at 32 so arraycopy never writes past the 40-byte
					// buffer; getBytes uses the platform charset, so the limit counts bytes, not
					// characters.
					int nLen = 32;
					if(bytAdminPwd.length <= nLen){
						nLen = bytAdminPwd.length;
					}
					System.arraycopy(bytAdminPwd, 0, bytPasswd, 0, nLen);
					
					// The buffer is always sent at its full 40 bytes; the password occupies at
					// most the first 32 and the rest stays zero, so a 50-byte password is cut to
					// 32 and a 5-byte one is followed by 35 zero bytes.
					nRet = refCam.sendIOCtrl_outer(47, bytPasswd, bytPasswd.length);
					if(nRet < 0){
						Alert.showToast(WHS.this, getText(org.apache.cordova.R.string.toast_fail_send_admin_passwd).toString());
					}else{
						// Cleared only once the IO control was queued; a negative return keeps the
						// dialog open and the flag set so the user can retry.
						m_bEnterAdvanced = false;
					}
				}
			}
		});
	 	
	 	btnCancel.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				refCam.unregRecvIOCtrlListener(WHS.this);
				mDlg_auth_admin_pwd.dismiss();
			}
		}); 	
	 	
		// cam is non-null here because a missing index already returned; the dialog is shown only
		// when the device mode is not 2.
		if(cam != null){
			if(cam.getDevMode()!= 2){
				//send auth admin pwd
				mDlg_auth_admin_pwd.show();
			} 
		}
	}
	////////////////////////////////////////////// ADVANCED SETTING END ///////////////////////////////////////////////////////
	protected void close_camera()
	{
		log("close_camera(). You should not come here!!!");
		
		// Without a saved page there is nothing to return to, so the camera stays attached.
		if(appView == null || mLastUrl == null)
			return;
		
		appView.loadUrl(mLastUrl);
		
		//Close monitor view, return to web page.
		mMonitorView.setVisibility(View.GONE);
		appView.setVisibility(View.GONE);

		//recover layout.
		appView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); 
		
		if(mCurrentCam != null){	
			mCurrentCam.unregRecvIOCtrlListener(this);
			// Unregister callback receiver
			mCurrentCam.unregAVListener(this);
			mCurrentCam.audioStop();
			mCurrentCam.stopAV();
		}
		mCurrentCam = null;
		appView.setVisibility(View.VISIBLE);
	}
	
	protected void conn_camera(Message msg)
	{
		log("==============> conn_camera");
		// A null message means no parameters came from the page; the user is prompted instead.
		if(msg == null){
    		toast(org.apache.cordova.R.string.please_click_connect_button);
    	} else {
    		log("conn camera params = " + (String)msg.obj);
    		try {
    			JSONObject root = new JSONObject((String)msg.obj);
	    		String did = root.getString("did");
				P2PDev cam = getP2PDevFromDid(did);
				if(cam != null){
					cam.startConn(0);
				}else{
					toast(org.apache.cordova.R.string.camera_did_invalid);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}
	
	protected void open_camera(Message msg)
	{
		// Camera views are opened only while this app's process is the foreground one, so a
		// request arriving in the background is dropped.
		if (isAppOnForeground() == false){
			return;
		}

		if(IPCAM_CONTROL_NATIVE){
			if(msg == null){
	    		toast(org.apache.cordova.R.string.please_click_view_button);
	    	} else {
	    		log("opencamera params = " + (String)msg.obj);
	    		try {
	    			JSONObject root = new JSONObject((String)msg.obj);
		    		String did = root.getString("did");
		    		String passwd = root.getString("password");
		    		// Store the DID and passwd to bundle
		    		Bundle b = new Bundle();
		    		b.putString("did", did);
		    		b.putString("passwd", passwd);
					P2PDev cam = getP2PDevFromDid(did);
					if(cam != null){
						log("isVelvaLiaCanView = " + cam.isVelvaLiaCanView());
						// Check if connected
						if(cam.isVelvaLiaCanView() == 0){
							// Blocks the calling thread for half a second before starting live
							// view.
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							{
								b_onRegistered = true;
								m_LiveViewType = 1;	//from main.
								
								Intent intent = new Intent();
			    				// getCameraIndexFromDid may yield -1 when the DID is not in
			    				// ms_devs, and that value is passed on as is.
			    				intent.putExtra("index", getCameraIndexFromDid(did));
			    				intent.putExtra("show_sensor_conrol", true);
			    				intent.setClass(WHS.this, ActivityLiveView.class);
			    				isEnteringStatusPage = false;
			    				startActivity(intent); 						
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
		}else{
		
			// Store the last web page
			mLastUrl = appView.getUrl();
			
			load_receiver_list_webapp();
			
			//Open monitor view.
			mMonitorView.setVisibility(View.VISIBLE);
			
			// The previous camera is fully detached before a new one is attached, so only one
			// camera feeds the monitor view.
			if(mCurrentCam != null){	
				// Stop playing if old camera monitor is choosed.
				mCurrentCam.m_bEnterLiveView = false;
				mCurrentCam.unregRecvIOCtrlListener(this);
				// Unregister callback receiver
				mCurrentCam.unregAVListener(this);
				mCurrentCam.audioStop();
				mCurrentCam.stopAV();
			}

			// Set new monitor.
			mCurrentCam = ms_devs.get(0); 
			mCurrentCam.m_bEnterLiveView = false;
			mCurrentCam.regRecvIOCtrlListener(this);
			mCurrentCam.regAVListener(mMonitorView);
			mCurrentCam.startAV(1, 0, 0);
			mCurrentCam.audioStart();	
			// Full screen.
			appView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); 
		}
		
	}
	
	////////////////////////////////////////////// IPC EVENT ///////////////////////////////////////////////////////
	private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
	
	/**
	 * Looks up an event by camera identity and exact UTC milliseconds; -1 means no match or an
	 * empty list.
	 */
	private int findEventItemByUtcAndIdentify(String cameraIdentify, String eventUtcTime)
	{
		int nRet = -1;
		if(mCamEventList == null)
			return nRet;
		
		int nCount = mCamEventList.size();
		if(nCount == 0)
			return nRet;
		
		for(int i = 0; i < nCount; i++){
			CamEventInfo evt = mCamEventList.get(i);
			// Long.valueOf throws NumberFormatException on a non-numeric time, which is not caught
			// here or by the JSONException handler in the caller.
			if (evt.id.equals(cameraIdentify) && 
				evt.utcTime == Long.valueOf(eventUtcTime).longValue()){
				// Returns the stored camera index of the first match, not the list position.
				return evt.camIndex;
			}
		}
		
		return nRet;
	}
	
	protected void open_camera_record(Message msg)
	{
		log("open_camera_record()");
		if(msg == null){
			toast(org.apache.cordova.R.string.parameter_error);
    	} else {
    		Log.e("open Camera Record","params = " + (String)msg.obj);
    		try {
    			JSONObject root = new JSONObject((String)msg.obj);
	    		String id = root.getString("id");
	    		String did = root.getString("did");
	    		String utctime = root.getString("utctime");
	    		// Read only so that a message without "t" fails with JSONException before any
	    		// state changes.
	    		root.getString("t");
				P2PDev cam = getP2PDevFromDid(did);
				// Set before the null check, so an unknown DID also clears the saved camera while
				// m_LiveViewType still switches to playback.
				save_mCurrentCam = cam;
				m_LiveViewType = 2;
				Log.e("playback", "save_mCurrentCam:" + (save_mCurrentCam != null ? save_mCurrentCam.dev_id1 : null));
				if(cam != null){
					// Check if connected
					if(cam.isVelvaLiaCanView() == 0){
					    // A locally recorded file for this time is opened in an external player
					    // instead of streaming from the camera.
					    if(checkVideoOnStorage(Long.parseLong(utctime))){
					        Intent intent2 = new Intent(Intent.ACTION_VIEW);
					        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/" +
					                getVideoFileName(Long.parseLong(utctime)));
					        Uri uri2 = Uri.fromFile(file);
					        intent2.setDataAndType(uri2, "video/*");
					        log("Intent Video file name: " + uri2);
					        startActivity(intent2);

					    }else{
	                        int nCamIdx = findEventItemByUtcAndIdentify(id, utctime);
	                        int camIndex = getCameraIndexFromDid(did);

	                        // Playback starts only when both the device and the event are known;
	                        // otherwise nothing happens and no message is shown.
	                        if(camIndex != -1 && nCamIdx != -1){
	                            final Intent intent = new Intent();
	                            intent.putExtra("index", camIndex);
	                            intent.putExtra("LiveViewType", 2);
	                            intent.putExtra("CamIndex", nCamIdx);
	                            intent.putExtra("PlaybackTime", Long.parseLong(utctime));
	                            intent.putExtra("show_sensor_conrol", false);
	                            intent.setClass(WHS.this, ActivityLiveView.class);

	                            //for playback
	            				Handler mHandler = new Handler();
	            				mHandler.postDelayed(new Runnable() {
	            		            @Override
	            		            public void run() {
	            		            	startActivity(intent);
	            		            }
	            				}, 1000);
					        }
					    }
					}else{
						// Fail message
						toast(cam.getP2PDevStateStr(cam.m_nConnInfo, 1));
					}
				}else{
					toast(org.apache.cordova.R.string.camera_did_invalid);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}
	////////////////////////////////////////////// IPC EVENT END ///////////////////////////////////////////////////////
	
	public static boolean checkVideoOnStorage(long utcTime){
	    Calendar c=Calendar.getInstance();
	    c.setTimeInMillis(utcTime);
	    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	    sdf.setTimeZone(TimeZone.getDefault());
	    
	    // Must match getVideoFileName exactly, e.g. 2:05:09 pm on 3 Jan 2015 local time gives
	    // video_20150103140509.avi.
	    String fn = "video_"+sdf.format(c.getTime()) + ".avi";	    
	    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/"+fn);
	    return file.exists();
	}
	
	public static String getVideoFileName(long utcTime){
	    Calendar c=Calendar.getInstance();
	    c.setTimeInMillis(utcTime);
	    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	    sdf.setTimeZone(TimeZone.getDefault());	    
	    return "video_"+sdf.format(c.getTime()) + ".avi";
	}	
	public boolean isAppOnForeground() {
		boolean isInForeground = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// The platform may return null here; that is treated as background.
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isInForeground = true;
				break;
			}

		}
		return isInForeground;

	}
	
	private void preConnectGateway(String did)
	{
		log("preConnectGateway(). did = " + did);
		// The JSON parser accepts "=" as a key separator, so this pattern parses; a DID or
		// password containing a quote breaks the JSON.
		String jsonPattern = "{\"did\"=\"%s\",\"password\"=\"\"}";
		JSONObject jo;
		try {
			jo = new JSONObject(String.format(jsonPattern, did));
			Message msg = new Message();
			msg.what = 1;
			// The message carries a JSONObject, unlike the String payloads the handlers above cast
			// msg.obj to.
			msg.obj = jo;
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			log("json error!");
		}	
	}
	
	private void beginConnecGateway(String did, String pw)
	{		
		log("beginConnecGateway(). did = " + did);
		String jsonPattern = "{\"did\"=\"%s\",\"password\"=\"%s\"}";
		JSONObject jo;
		try {
			jo = new JSONObject(String.format(jsonPattern, did, pw));
			Message msg = new Message();
			msg.what = 1;
			msg.obj = jo;
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			log("json error!");
		}
	}
	
	// The format of the gateway list:
	// [{"did":"DEVICE-ID","pw":"PASSWORD","ip":"203.0.113.10","name":"Gateway-1"}...]
	public JSONArray removeGateway(String did)
		throws JSONException
	{
		JSONArray newGatewayList = null;	// The return array, without the removed one
		
		JSONArray gatewayList = null;		// The JSONArray loaded
		try {
			gatewayList = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// Create return array without the removed one
		newGatewayList = new JSONArray();
		// If loading failed, gatewayList is still null and this line throws NullPointerException.
		for(int i = 0; i < gatewayList.length(); ++i){
			JSONObject gateway = gatewayList.getJSONObject(i);
			// Every entry with a matching DID is dropped, so duplicates are removed together.
			if(! gateway.getString("did").equals(did)){
				newGatewayList.put(gateway);
			}
		}
		
		// Save the new array
        JSONSharedPreferences.saveJSONArray(getApplicationContext(), "WHS", "gateway_list", newGatewayList);
		
        // Runs after the shortened list is saved, so the stored list no longer holds the DID when
        // registration is redone.
        unregisterDIDFromGCMServer(did);
		return newGatewayList;		
	}
	
	private void unregisterDIDFromGCMServer(final String did)
	{
		log("unregisterDIDFromGCMServer did = " + did);
		String regId;

		// The splash-screen ID wins when set; otherwise the one cached by GCMRegistrar is used,
		// and an empty result skips the server call.
		if(ActivitySplash.regId.equals("")){
			regId   =  GCMRegistrar.getRegistrationId(this);
		}else{
			regId   =  ActivitySplash.regId;
		}
        final String str_regid = regId;
        if (regId == null || regId.length() <= 0) {
        	return;
        }

    	// Waits one second on the main thread, then registers on a worker thread because the
    	// server call does network I/O.
    	new CountDownTimer(1000,1000){   
    	 public void onFinish() {
    		 new Thread(new Runnable() {
    	    		@Override
					public void run() {
    				 ServerUtilities.register(WHS.this, str_regid);
    	    		}
    	    	  }).start();    		   
    	}

    	@Override   
    	public void onTick(long millisUntilFinished) { }   
    	}.start();
		
	}
	
	private void allowMulticast()  
	{  
		WifiManager manager = (WifiManager) getSystemService( android.content.Context.WIFI_SERVICE );  
		// The lock is held until releaseMulicast, which must be called to stop extra battery
		// drain.
		multicastLock = manager.createMulticastLock("multicast.test");  
		multicastLock.acquire();  
	  
	}  
	  
	private void releaseMulicast()  
	{  
		if (multicastLock != null)  
		{  
			multicastLock.release();  
		}  
	}
	
	public String searchCameraWizard() {
		log("searchCameraWizard()");
		
    	final Message msg = mHandler.obtainMessage();
    	msg.what = 53;
    	msg.sendToTarget();  
    	
    	return "waiting";	
	}
	
	
	public String i_WiFi_Wizard_run0() {
		i_WiFi_Wizard_run = 0;
		return "waiting";
	}
	
	public String i_WiFi_Wizard_run_close() {
		Log.v("sssssssssssssssssssssss", "sssssssssssssssssssssss");
		new CountDownTimer(3000,500){   
	    	 public void onFinish() {		 
	    		 // Sleeps on the main thread for two seconds after the three-second countdown;
	    		 // handler_init runs on each half-second tick before that.
	    		 SystemClock.sleep(2000);
	    		 ActivityWizard.exitActivityWizard();
	    		 if(wait_dialog != null)
	    			 wait_dialog.dismiss();
	    	}

	    	@Override   
	    	public void onTick(long millisUntilFinished) { 
	    		handler_init();
	    	}   
	    	}.start();
		return "close";
	}
	
	public String close_run_wizard() {
		bInIPCamWizrad = true;
		if(mP2PGwRunning != null)
			mSavedDID = mP2PGwRunning.mGatewayDID;
		// b_Run_Wizard_exit suppresses exactly one launch and is cleared here so the next call
		// opens the wizard again.
		if(b_Run_Wizard_exit == false)
		{
			i_WiFi_Wizard_run = 2;
			Intent intent = new Intent();
			intent.setClass(this, ActivityWizard.class);
			startActivity(intent);
		}
		else{
			b_Run_Wizard_exit = false;
		}
		return "close";
	}
	
	private void beginSearchCameraWizard() 
	{	
		log("beginSearchCameraWizard");
		
		if(wait_dialog!=null)wait_dialog.dismiss();	

    	bInIPCamWizrad = true;
		if(mP2PGwRunning != null)
			mSavedDID = mP2PGwRunning.mGatewayDID;
		
		// 0 starts the wizard activity, 2 re-runs the Wi-Fi step in the open wizard, and 3 resets
		// to 0 while starting a fresh wizard.
		if(i_WiFi_Wizard_run == 0)
		{
			i_WiFi_Wizard_run = 1;
			Intent intent = new Intent();
			intent.setClass(this, ActivityWizard.class);
			startActivity(intent);  
		}
		else if(i_WiFi_Wizard_run == 2){
			i_WiFi_Wizard_run = 2;
			ActivityWizard.WiFi_Wizard();			
		}
		else if(i_WiFi_Wizard_run == 3) {
			i_WiFi_Wizard_run = 0;
		   Intent intent = new Intent();
		   intent.setClass(this, ActivityWizard.class);
			startActivity(intent);  
		}
	}
}
