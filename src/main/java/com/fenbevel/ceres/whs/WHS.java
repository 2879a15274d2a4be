package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.garvivex.utils.StarxCheckApkUpgrade;
import com.garvivex.utils.StarxCheckGatewayUpgrade;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;

@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements  IAVListener,
        WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener {
	 public static String TAG = "WHS-Ceres";
	 public static boolean b_Delay = false;
	 public static String URL_SCALEAPP_INDEX = "file:///android_asset/www/index.html";
	 public static String URL_HOMEPAGE = "file:///android_asset/www/index.html";
	 public static String URL_GATEWAYLIST = "file:///android_asset/www/index.html#/gatewaylist";
     public static String URL_RECEIVERLIST = "file:///android_asset/www/index.html#/receiverlist";
     public static final String APP_DIR = "/WHS/";    
     /**
      * A single gateway search lasts 10000 ms, that is 10 seconds.
      */
     private static int ONE_SEARCH_TIME = 10000 ;//unit ms
     public static boolean mGCMChecked = false;
     public static boolean mGatewayUpgradeCheck = false;
     public static final int MSG_LOG = 0;
     public static final int CMD_ITEMSTATUS = 101;
     public static final int CMD_NEXTACTION = 10;
     public static final int MSG_NATIVE_SEND_P2P_COMMAND = 51;
     public static final int MSG_SEARCH_GATEWAY_INFO_RESULT = 52;
     public static final int MSG_SEARCH_CAMERA_WIZARD = 53;
     public static final int MSG_SEARCH_CAMERA_WIZARD_RESULT = 54;   
     public static final int MSG_SEARCH_CAMERA_LAN = 55;
     public static final int MSG_SEARCH_CAMERA_LAN_RESULT = 56;   
     public static final int MSG_SEARCH_CAMERA_LAN_WIZARD = 57;  
     public static final int MSG_SEARCH_WIZARD_CAMERA_CONNECT_INFO = 58;     
     public static final int MSG_RESET_BASE = 900;
     public static final int MSG_RESET_CMD_REPLY = 901;
     public static final int MSG_RESET_FINISH = 902;
     public static final int MSG_CAMERA_MODIFY_SECURITY_CODE = 1001;
     public static final int MSG_APP_FULL_EXIT = 1000;
     public static final int MSG_CHECK_STEP_STATE = 80;     
     public static final int MSG_GATEWAY_SAVE_AESKEY_RSP = 81;    
     public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ = 82;  
     public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP = 83;  
     public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE = 84;  
     public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR = 85;  
     public static final int MSG_CHECK_GATEWAY_UPGRADE = 16;
     public static final int MSG_CHECK_PINLOCK_SETUP = 17;
     public static final int MSG_CHECK_PINLOCK_CHANGESTATE = 19;
     
     public static final int MSG_JS_SHOW_TIME_FILTER = 90;     
     
     public static final int MSG_CHECK_GATEWAY_UPGRADE_EXIT = 20;
     public static final int MSG_CHECK_GATEWAY_UPGRADE_TOAST = 20000;
     
     public static final int MSG_ADD_GATEWAY = 4;

     public static final int MSG_LOAD_WEBAPP = 3;
     public static final int MSG_CONNECT_TO = 1;
     public static final int MSG_DISCONNECT_FROM = 2;    
     public static final int MSG_RECONNECT_TO = 7;
     public static final int MSG_CONNECT_SUCCEED = 6;
     public static final int MSG_CONNECT_FAILED = 5; 
     
     public static final int MSG_AUTH_OK = 8;
     public static final int MSG_AUTH_NOTOK = 9;
     
     public static final int MSG_P2P_GATEWAY_LOGOUT = 102;
     
     public static final int MSG_OPEN_CAMERA = 11;
     public static final int MSG_CLOSE_CAMERA = 12;//close camera
     public static final int MSG_ENTER_ADVANCED_SETTING = 13;
     public static final int MSG_GESTRUE_UNLOCK = 14;
     public static final int MSG_SHOW_CAMERA_EVENTLIST = 15;     
     public static final int MSG_P2P_CAMERA_EVENTLIST_ERROR_DID = 300;
     public static final int MSG_P2P_CAMERA_STATE_CHAGNE = 200;   
     public static final int MSG_P2P_CAMERA_AVINFO_DATA = 201;   
     public static final int MSG_P2P_CAMERA_AVINFO2_DATA = 202;       
     public static final int MSG_P2P_CAMERA_IOCTRL_DATA = 203; 
     public static final int MSG_P2P_CAMERA_NEW_SECURITY_CODE = 204;     
     
     public static final int MSG_CONN_CAMERA = 18;     
     
     public static final int MSG_DELETE_CAMERA_EVENTLIST = 22;
     public static final int MSG_OPEN_CAMERA_RECORD = 21;
     
     public static final int REQ_CODE_WIZARD_FINISH = 100000;
     public static final int REQ_CODE_ADV_SETTING = 11;
     public static final int RESULT_REQ_CODE_MODI = 1;
     public static final int RESULT_REQ_CAMERA_VIEW = 2;
     public static final int RESULT_REQ_PINCODE_VIEW = 3;
     public static final int RESULT_REQ_CODE_ADD = 10;
     /**
      * A connection is retried this many times.
      */
     public static final int RECONNECT_TIMES = 3;
     public static final String APK_PACKAGE_NAME = "com.sollera.unidenhome";
     public static final String APK_UPGRADE_VERJSON = "apk_verion.json";
     public static final String APK_UPGRADE_FILE = "WHS.apk";
     public static final String GATEWAY_UPGRADE_FIRMWARE = "gateway.zip";     
     public static final String GATEWAY_UPGRADE_VERJSON = "gateway_version.json";
     public static final String GATEWAY_PREFERENCE_FILE = "gateway";
     public static final String GATEWAY_SIMPLE_MODE_KEY = "simple_mode";
     
     public static final String UPGRADE_SERVER_URL = ProjectDefineValue.getFwServerUrl();
     
     public static boolean AES_ENABLE = true;
     private static final int MENU_ID_PIN_LOCK = 1;
     private static final int MENU_ID_EVENT_NOTIFY = 2;
     private static final int MENU_ID_ABOUT = 3;

     private static final int STEP_1 = 1;
     private static final int STEP_2 = 2;
     private static final int STEP_3 = 3;
     private static final int STEP_5 = 5;

     private static P2PGateway mP2PGwRunning = null;
     
     public static boolean mPreConnectGateway = false;
     
     private boolean gEableAESKeySetup = false;
     public static String mGestruePwInput = null;

     public static boolean mPinlockEnabled = false;
     public static boolean mGesturePwExist = false;
     
     public static boolean mAppRunInBackground = true;
     

     public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH = 5;
     public static int ACTIVITY_REQUEST_CODE_GESTUREPW_UNLOCK = 6;
     public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
     public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;

     
    //p2p
    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();

    public static WHS SELF = null;
    public static Context main_global_context;
    
    public static volatile boolean m_bFromEventNotify = false;
    
    /**
     * These flags are volatile because worker threads read them as well as the UI thread.
     */
    public static volatile int m_LiveViewType = 1;
                                                   
    private static final int OPT_MENU_ITEM_EXIT = 1;
    
	public static DisplayMetrics ms_displayM = new DisplayMetrics();
	public static int ms_nWidth = 1;
	public static int ms_nHeight = 1;
	public static int ms_nWidthOneItem = 1;
	public static int ms_nHeightOneItem = 1;
	public static int ms_nWidthVideo = 1;
	public static int ms_nHeightVideo = 1;
	public static Handler mHandler;
	public static boolean b_onRegistered = false;

	public static AnimationDrawable animation = null;
	
	public static boolean b_Observer = false;
	
	public static volatile boolean bInIPCamWizrad = false;
    
    private static WifiHotManager wifiHotM = null;
    private static WifiManager mWifiManager = null;
	public static String mSavedSSID = null;
	private static String mSavedDID = null;
	public static int save_getNetworkId = 0;     
	public static boolean b_Wizaer_runing = false;   
	public static P2PDev save_mCurrentCam = null;
	public static int i_PT_type = 2;
	public static int i_WiFi_Wizard_run = 0; 
	public static boolean b_Run_Wizard = false;
	public static boolean b_Run_Wizard_exit = false;
	public static boolean b_checkGCM = true;
	
	public static ProgressDialog wait_dialog;
	
	public static boolean isEnteringStatusPage = false;
	
	public static boolean b_Wizard_connect = false;
	public static String wizard_mSSID = null;
	public static String wizard_mBSSID = null;
	
	private int curIndex;
	

	public final static int UI_NOCAM = 0;
	public final static int UI_HASCAM = 1;
	
	public final static int UI_CAM_START = 2;
	public final static int UI_CAM_STOP = 3;
	
	public final static int UI_BTN_START_ENABLE_false= 4;
	public final static int UI_BTN_START_ENABLE_true= 5;
	
	public static int NOTIFICATION_ID = 1;
	
	public static volatile boolean mResetAllGatewayRunning = false;
	
	public static ArrayList<ItemModel> mItemsList =null ;
    
    /**
     * Colours are ARGB. 0xFF00FF00 is opaque green, 0xFFFF0000 is opaque red and 0xFFFFFFFF is
     * opaque white.
     */
    public static final int COLOR_TEXT_ONLINE = 0xFF00FF00;
    public static final int COLOR_TEXT_DISCONN = 0xFFFF0000; 
    public static final int COLOR_TEXT_NORMAL = 0xFFFFFFFF; 
    
    private WebAppInterface mWebAppInterface;
    private String mInitString;
    private String mLastUrl;
    private Monitor mMonitorView;

    AsyncTask<Void, Void, Void> mRegisterTask;
    CountDownTimer mSearchTimer;
   
    private boolean mSearchResultValid = false;
    private TCPServerRunnable mSearchThread = null;
    private int SEARCH_TCP_LISTEN_PORT = 13000;
    /**
     * The read timeout is 3000 ms, or 3 seconds, per gateway connection.
     */
    private int SEARCH_TCP_READ_TIMEOUT = 3000;
    private ArrayList<String> mSearchResult = null;
    
    private String mWebviewUrl = null;
    private AlertDialog mDlg_auth_admin_pwd;
    
    private boolean mAPKUpgradeCheck = false;
    
    private StarxCheckApkUpgrade mApkUpgrade;
    private StarxCheckGatewayUpgrade mGatewayUpgrade;
    
    private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
    
    public P2PDev mCurrentCam = null;   
    
    //gateway settings
    protected ArrayList<P2PGateway> mP2PGatewayList = null;
    
    private int mStep = 0;
	
	//////////////////////camera setup wizard////////////////////////
	
	private AlertDialog cameraWizardNoButtonAlert;
	private AlertDialog cameraWizardHasButtonAlert;
	private AlertDialog cameraWizardSearchingDialog; 
	
	private Handler cameraWizardConnectingTimeoutHandler;
	private Runnable cameraWizardConnectingTimeoutRunnable;
	
	private Handler cameraWizardRebootingTimeoutHandler;
	private Runnable cameraWizardRebootingTimeoutRunnable;
	
	private WifiManager.MulticastLock multicastLock;
	private Handler cameraWizardLanSearchHandler;
	private Runnable cameraWizardLanSearchRunnable;
	private boolean stopToFindCamera = false;
	private ArrayList<String> wizardPage2CameraLanSearchResult = new ArrayList<String>();
	private ArrayList<String> cameraLanSearchResult = new ArrayList<String>();
	private Handler cameraWizardEthernetCountdownHandler;
	private Runnable cameraWizardEthernetCountdownRunnable;
	private CamObjForWizard camObjForWizard = null;
	
	//////////////////////camera setup wizard////////////////////////
	
	private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
	
	private boolean stopGatewaySearch;
	private String gatewayCurVersion = "";

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // The intent is expected to carry a "message" extra. An intent with no extras at all
	        // makes getExtras() return null.
	        String newMessage = intent.getExtras().getString("message");
	        
	        log("gcm receiver: "+newMessage);
	    }
	};

	private boolean IPCAM_CONTROL_NATIVE = true;
	
	////////////////////////////////////////////////
    private SimpleDateFormat dateFormat;   
    private SimpleDateFormat timeFormat;	
    private Calendar calStart,calStop;
    private Button event_startdate,event_starttime,event_enddate,event_endtime;
    
    private boolean debugEventList = false;
    private boolean m_bEnterAdvanced =false;
 
	
	private View.OnClickListener eventStartDateOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// WHS.SELF is used as the dialog context, so it must point to the live activity when
			// the button is tapped. calStart and dateFormat must also be set before then.
			Dialog mDatePicker = new DatePickerDialog(WHS.SELF, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {

					// Calendar.set(year, month, day) keeps the hour and minute already in
					// calStart, so the time chosen earlier survives a date change. monthOfYear is
					// zero-based, matching Calendar.MONTH.
					calStart.set(year, monthOfYear, dayOfMonth);
					event_startdate.setText(dateFormat.format(calStart.getTime()));
				} 
			}, calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_MONTH));
			
			mDatePicker.show();
		}
	};

	private View.OnClickListener eventStartTimeOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Dialog mTimePicker = new TimePickerDialog(WHS.SELF, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

					// Only hour and minute are set. Seconds and milliseconds left in calStart
					// carry into the range start.
					calStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calStart.set(Calendar.MINUTE, minute);
					event_starttime.setText(timeFormat.format(calStart.getTime()));
				}
			}, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), true);
			
			mTimePicker.show();
		}
	};
    
    
    private View.OnClickListener eventStopDateOnClickListener = new View.OnClickListener() {
		
    	@Override
    	public void onClick(View v) {
    		Dialog mDatePicker = new DatePickerDialog(WHS.SELF, new DatePickerDialog.OnDateSetListener() {
    			
    			@Override
    			public void onDateSet(DatePicker view, int year, int monthOfYear,
    					int dayOfMonth) {

    				// The end date keeps the time of day already in calStop, just as the start
    				// date does in calStart.
    				calStop.set(year, monthOfYear, dayOfMonth);
    				event_enddate.setText(dateFormat.format(calStop.getTime()));
    				
    			} 
    		}, calStop.get(Calendar.YEAR), calStop.get(Calendar.MONTH), calStop.get(Calendar.DAY_OF_MONTH));
    		
    		mDatePicker.show();
    	}
    };

    private View.OnClickListener eventStopTimeOnClickListener = new View.OnClickListener() {
		
    	@Override
    	public void onClick(View v) {
    		Dialog mTimePicker = new TimePickerDialog(WHS.SELF, new TimePickerDialog.OnTimeSetListener() {
    			
    			@Override
    			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

    				// Setting only the hour and minute leaves calStop's seconds in place, so the
    				// end of the range can fall up to a minute after the displayed time.
    				calStop.set(Calendar.HOUR_OF_DAY, hourOfDay);
    				calStop.set(Calendar.MINUTE, minute);
    				event_endtime.setText(timeFormat.format(calStop.getTime()));
    				
    			}
    		}, calStop.get(Calendar.HOUR_OF_DAY), calStop.get(Calendar.MINUTE), true);
    		
    		mTimePicker.show();
    	}
	};
    
    
    ////////////////////////////////////////////////
	private int mResetGatewayIndex = -1;    
    private JSONArray mResetGatewayArray = null;
    private String mResetFileName = "/factoryreset";

    ////////////////////////////////////////////////
    // camera event list
    private boolean bIsGettingCamEvent = false;
    private Date mCamEventDateStart = null;
    private Date mCamEventDateStop = null;
    private int mCurrentSearchEventCameraIndex = 0;
    private int mCurrentSearchEventCameraChannel = 0;
    private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
    private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
    private GetCamsEventListRunnable mCamEventGetThread = null;
    private int eventHasSendCount = 0;
    private int eventTotalCount = 0;
    private boolean bIsDelingCamEvent = false;
    /**
     * Both start at -1 before any deletion. The index is advanced once per entry processed.
     */
    private int mCamEventDelTotal = -1;
    private int mCamEventDelIndex = -1;
    private ArrayList<CamEventInfo> mCamDelEventList = null;
    private DelCamsEventListRunnable mCamEventDelThread = null;

    class CamEventInfo {
    	private int camIndex = 0;
    	private int EventType = 0;
    	private long utcTime = 0L;
    	private int EventStatus = 0;
    	private boolean bSeled = false;
    	private String id;
    	private String did;
    	private String name;

    	public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name){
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
    	 * This constructor leaves name null and camIndex, EventType and EventStatus at 0. toString
    	 * then prints "null" for the name.
    	 */
    	public CamEventInfo(long time, String id, String did){
    		utcTime = time;
    		this.id = id;
    		this.did = did;
    	}

    	@Override
    	public String toString(){
    		// utcTime is in milliseconds since the epoch. Date.toString formats it in the device's
    		// default time zone.
    		Date d = new Date(utcTime);
    		// String.valueOf turns a null id into "null" instead of throwing.
    		return String.valueOf(id) + "," + did + "," + name + "," + d.toString();
    	}
    }

    class DelCamsEventListRunnable implements Runnable{
    	@Override
    	public void run(){
    		// mCamDelEventList is read from this worker thread, so it must be filled before the
    		// thread starts and must not be changed while it runs.
    		for(CamEventInfo e : mCamDelEventList){
    			// The counter goes up before the did is checked, so entries skipped for an unknown
    			// did still advance it. It starts at -1, so after the first entry it reads 0 and
    			// it always matches the position in mCamDelEventList.
    			mCamEventDelIndex++;
    			// getCameraIndexFromDid returns -1 when no device in ms_devs has this did. That
    			// entry is logged and skipped, and the remaining deletions still go out.
    			int index = getCameraIndexFromDid(e.did);
    			if(-1 == index){
    				log("invalid did: " + e.did);
    				continue;
    			}
    			P2PDev cam = ms_devs.get(index);
    			// The payload is built from the event's UTC time in milliseconds. Command 108 is
    			// sent with a length of 16, which has to stay in step with the buffer
    			// Ex_IOCTRLRemoveEventReq builds.
    			byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, e.utcTime, (byte)1, 1);
    			cam.sendIOCtrl_outer(108, pIOData, 16);
    			try{
    				// The 50 ms pause spaces out the commands when deleting several events,
    				// instead of sending them back to back. An interrupt only prints the trace,
    				// and the loop goes on with the next event.
    				Thread.sleep(50L);
    			}catch(InterruptedException ie){
    				ie.printStackTrace();
    			}
    		}
    	}
    }

    class GetCamsEventListRunnable implements Runnable{
    	private P2PDev searchCamera;

    	/**
    	 * The camera is captured when the runnable is built. Only the range and channel come from
    	 * outer fields.
    	 */
    	public GetCamsEventListRunnable(P2PDev did){
    		searchCamera = did;
    	}

    	@Override
    	public void run(){
    		log("getting eventlist for camera: " + searchCamera.dev_id1);
    		// Both dates are read when the thread runs, not when it is built. mCamEventDateStart
    		// and mCamEventDateStop must be non-null before start, or this log line throws.
    		log("start = " + mCamEventDateStart.toString() + ", end = " + mCamEventDateStop.toString());
    		// The channel also comes from the shared field at run time. Changing
    		// mCurrentSearchEventCameraChannel before this line runs changes the request that is
    		// sent.
    		byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(mCurrentSearchEventCameraChannel,
    				mCamEventDateStart.getTime(), mCamEventDateStop.getTime(), (byte)0, (byte)0);
    		// Command 10 carries the 24-byte list request. The reply arrives later through the
    		// IOCtrl listener, not as a return value here.
    		searchCamera.sendIOCtrl_outer(10, pIOData, 24);
    	}
    }

    //////////////////////////////////////////////////////
    class TCPServerRunnable implements Runnable{
    	@Override
    	public void run(){
			try{
				// The listener binds SEARCH_TCP_LISTEN_PORT (13000) on every start. A second
				// listener started while this one is alive fails here and ends at once through the
				// catch below.
				ServerSocket sv = new ServerSocket(SEARCH_TCP_LISTEN_PORT);
				for(;;){
					// accept() blocks until a gateway connects. The loop has no exit of its own,
					// so the thread runs until an exception leaves it, for example when the socket
					// is closed or the port is already bound.
					Socket s = sv.accept();
					log("get one gateway tcp connect");
					// Each accepted connection gets its own reader thread, so a slow gateway does
					// not hold up the listener. Connections that arrive while mSearchResultValid
					// is false are given no reader.
					if(mSearchResultValid){
						TCPReadDataRunnable tcp = new TCPReadDataRunnable(s);
						new Thread(tcp).start();
					}
				}

			
			}catch(Exception e){
				log( "TCPServerRunnable exception!");
			}

			//now we will finish this thread
			mSearchThread = null;
			log( "exit TCP Listen thread");
    	}
    }

}
