package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.garvivex.utils.StarxNetworkUtil;
import com.fenbevel.gesturelock.LockActivity;
import com.sollera.unidenhome.R;
import com.sollera.unidenhome.ServerUtilities;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener {

	
	public static Context	main_global_context;
	// webaction
    private WebAppInterface        mWebAppInterface;
	
	public static boolean mGCMChecked = false;

    public static String mGestruePwInput = null;
    public static boolean mPreConnectGateway = false;
    public static boolean mPinlockEnabled = false;
    public static boolean mGesturePwExist = false;
    public static boolean mAppRunInBackground = true;
    public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH     = 5;
    public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP  = 7;
    public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP     = 8;
	
    private String mInitString;

    public static Handler mHandler;

	// custom scale app variable    
    private Monitor mMonitorView;

    protected ArrayList<P2PGateway> mP2PGatewayList = null;
    
    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();

    /**
	 * singlt object
	 */
	public static WHS SELF = null;
	
	public static  DisplayMetrics		 ms_displayM 		= new DisplayMetrics();
	/**
	 * These start at 1 instead of 0, so any division by them before getScreenSize runs cannot
	 * divide by zero.
	 */
	public static int ms_nWidth 			 = 1;
	public static int ms_nHeight 			 = 1;
	public static int ms_nWidthOneItem 	     = 1;
	public static int ms_nHeightOneItem 	 = 1;
	public static int ms_nWidthVideo 		 = 1;
	public static int ms_nHeightVideo 	     = 1;
	
	
	public static AnimationDrawable animation = null;
	public  static volatile boolean bInIPCamWizrad = false;
	public static boolean b_checkGCM = true;
	
    public static int  NOTIFICATION_ID  = 1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // init() must come before root and appView are used below, because it creates them.
	    super.init();

	    log("WHS - onCreate");
	    
		main_global_context = this;
		ms_devs.clear();
		SELF = this;

        mStep = 0;
        
        getScreenSize();
        
	    handler_init();
	    
	    int n = PPPP_APIs.ms_verAPI;
	    final String apiver = String.format("API ver: %d.%d.%d.%d", ((n>>24)&0xFF), ((n>>16)&0xFF), ((n>>8)&0xFF), (n&0xFF));
	    log(apiver);
        
		// init scale app
		mInitString = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";

		initP2PDev();
		
	    mP2PGatewayList = new ArrayList<P2PGateway>();
	    
	    mMonitorView = new Monitor(this, null);
	    mMonitorView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, 400));    	
	    // The monitor is placed at index 0, above the web view, and stays hidden until it is
	    // needed.
	    root.addView(mMonitorView, 0);
	    mMonitorView.setVisibility(View.GONE);
	    
	    mWebAppInterface = new WebAppInterface(this);
	    // Page scripts reach native code through the name "native".
	    appView.addJavascriptInterface(mWebAppInterface, "native");
	    
	    appView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        appView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        appView.getSettings().setLightTouchEnabled(false);//关闭触摸高亮
        appView.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode,KeyEvent event) {
				boolean flag = false;
				if(keyCode==KeyEvent.KEYCODE_BACK){
					// Acting only on ACTION_UP handles each back press once, not on both down and
					// up. The back action is passed to the page script.
					if(event.getAction()==KeyEvent.ACTION_UP){
						Log.e("key press", "get back hard key event");
						callJSFunction("get_back_button_action", null, null);
						flag = true;
					}
				}
				return flag;
			}
	    	
	    });

        load_scaleApp_index();       
        
        animation = new AnimationDrawable();  
        // Add each frame to our animation drawable  
        
        if (animation!=null && getResources() != null)
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_00), 200);
        if (animation!=null && getResources() != null)
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_01), 200);
        if (animation!=null && getResources() != null)
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_02), 200);
        if (animation!=null && getResources() != null)
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_03), 200);
        if (animation!=null && getResources() != null)
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_04), 200);
        if (animation!=null && getResources() != null) 
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_05), 200);
        if (animation!=null && getResources() != null) 
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_06), 200);
        if (animation!=null && getResources() != null) 
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_07), 200);
        if (animation!=null && getResources() != null) 
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_08), 200);
        if (animation!=null)
        	animation.setOneShot(false);    
        
        // This is read once at creation. The gesture password flag is refreshed on every resume,
        // but the PIN lock flag is not.
        mPinlockEnabled = isPINLockEnabled();
        mGesturePwExist = isGesturePwExist();
               
        getWifiInfo();
	}
	
	@SuppressWarnings("deprecation")
	public boolean isTablet(){  
	     // Any screen whose layout size is LARGE or XLARGE counts as a tablet.
	     return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  
	             >= Configuration.SCREENLAYOUT_SIZE_LARGE;  
	} 
	


	/**
	 * 判断Google Play Service服务是否安装
	 * @return true：已安装  false：没有安装
	 */
	private boolean checkPlayServices() {
		boolean bret = false;
		try {
			// Play Services counts as present when the package manager knows
			// "com.google.android.gms". A missing package is reported through the caught
			// exception.
			PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(
					"com.google.android.gms", 0);
			if (info != null) {
				bret = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return bret;
	}

	/**
	 * 检查google推送服务是否正常
	 */
	private void checkGCM() {
		log("checkGCM()");

		// The registration check runs only once per process. The flag is set before any work, so a
		// failed attempt is not repeated.
		if (! mGCMChecked)
		{ 
		} else
		{
			return;
		}
		
		mGCMChecked = true;				
		
		if(!checkPlayServices())
		{
			toast(org.apache.cordova.R.string.tip_no_googlepaly_acount);
		} else
		{
			try
			{
				//Make sure the device has the proper dependencies.
				checkNotNull("http://push-server.example", "SERVER_URL");  
				checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");  
				GCMRegistrar.checkDevice(this);
				// Make sure the manifest permissions was properly set   
				GCMRegistrar.checkManifest(this);

				registerReceiver(mHandleMessageReceiver,
						new IntentFilter("com.sollera.unidenhome.DISPLAY_MESSAGE"));		 

				final String regId = GCMRegistrar.getRegistrationId(this);
				log("regId = " + regId);
				// An empty id means the device has no GCM registration yet, so it registers with
				// GCM here instead of with the app server.
				if (regId.equals(""))
				{				
					log("regId is null");
					// Automatically registers application on startup.  
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				} else
				{			
					log("begin register...");
					final WHS whs = this; 

					// Device is already registered on GCM, check server.  
					mRegisterTask = new AsyncTask<Void, Void, Void>() { 
						@Override  
						protected Void doInBackground(Void... params) {	
							// Register on our server  
							boolean registered = ServerUtilities.register(whs, regId); 

							// Registration with the app server failed, so unregister the device from GCM
							if (!registered) {  
								GCMRegistrar.unregister(whs);  
							}  
							return null;  
						}  

						@Override  
						protected void onPostExecute(Void result) {  
							// Clearing the field lets onDestroy skip cancelling a task that has
							// already finished.
							mRegisterTask = null;  
						}  

					};  
					mRegisterTask.execute(null, null, null);  																	
				}

				// The id is stored even when it is empty, that is, while the GCM registration is
				// still pending.
				ActivitySplash.regId = regId;
				Log.v("ididididididididididididid", ActivitySplash.regId);	            	

			} catch(UnsupportedOperationException exx){
				toast(org.apache.cordova.R.string.tip_no_googlepaly_acount);
			}
		}
	}  		

	/**
	 * 抛出空指针异常
	 * @param reference
	 * @param name
	 */
	private void checkNotNull(Object reference, String name) {  
		if (reference == null) {  
			throw new NullPointerException(  
					getString(org.apache.cordova.R.string.error_config, name));  
		}  
	}  

	/*  
	 * Broadcast receiver that logs incoming GCM messages   
	 */	
	private final BroadcastReceiver mHandleMessageReceiver =   
			new BroadcastReceiver() {  
		@Override  
		public void onReceive(Context context, Intent intent) {
			// A broadcast with no extras would make getExtras() return null and throw here.
			String newMessage = intent.getExtras().getString("message");   
			log("gcm receiver: " + newMessage);
		}  
	};
    
	private void showGCMNotification(String newMessage) {
		log("showGCMNotification");   

		NotificationManager nm;
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification n = new Notification();

		n.icon = R.drawable.icon_small;
		n.when = System.currentTimeMillis();

		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.defaults = Notification.DEFAULT_ALL;

		Intent in = new Intent(this, WHS.class);
		// A unique action keeps each PendingIntent separate, so FLAG_UPDATE_CURRENT does not
		// replace the extras of an earlier notification.
		in.setAction("" + System.currentTimeMillis());
		in.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		in.putExtra("message", newMessage);
		// This call replaces the flags set just above.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pIntent  = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

		n.setLatestEventInfo(this, "Gateway Warn", newMessage, pIntent);

		// The fixed id means each new notification replaces the one before it.
		nm.notify(NOTIFICATION_ID, n);
	}	


	@Override
	public void onDestroy() { 
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			// The receiver may never have been registered, for example when Play Services is
			// absent, and unregistering would then throw. The exception is swallowed for that
			// reason.
			unregisterReceiver(mHandleMessageReceiver);//取消注册推送
		} catch (Exception e) {
		}
		try {
			GCMRegistrar.onDestroy(this);//结束推送
		} catch (Exception e) {
			log("exception!");  
		}
		// The superclass call comes last, so the push teardown runs while the activity is still
		// valid.
		super.onDestroy(); 


	}
	
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onResume() {
		super.onResume();

        mGesturePwExist = isGesturePwExist();
        Log.e("onResume", "mAppRunInBackground = " + mAppRunInBackground);
        
        // The lock screen is shown only when the app came back from the background and both the
        // PIN lock and a gesture password exist. Clearing the flag first keeps the lock from
        // opening again on the next resume.
        if (mAppRunInBackground && mPinlockEnabled && mGesturePwExist) {
			mAppRunInBackground = false;          
			Intent in = new Intent(this, LockActivity.class); 
			startActivity(in);		
        } else
        {
        	try
        	{
        		// The static flag makes checkGCM0 run once per process, not on every resume. It is
        		// reset before the call, so a failed check is not retried.
        		if (b_checkGCM)
        		{
        			b_checkGCM = false;
        			
        			checkGCM0();
        		}
        	} catch(Exception e){Log.e("GCM", "check GCM fail");}
        }
     
	}
	
	private void checkGCM0(){
		final String regId;
	
		GCMRegistrar.checkDevice(this);
		// Make sure the manifest permissions was properly set   
		GCMRegistrar.checkManifest(this);
	
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter("com.sollera.unidenhome.DISPLAY_MESSAGE"));		 
	
		// Get GCM registration id  
		regId = GCMRegistrar.getRegistrationId(this);  
		ActivitySplash.regId = regId;
		Log.v("g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2g2",ActivitySplash.regId);  
	        mRegisterTask = new AsyncTask<Void, Void, Void>() { 
	    		@Override
	    		protected Void doInBackground(Void... params) {	
	                // Register on our server  
	    			boolean registered = ServerUtilities.register(WHS.SELF, regId);  
	    			
	    			return null;
	    		}
	
	    		@Override    
	            protected void onPostExecute(Void result) {  
	                
	            }  
	        };  
	        
	        mRegisterTask.execute(null, null, null);  
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		log("WHS - onStart()");

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		log("WHS - onStop()");
        
        // Leaving the foreground is recorded only when the PIN lock is on. That flag is what makes
        // onResume show the lock screen.
        if (mPinlockEnabled == true && ! isAppOnForeground()){
        	log("App run in background");
        	mAppRunInBackground = true;
        }
	}
	
	public void doActivityResult(int requestCode, int resultCode, Intent data){
		// Lets outside callers send a result into the same handling as a result returned by the
		// system.
		this.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		log("onActivityResult(). requestCode = " + requestCode);

		// The request codes are checked in order. An unknown code falls through to the superclass,
		// which always gets the result last.
		if (ACTIVITY_REQUEST_CODE_GATEWAY_AUTH == requestCode)
		{
			switch (resultCode)
			{
			case RESULT_OK:
				{
					// The intent is read without a null check, so a RESULT_OK from this request
					// must carry "did" and "pw" extras.
					String did = intent.getStringExtra("did");
					mGestruePwInput = intent.getStringExtra("pw");
                    log("gesture unlock. did = " + did);
                    Log.v("000000000000000000000000000000000000000000000000000000000",
                    		   "000000000000000000000000000000000000000000000000000000000");
                    
                    // During a pre-connect the gateway code reads mGestruePwInput itself, so only
                    // a prompt is shown here and no new connection is started.
                    if (mPreConnectGateway) {
                        log("P2PGateway will get mGestruePwInput...");
                        toast(org.apache.cordova.R.string.verify_password);
                        
                    } else {
        				beginConnecGateway(did, mGestruePwInput);                    	
                    }			
				}
				break;
	            
	        case RESULT_CANCELED:
	        	break;
			}
		} else if (ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP == requestCode)
		{
        	log("return from gesture password setup activity");

        	switch (resultCode)
        	{
        	case RESULT_OK:        		
        		toast(org.apache.cordova.R.string.pinlock_setup_ok);
        		break;
		
        	case RESULT_CANCELED:
        		break;
        	}
		} else if (ACTIVITY_REQUEST_CODE_AESKEY_SETUP == requestCode)
		{
        	log("return from gesture AES key setup activity");

        	switch (resultCode)
        	{
        	case RESULT_OK:
        		{
        			String aeskey = intent.getStringExtra("aeskey");
                    log("aes key received = " + (aeskey != null));
        		}
        		break;
		
        	case RESULT_CANCELED:
        		{
        			String aeskey = intent.getStringExtra("aeskey");
                    log("aes key received = " + (aeskey != null));
        		}
        		break;
        	}
        	
            // Whether the AES key was set or cancelled, the check sequence moves on to step 3.
            mStep = 3;
            updateCheckStep();
                		
		} else if (2 == requestCode)
        {
  
			
		}
		else if ( 10 == requestCode ){
        	// Returning from the camera wizard clears the wizard flag, rejoins the saved Wi-Fi,
        	// and then passes the LAN search results to the handler.
        	bInIPCamWizrad = false;
        	connect_save_SSID();
        	try {
				String search_ret  = intent.getStringExtra("saerch_result");
				log("search_ret = "+search_ret);
				// A missing or malformed "saerch_result" extra throws here. It is caught below,
				// and then no message 54 is sent.
				JSONArray jArray = new JSONArray(search_ret);
				int size = jArray.length();
				log("wizard search IPC size = "+size);
				ArrayList< SearchLAN_Result> result = new ArrayList<SearchLAN_Result>();
				if ( 0 < size ){
					for (int i = 0; i < size; i++) {
						final JSONObject jObj = jArray.getJSONObject(i);
						final String did 	= jObj.getString("did");
						final String ipaddr  = jObj.getString("ipaddr");
						final SearchLAN_Result one 
						= new SearchLAN_Result(did.getBytes(), ipaddr);
						result.add(one);
					}
				}
				// Message 54 carries the list of LAN search results; the list is empty when the
				// wizard found nothing.
				Message msg = mHandler.obtainMessage();
				// wizard LAN search finished
				msg.what = 54;
				msg.obj  = result;
				msg.sendToTarget();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if ( 11 == requestCode ){
        	log("back from REQ_CODE_ADV_SETTING");
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void setGatewayAESKey(String did) {
        log("setGatewayAESKey() did = " + did);

		String aesKey = getAesKey(did);
		
		// A key is applied only if one exists and the device is marked as having saved it.
		// Otherwise the current AES key is left as it was.
		if (aesKey != null && isDeviceSavedAESKey(did))
		{
			AESUtils.setAesKey(aesKey);
			log("Uesed AES Key for did = " + did);
		}
	}
	
    private int mStep = 0;
    
	private void updateCheckStep() {
        log("updateCheckStep()");
        
        // handled later by handleUpdateCheckStep()
        mHandler.sendEmptyMessageDelayed(80, 1000);
	}

	private void handleUpdateCheckStep() {
		log("handleUpdateCheckStep(). mStep = " + mStep);

        // Step 4 does nothing, and values outside 1 to 5 are ignored.
        switch (mStep)
        {
        case 1:
            checkStep1GestruePw();
    		break;

        case 2:
            checkStep2AesKeySetup();
    		break;

        case 3:
            checkStep3DeviceSavedAesKey();
    		break;

        case 4:
    		break;

        case 5:
            log("check step finish!!");
    		break;
        }
	}

	private void getScreenSize(){
		this.getWindowManager().getDefaultDisplay().getMetrics( ms_displayM  );	
		ms_nWidth  = ms_displayM.widthPixels;
		ms_nHeight = ms_displayM.heightPixels;
		
		ms_nWidthVideo  = ms_displayM.widthPixels;
		// The video area keeps a 4:3 aspect ratio from the full screen width; a 1080 px wide
		// screen gives a video height of 810.
		ms_nHeightVideo = (ms_nWidthVideo * 3 )/ 4;
		
		// Each list item is the screen width less 6 px on each side, with its height at 4:3; for
		// 1080 px that gives 1068 x 801.
		ms_nWidthOneItem  = ms_displayM.widthPixels - 6 * 2;
		ms_nHeightOneItem = (ms_nWidthOneItem * 3 )/4;
	}
	
	private void initP2PDev(){
		// Network availability is recorded before initAll runs.
		P2PDev.ms_bNetworkAvailable = StarxNetworkUtil.isNetworkAvailable(this);
		P2PDev.initAll();
	}

	
	
}
