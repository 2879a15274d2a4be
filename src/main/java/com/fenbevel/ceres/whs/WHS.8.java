package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.garvivex.utils.StarxCheckGatewayUpgrade;
import com.garvivex.utils.StarxFileHandler;
import com.fenbevel.gesturelock.LockSetupActivity;
import com.sollera.unidenhome.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements IAVListener,WifiHotManager.WifiBroadCastOperations,IRecvIOCtrlListener
{
    public static Handler mHandler;
    public static Context main_global_context = null;	
    public static String TAG = "WHS-Ceres";
	public static boolean mGatewayUpgradeCheck = false;
	public static final String UPGRADE_SERVER_URL = ProjectDefineValue.getFwServerUrl();
	private static P2PGateway mP2PGwRunning = null;

	public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
	public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;

	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	
	private StarxCheckGatewayUpgrade mGatewayUpgrade;
	private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
	private int mStep = 0;
	private String gatewayCurVersion = "";
	private boolean gEableAESKeySetup = false;
	
	//for get camera events		
	private boolean bIsGettingCamEvent = false;
	private Date mCamEventDateStart = null;
	private Date mCamEventDateStop  = null;
	private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
	private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
	private GetCamsEventListRunnable mCamEventGetThread = null;
	
	//for del camera events
	private boolean bIsDelingCamEvent = false;
	/**
	 * Both stay -1 while no delete is running; initDelCamEventData sets total to the list size and
	 * index to 0.
	 */
	private int mCamEventDelTotal = -1;
	private int mCamEventDelIndex = -1;
	private ArrayList<CamEventInfo> mCamDelEventList = null;
	private DelCamsEventListRunnable mCamEventDelThread = null;
		
	class CamEventInfo {
		private int camIndex = 0;
		private int EventType = 0;
		private long utcTime = 0;
		private int EventStatus = 0;
		private boolean bSeled = false;
		private String id;
		private String did;
		private String name;
		
		public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name) {
			camIndex = cam_index;
			EventType = event;
			utcTime = time;
			EventStatus = status;
			bSeled = false;
			
			this.id = id;
			this.did = did;
			this.name = name;
		}
		
		/**
		 * Used for delete requests, where only time, id and did matter; camIndex, EventType and
		 * EventStatus keep their defaults and name stays null.
		 */
		public CamEventInfo(long time, String id, String did) {
			utcTime = time;
			
			this.id = id;
			this.did = did;
		}
		
		@Override
		public String toString() {
			// utcTime is read as milliseconds since the epoch by Date.
			Date d = new Date(utcTime);
			return new StringBuilder(String.valueOf(id)).append(",")
				   .append(did)            .append(",")
				   .append(name)           .append(",")
				   .append(d.toString())   .toString();
		}
	}
	
	//delete camera event handler thread
	class DelCamsEventListRunnable implements Runnable {

		@Override
		public void run() {
			// The counter is advanced before the did lookup, so skipped entries with an unknown
			// did still count toward mCamEventDelTotal; handleDelEventlistResp compares against it
			// to decide when the batch is done.
			for(CamEventInfo d : mCamDelEventList){
				mCamEventDelIndex++;
				
				int index = getCameraIndexFromDid(d.did);
				if(-1 == index) {
					log("invalid did: " + d.did);
					continue;
				}
				P2PDev cam = ms_devs.get(index);
				// One remove request per event, identified by its UTC time; the other arguments
				// are passed through to Ex_IOCTRLRemoveEventReq unchanged.
				byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, d.utcTime, (byte)0x01, 1);
				cam.sendIOCtrl_outer(108, pIOData, 16);
				
				//pause between requests
				try {
					// Spaces out the IO control requests so each camera gets them one at a time
					// instead of in a burst; an interrupt only logs and the loop carries on.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
						
		}

	}
	
	
	private void beginGestruePasswdSetup() {
		log("beginGestruePasswdSetup()");
        
        new AlertDialog.Builder(this)
        .setTitle(getString(org.apache.cordova.R.string.Alert))
        .setMessage(getString(org.apache.cordova.R.string.Setup_PIN_Lock_now))
        .setPositiveButton(getString(org.apache.cordova.R.string.btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
    	        //setup gesture pin lock
    	        Intent intent = new Intent(WHS.this, LockSetupActivity.class);
    	        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP);         
            }
        })
        .setNegativeButton(getString(org.apache.cordova.R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {                
            	dialog.dismiss();
            	// Declining the PIN lock goes on to step 2 (AES key setup) instead of stopping the
            	// check sequence.
            	mStep = 2;
            	updateCheckStep();
            }
        })
        .setCancelable(false)
        .show(); 
	}

	
	/**
	 * Step 2: with AES setup disabled the sequence jumps straight to step 5; with a key already
	 * stored it moves to step 3 to push that key to the gateway.
	 */
	private void checkStep2AesKeySetup() {
		log("checkStep2AesKeySetup()");
		
		if(gEableAESKeySetup) {
			// Dereferences mP2PGwRunning without a check, so this step needs a gateway connection.
			if(getAesKey(mP2PGwRunning.mGatewayDID) == null) {        
	        	beginAESKeySetup();
	        }else {
            	mStep = 3;
            	updateCheckStep();
            }
		}else {
        	mStep = 5;
        	updateCheckStep();			
		}
	}
	

	
	/**
	 * The "_saved" flag is set only after the gateway echoes back the same key in
	 * handleGatewaySaveAesKeyRsp.
	 */
	private boolean isDeviceSavedAESKey(String did) {
		log("isDeviceSavedAESKey()");
		
		SharedPreferences preferences = getSharedPreferences("aes", 0);	
		return preferences.getBoolean(did + "_saved", false);
	}

	
	
	private String getAesKey(String did) {
		log("getAesKey() did = " + did);
		String key;
		
		SharedPreferences preferences = getSharedPreferences("aes", 0);
		// With a shared key every gateway reads the single "aes_key" entry; otherwise each did has
		// its own "<did>_key" entry.
		if(AESKeySetup.GATEWAY_SHARE_AESKEY) {
			key = preferences.getString("aes_key", null);
		}else {
			key = preferences.getString(did + "_key", null);
		}
				
		return key;
	}

	
	
	private void beginAESKeySetup() {
		log("beginAESKeySetup()");
        
        new AlertDialog.Builder(this)
        .setTitle(getString(org.apache.cordova.R.string.Alert))
        .setMessage(getString(org.apache.cordova.R.string.Setup_Encryption_Key_now))
        .setPositiveButton(getString(org.apache.cordova.R.string.btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            	//setup AES key
    	        Intent intent = new Intent(WHS.this, AESKeySetup.class);
    	        if(mP2PGwRunning != null){
    	        	intent.putExtra("did", mP2PGwRunning.mGatewayDID);
    	        }
    	        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_AESKEY_SETUP);         
            }
        })
        .setNegativeButton(getString(org.apache.cordova.R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {                
            	dialog.dismiss();
            	mStep = 5;
            	updateCheckStep();
            }
        })
        .setCancelable(false)
        .show(); 
	}
	
		
	/**
	 * Step 3: sends the key only when it has the expected length and this gateway has not yet
	 * confirmed it. The sequence then waits for handleGatewaySaveAesKeyRsp to advance to step 5,
	 * so if the gateway is not authenticated nothing here advances the step.
	 */
	private void checkStep3DeviceSavedAesKey() {
        log("checkStep3DeviceSavedAesKey()");
		
		String key = getAesKey(mP2PGwRunning.mGatewayDID);
		if(key != null && AESUtils.AES_KEY_LENGTH == key.length() && 
				!isDeviceSavedAESKey(mP2PGwRunning.mGatewayDID)) {
			if(mP2PGwRunning != null && mP2PGwRunning.isAuth) {
				String aesStr = String.format("{\"callid\":\"123456\",\"method\":\"saveAESKey\",\"param\":{\"aeskey\":\"%s\"},\"option\":{}}", 
						                      getAesKey(mP2PGwRunning.mGatewayDID));
				mP2PGwRunning.sendUserAesKey(aesStr);
			}
		}else {
			mStep = 5;
			updateCheckStep();
		}
	}

	
	
    private void handleGatewaySaveAesKeyRsp(Message msg) {
    	log("handleGatewaySaveAesKeyRsp()");
        String rspStr = (String)msg.obj;
        log("rspStr = " + rspStr);
        
        try {
			JSONObject jObj = new JSONObject(rspStr);
			String res = jObj.getJSONObject("result").getString("saved");
			String rspAesKey = jObj.getJSONObject("result").getString("aeskey");
			String myAesKey = getAesKey(mP2PGwRunning.mGatewayDID);
			
			if(res == null || rspAesKey == null || myAesKey == null)
			{
				return;
			}

        	// The flag is stored only when the gateway says "yes" and returns the same key held
        	// locally, so a mismatched echo leaves the key to be sent again on a later check.
        	if("yes".equals(res) && myAesKey.equals(rspAesKey)) {
        		SharedPreferences preferences = getSharedPreferences("aes", 0);
        		preferences.edit().putBoolean(mP2PGwRunning.mGatewayDID + "_saved", true).commit();
        						
        		log("gate has saved my AES Key. it will be invalid when nect connect to gateway!!");
        	}
			
		} catch (JSONException e) {			
			e.printStackTrace();
		}
                      
        // Reached on success, mismatch and JSON errors alike, so the sequence always moves on;
        // only the null early return stops it here.
        mStep = 5;
    	updateCheckStep();        
	}


    
    public String getConnectGatewayDID() {
		return (mP2PGwRunning != null) ? mP2PGwRunning.mGatewayDID : "";
    }


    
    public String getConnectGatewayVersion()
	{
		return gatewayCurVersion;
	}
    
	
    
	/**
	 * A user-triggered check. mGatewayUpgradeCheck is the single busy flag shared with the step-4
	 * check, so a second request while one is running only shows a "checking" status.
	 */
	private void checkGatewayUpgrade(){
		
        log("checkGatewayUpgrade() mGatewayUpgradeCheck = " + mGatewayUpgradeCheck);

	    if(mGatewayUpgradeCheck) { 			
            toast(org.apache.cordova.R.string.gateway_upgrade_check);
            callJSFunction("update_firemware_status_label", getString(org.apache.cordova.R.string.gateway_upgrade_check), null);
	    }else {
			String curVerName = gatewayCurVersion;
	    	log("gateway curVer = " + gatewayCurVersion);
	    	// gatewayCurVersion starts as "" and so passes this test; only an explicit null
	    	// reaches the failure branch.
	    	if(gatewayCurVersion != null){
	    		mGatewayUpgradeCheck = true;		    	
				mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {	
					@Override
					public void onDownloadFinish(String newVersion) {
						// Message 82 carries the downloaded version on to the handler; the
						// listener may run off the UI thread, so it goes through mHandler.
						Message msg = mHandler.obtainMessage();
						msg.what = 82;
						msg.obj = newVersion;
						msg.sendToTarget(); 
					}	        
				};
				
				mGatewayUpgrade = new StarxCheckGatewayUpgrade(this, getApplicationContext(), UPGRADE_SERVER_URL, 
                                                               "gateway_version.json", "gateway.zip", curVerName);
				mGatewayUpgrade.setListenre(mGwDlListener);
				mGatewayUpgrade.startCheckUpgrade();
	    	}else {
                toast(org.apache.cordova.R.string.can_not_get_gateway_version);
                callJSFunction("update_firemware_status_label", getString(org.apache.cordova.R.string.can_not_get_gateway_version), null);
                String why = "can not find current version.";
                callJSFunction("native_gateway_firmware_updates", "Fail", why);
	    	}
	    }
	}

	
	private void checkGatewayUpgradeExit(Message msg) {
		log("checkGatewayUpgradeExit()");
		String why = (String)msg.obj;
		exitGatewayUpgradeByUser(why);
	}


	private void exitGatewayUpgradeByUser(String textString){
		mGatewayUpgradeCheck = false;
		//textString may be a string resource name; use its localized text when found
        int stringID = getApplicationContext().getResources().getIdentifier(textString, "string", getPackageName()); 
      	if (stringID != 0 ) textString = getApplicationContext().getString(stringID);
        callJSFunction("update_firemware_status_label", textString, null);
        callJSFunction("native_gateway_firmware_updates", "Fail", textString);
	}


	
	/**
	 * Step 4: the installed version comes from the "gateway" preferences, keyed by did. With no
	 * stored version, or with a check already running, the sequence skips to step 5 without an
	 * upgrade.
	 */
	private void checkStep4GatewayUpgrade() {
		log("checkStep4GatewayUpgrade()");
        
		if(mGatewayUpgradeCheck) {
	    	mStep = 5;
        	updateCheckStep();
	    }else {
	    	mGatewayUpgradeCheck = true;
	    	SharedPreferences preferences = getSharedPreferences("gateway", 0);
			String curVerName = preferences.getString(mP2PGwRunning.mGatewayDID, null);			
	    	log("gateway curVer = " + curVerName);
	    	if(curVerName != null){
				mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {	
					@Override
					public void onDownloadFinish(String newVersion) {
						Message msg = mHandler.obtainMessage();
						msg.what = 82;
						msg.obj = newVersion;
						msg.sendToTarget(); 
					}	        
				};
	
				mGatewayUpgrade = new StarxCheckGatewayUpgrade(this, getApplicationContext(), UPGRADE_SERVER_URL, 
                                                               "gateway_version.json", "gateway.zip", curVerName);
				mGatewayUpgrade.setListenre(mGwDlListener);
				mGatewayUpgrade.startCheckUpgrade();
	    	}else {
	    		mStep = 5;
        		updateCheckStep();
	    	}
	    }
	}

	

	private void sendUpgradeCmd2GatewayReq(Message msg) {
		Log.e("firmware update","sendUpgradeCmd2GatewayReq");
		String serverVersion = null;
		String zipFileName = "gateway.zip";		
		String filePath = StarxFileHandler.getSDRootPath() + "/WHS/" + zipFileName;
		// The upgrade request carries the zip size and MD5 together with the server version. If
		// the MD5 is null nothing is sent and the step is not advanced, so the sequence stalls
		// here.
		if(StarxFileHandler.fileIsExists(filePath) && mP2PGwRunning != null && mP2PGwRunning.isAuth) {
			long size = StarxFileHandler.getFileSizes(filePath);
			String md5 = StarxFileHandler.md5sum(filePath);
			
			serverVersion = (String)(msg.obj);
			
			if(md5 != null)
			{
                mP2PGwRunning.sendUpgradeRequest(size, md5, serverVersion);
			}
			
		}else {
			mStep = 5;
			updateCheckStep();
		}
	}


	
	private void handleSendUpgradeCmd2GatewayRsp(Message msg) {
		log("handleSendUpgradeCmd2GatewayRsp");
		
		String rspStr = (String)msg.obj;
		log("rspStr = " + rspStr);
        
		try {
			JSONObject jObj = new JSONObject(rspStr);
			String res = jObj.getString("upgrade");
			log("res = " + res);
			
			if(res != null)
			{
				if("accept".equals(res)) {
					// The firmware transfer runs on its own thread so the file upload does not
					// block the handler thread.
					new Thread(new Runnable() {
					    @Override
					    public void run() {
					    	mP2PGwRunning.sendUpgradeFirmware(StarxFileHandler.getSDRootPath() + "/WHS/" + "gateway.zip");
					    }
					}).start();        					
				}else if("reject".equals(res)){ 
                    toast(org.apache.cordova.R.string.gateway_reject_upgrade);
                    callJSFunction("update_firemware_status_label", getString(org.apache.cordova.R.string.gateway_reject_upgrade), null);
				}
			}
			
		} catch (JSONException e) {			
			e.printStackTrace();
			// Only a parse failure clears the busy flag here.
			mGatewayUpgradeCheck = false;
		}
	}
	

	
	private void handleGatewayDownloadComplete() {
		log("handleGatewayUpgradeComplete()");
							
		new AlertDialog.Builder(this)
		.setTitle(getString(org.apache.cordova.R.string.Gateway_update_in_progress))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(getString(org.apache.cordova.R.string.Gateway_will_reboot_and_beep_twice))
		.setNegativeButton(getString(org.apache.cordova.R.string.btn_yes), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mP2PGwRunning.sendStartUpgradeCmd("yes");
			mGatewayUpgradeCheck = false;
		} })
		.setPositiveButton(getString(org.apache.cordova.R.string.btn_cancel), new DialogInterface.OnClickListener() {	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mP2PGwRunning.sendStartUpgradeCmd("no");
			mGatewayUpgradeCheck = false;
		} }).setCancelable(false).show();		
	}

	
	
	private void handleGatewayDownloadError() {
		log("handleGatewayDownloadError()");
		mGatewayUpgradeCheck = false;	        	
        toast(org.apache.cordova.R.string.gateway_download_firmware_error);
        callJSFunction("update_firemware_status_label", getString(org.apache.cordova.R.string.gateway_download_firmware_error), null);
        
	}



	public void fullExitApp() {
		log("fullExitApp()");
	   
		// The gateway is disconnected and the reference cleared before the cameras are shut down
		// and P2PDev is deinitialised.
		if(mP2PGwRunning != null) {
			p2p_gateway_disconnect_by_myself(mP2PGwRunning.mGatewayDID);
			mP2PGwRunning = null;
		}
		
		disconnAllIPCams();
		P2PDev.deinitAll();

		finish();
	}

	
	
	public void disconnAllIPCams() {
		log("disconnAllIPCams");
		
		if(ms_devs == null || ms_devs.size() == 0) {
			return;
		}
		
		P2PDev cam;
		for(int i = 0; i < ms_devs.size(); i++) {
			cam = ms_devs.get(i);
			// Listeners are removed before stopping each connection so no callbacks arrive for a
			// camera that is being dropped.
			cam.unregAVListener(this);
			cam.unregRecvIOCtrlListener(this);
			if(cam.isConnected()) {
			    cam.stopConn(false);
			}
		}
		
		ms_devs.clear();		       	
	}


	
    private static void log(String msg) {
    	Log.v(TAG, "WHS> " + msg);
    }

	
    private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	

    /**
     * Static, so it depends on main_global_context having been set first.
     */
    private static void toast(int resID) {
		String msg = main_global_context.getString(resID);
		Toast.makeText(main_global_context, msg, Toast.LENGTH_SHORT).show();
	}

	
	
	@SuppressLint("SimpleDateFormat")
	private void printTimestamp(String TAG_STR, int nChannel) {

        SimpleDateFormat formatter   = new SimpleDateFormat("HH:mm:ss");
	    Date curDate = new Date(System.currentTimeMillis());
	    String  str = formatter.format(curDate);

	    Log.v("timestamp_trace", "=====> function:" + TAG_STR + ", id = " + nChannel + ", time = " + str);
	}


	
	private void showCameraEventList(Message msg) {
		if(msg == null) {
			toast(org.apache.cordova.R.string.parameter_error);
			return;
		}
		
		log("camera_list params = " + (String)msg.obj);
		
		try {
			JSONObject root = new JSONObject((String)msg.obj);
			String time = root.getString("t");
			String id = root.getString("id");
			
			String did = getCameraDidFromId(id);
			log("did = " + did);
			if(did != null) {
				showCameraEventActivity(did, 0, time);
			}else {
				log("invalid camera id!");
			}
			
		} catch (JSONException e) {			
			e.printStackTrace();
		}
	}
	

	
	private void showCameraEventActivity(String did, int index, String time) {
		log("showCameraEventActivity(). did = " + did + ", index = " + index + ", time = " + time);
	}


	
	@Override
	public void updateVFrame(Bitmap bmp, Object user) {}
	

	
	private void clearDelCamEventsData() {
		bIsDelingCamEvent = false;
		mCamEventDelTotal = -1;
		mCamEventDelIndex = -1;
		mCamDelEventList  = null;
		mCamEventDelThread = null;
	}
	
	
	
	/**
	 * Any missing field throws JSONException part way through; the caller then resets all delete
	 * state.
	 */
	private void initDelCamEventData(JSONObject obj) throws JSONException {
		bIsDelingCamEvent = true;
	    mCamDelEventList = new ArrayList<CamEventInfo>();

	    JSONArray jArr = obj.getJSONArray("event_del");
	    int len = jArr.length();
	    for(int i = 0; i < len; i++) {
	    	JSONObject oneObj = jArr.getJSONObject(i);
	    	CamEventInfo evt;
	    	evt = new CamEventInfo(
	    			oneObj.getLong("utctime"),
	    			oneObj.getString("id"),
	    			oneObj.getString("did")
	    			);
	    	
	    	mCamDelEventList.add(evt);
	    }
		
	    mCamEventDelTotal = mCamDelEventList.size();
	    mCamEventDelIndex = 0;
	}



    private void beginDeleteCameraEventList(Message msg) {
		log("beginDeleteCameraEventList()");

		if(msg == null) {
			toast(org.apache.cordova.R.string.parameter_error);
			return;
		}
        
		log("params = " + (String)msg.obj);		
		// Only one delete batch at a time; new requests are dropped while the flag is set.
		if(bIsDelingCamEvent) {
			log("deleting eventlist");
			return;
		}

	    if(ms_devs == null || ms_devs.size() == 0) {
	    	log("no cameras");
	    	return;
	    }
	    
		try {
			JSONObject obj = new JSONObject((String)msg.obj);
		    
            initDelCamEventData(obj);
		    
	    	new Thread(new DelCamsEventListRunnable()).start();
			
		} catch (JSONException e) {			
			e.printStackTrace();
			clearDelCamEventsData();
			return;
		}
	}
	
    

	private void handleDelEventlistResp() {
		log("handleDelEventlistResp(). total = " + mCamEventDelTotal + ", currIndex = " + mCamEventDelIndex);

		// With an empty event_del array total is 0, so the first response already clears the
		// state.
		if(mCamEventDelIndex >= mCamEventDelTotal) {
			log("delete camera event list finish!");
			clearDelCamEventsData();
		}
	}	

	
	
	private void clearGetCamEventsData() {
		bIsGettingCamEvent = false;

	    if(mCamEventDateStart != null) {
		   mCamEventDateStart = null;
	    }
	    if(mCamEventDateStop != null) {
		   mCamEventDateStop = null;
	    }
	    if(mCamEventGetThread != null) {
		   mCamEventGetThread = null;
	    }	    

	    mCamEventDIDList.clear();
	    mCamEventList.clear();

		// Asks the VM to reclaim the cleared event lists; this is only a hint to the collector.
		System.gc();		
	}


}
