/*
 * Hosts the app's web interface in a Cordova WebView and does the native work its pages ask for:
 * connecting to one home gateway at a time over P2P, managing IP cameras in the static ms_devs
 * list, searching the LAN for gateways and cameras, running the camera setup wizard, and handling
 * event lists, factory reset and firmware upgrade. A WebAppInterface object is exposed to the page
 * as native. Many public entry points post a message to the static mHandler and return "waiting",
 * and handleMessage dispatches to the matching routine on the thread that built the handler.
 * Results go back to the page through callJSFunction, which loads javascript: URLs. Gateway
 * commands go through request_command on mP2PGwRunning; a devicejsontree reply rebuilds mItemsList
 * and then the camera list. onCreate must run first, since it sets SELF, main_global_context and
 * mHandler, which the static helpers rely on.
 */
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
import com.p2p.extend.AUTH_AV_IO_Proto;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.p2p.extend.Ex_DayTime_t;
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import com.google.android.gcm.GCMRegistrar;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.SearchLAN_Result;
import com.garvivex.utils.StarxNetworkUtil;
import com.fenbevel.gesturelock.LockActivity;
import com.sollera.unidenhome.R;
import com.sollera.unidenhome.ServerUtilities;
import org.json.JSONObject;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;
import com.velvalia.app02hd.ActivityLiveView;
import android.app.ActivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.EditText;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.Alert;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONException;
import android.net.wifi.WifiInfo;
import com.p2p.pppp_api.SearchDID;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import com.garvivex.utils.StarxFileHandler;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import android.view.Menu;
import android.view.MenuItem;
import com.garvivex.utils.StarxPackgeUtil;
import com.fenbevel.gesturelock.LockPatternView;
import com.fenbevel.gesturelock.LockSetupActivity;
import java.util.Iterator;
import org.apache.cordova.CordovaWebView;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.app02hd.Packet;
import android.net.wifi.ScanResult;
import com.p2p.pppp_api.P2P_Error_Message;

/**
 * The activity registers itself as the AV and IO-control listener of the cameras it creates, so
 * camera callbacks land in updateAVInfo and onRecvIOCtrlData. Its WifiHotManager callbacks and
 * updateAVInfo2 have empty bodies.
 */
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
      * Length of one gateway search window in milliseconds. While the timer started in
      * searchGatewayInfo runs, connections back from gateways are read; when it ends, the
      * collected results are posted to the handler.
      */
     private static int ONE_SEARCH_TIME = 10000 ;//unit ms
     /**
      * Static, so checkGCM does its registration work once per process, even if the activity is
      * recreated.
      */
     public static boolean mGCMChecked = false;
     /**
      * Busy flag for a firmware upgrade. checkGatewayUpgrade sets it. A download error, a
      * rejection or parse failure, the user stopping the upgrade, or either button of the
      * download-complete dialog clears it.
      */
     public static boolean mGatewayUpgradeCheck = false;
     /**
      * Message codes read by the switch in handleMessage. Codes handled there must stay distinct
      * from one another, since duplicate case labels do not compile; REQ_CODE_WIZARD_FINISH below
      * is also used as one of these codes.
      */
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
     /**
      * Its msg.obj may be a string resource name or plain text. The text is shown in the page's
      * firmware status label rather than in a toast.
      */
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
     
     /**
      * Used as a handler message code as well as a request code. connect_save_SSID2 sends it with
      * msg.obj ",did,password", which the handler splits into name, DID and password.
      */
     public static final int REQ_CODE_WIZARD_FINISH = 100000;
     /**
      * Request code for ActivitySettingAdvanced, started once the camera accepts the admin
      * password.
      */
     public static final int REQ_CODE_ADV_SETTING = 11;
     public static final int RESULT_REQ_CODE_MODI = 1;
     public static final int RESULT_REQ_CAMERA_VIEW = 2;
     public static final int RESULT_REQ_PINCODE_VIEW = 3;
     public static final int RESULT_REQ_CODE_ADD = 10;
     public static final int RECONNECT_TIMES = 3;
     public static final String APK_PACKAGE_NAME = "com.sollera.unidenhome";
     public static final String APK_UPGRADE_VERJSON = "apk_verion.json";
     public static final String APK_UPGRADE_FILE = "WHS.apk";
     public static final String GATEWAY_UPGRADE_FIRMWARE = "gateway.zip";     
     public static final String GATEWAY_UPGRADE_VERJSON = "gateway_version.json";
     /**
      * The preference file named "gateway" holds simple_mode, pinlock_enable, advance_mode_enable
      * and, keyed by the gateway DID itself, that gateway's firmware version as stored by
      * SaveDeviceItemsThread.
      */
     public static final String GATEWAY_PREFERENCE_FILE = "gateway";
     public static final String GATEWAY_SIMPLE_MODE_KEY = "simple_mode";
     
     /**
      * Read once, when the class is initialised, and passed to both the APK and the gateway
      * upgrade checkers.
      */
     public static final String UPGRADE_SERVER_URL = ProjectDefineValue.getFwServerUrl();
     
     /**
      * Selects the encrypted framing in request_command, request_command_loop, handleP2pResponse
      * and request_devicejsontree. With it on, encrypted sends and replies are rejected unless
      * their length is a multiple of 16 bytes.
      */
     public static boolean AES_ENABLE = true;
     private static final int MENU_ID_PIN_LOCK = 1;
     private static final int MENU_ID_EVENT_NOTIFY = 2;
     private static final int MENU_ID_ABOUT = 3;

     /**
      * Steps of the post-login check chain run by handleUpdateCheckStep: 1 pin lock pattern, 2 AES
      * key setup, 3 push the key to the gateway, 5 done. Step 4 is handled as a no-op.
      */
     private static final int STEP_1 = 1;
     private static final int STEP_2 = 2;
     private static final int STEP_3 = 3;
     private static final int STEP_5 = 5;

     /**
      * The gateway currently in use. It is static and is set by p2p_gateway_connect_start and
      * p2p_gateway_reconnect_start. Disconnect, failure, logout and full exit set it back to null,
      * and request_command answers "gateway disconnected" while it is null.
      */
     private static P2PGateway mP2PGwRunning = null;
     
     /**
      * When true, a password returned from the lock screen is kept in mGestruePwInput and no
      * connection is started from onActivityResult.
      */
     public static boolean mPreConnectGateway = false;
     
     /**
      * While false, checkStep2AesKeySetup goes straight to STEP_5, so the AES setup dialog is
      * skipped.
      */
     private boolean gEableAESKeySetup = false;
     public static String mGestruePwInput = null;

     /**
      * Cached from the pinlock_enable preference in onCreate, and updated by setPINLockEnabled and
      * changePinlockState.
      */
     public static boolean mPinlockEnabled = false;
     public static boolean mGesturePwExist = false;
     
     /**
      * Starts true, so the first onResume with pin lock enabled and a saved pattern opens the lock
      * screen. onStop sets it again when the app leaves the foreground.
      */
     public static boolean mAppRunInBackground = true;
     

     public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH = 5;
     public static int ACTIVITY_REQUEST_CODE_GESTUREPW_UNLOCK = 6;
     public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
     public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;

     
    //p2p
    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();

    /**
     * The most recently created WHS. Dialogs and static helpers such as isPortrait use it, so they
     * need onCreate to have run.
     */
    public static WHS SELF = null;
    /**
     * Used by the static toast(int), Wait, Live_View and reconnAllDevices0. The last two cast it
     * to the listener interfaces, which holds because onCreate stores the activity here.
     */
    public static Context main_global_context;
    
    public static volatile boolean m_bFromEventNotify = false;
    
    /**
     * Set to REALAV or PLAYBACK just before ActivityLiveView is launched, so the live view can
     * tell which kind of stream it was opened for.
     */
    public static volatile int m_LiveViewType = P2PDev.AV_TYPE_REALAV;
                                                   
    private static final int OPT_MENU_ITEM_EXIT = 1;
    
	/**
	 * Screen metrics filled by getScreenSize. Video and item sizes keep a 4:3 ratio; see
	 * getScreenSize for a worked example.
	 */
	public static DisplayMetrics ms_displayM = new DisplayMetrics();
	public static int ms_nWidth = 1;
	public static int ms_nHeight = 1;
	public static int ms_nWidthOneItem = 1;
	public static int ms_nHeightOneItem = 1;
	public static int ms_nWidthVideo = 1;
	public static int ms_nHeightVideo = 1;
	/**
	 * Static and created by handler_init, so it is bound to the thread that ran onCreate.
	 * i_WiFi_Wizard_run_close calls handler_init again, which replaces this reference with a fresh
	 * handler.
	 */
	public static Handler mHandler;
	public static boolean b_onRegistered = false;

	public static AnimationDrawable animation = null;
	
	public static boolean b_Observer = false;
	
	/**
	 * While true, the camera wizard is running: a lost gateway link closes quietly instead of
	 * offering a retry. Cleared when the wizard returns (request 10) or finishes.
	 */
	public static volatile boolean bInIPCamWizrad = false;
    
    private static WifiHotManager wifiHotM = null;
    private static WifiManager mWifiManager = null;
	/**
	 * SSID of the Wi-Fi network in use at start-up, with surrounding quotes removed by
	 * getWifiInfo.
	 */
	public static String mSavedSSID = null;
	/**
	 * DID of the running gateway, saved before the wizard starts so that connect_save_SSID can
	 * reconnect to it afterwards.
	 */
	private static String mSavedDID = null;
	/**
	 * Network id saved in getWifiInfo; connect_save_SSID2 re-enables it when the wizard ends.
	 */
	public static int save_getNetworkId = 0;     
	public static boolean b_Wizaer_runing = false;   
	public static P2PDev save_mCurrentCam = null;
	public static int i_PT_type = 2;
	/**
	 * Wizard launch state read by beginSearchCameraWizard: 0 starts the wizard and moves to 1, 1
	 * does nothing, 2 stays at 2 and calls WiFi_Wizard, and 3 resets to 0 and starts the wizard.
	 */
	public static int i_WiFi_Wizard_run = 0; 
	public static boolean b_Run_Wizard = false;
	public static boolean b_Run_Wizard_exit = false;
	public static boolean b_checkGCM = true;
	
	public static ProgressDialog wait_dialog;
	
	/**
	 * True while the page showing camera status is open. updateAVInfo then restarts a camera
	 * connection as soon as its session closes.
	 */
	public static boolean isEnteringStatusPage = false;
	
	public static boolean b_Wizard_connect = false;
	public static String wizard_mSSID = null;
	public static String wizard_mBSSID = null;
	
	/**
	 * Position in ms_devs of the camera whose admin password is being checked. It is passed as
	 * P2PDev_index to ActivitySettingAdvanced once the password is accepted.
	 */
	private int curIndex;
	

	public final static int UI_NOCAM = 0;
	public final static int UI_HASCAM = 1;
	
	public final static int UI_CAM_START = 2;
	public final static int UI_CAM_STOP = 3;
	
	public final static int UI_BTN_START_ENABLE_false= 4;
	public final static int UI_BTN_START_ENABLE_true= 5;
	
	public static int NOTIFICATION_ID = 1;
	
	/**
	 * While true, gateway connect, auth and disconnect outcomes drive the factory-reset walk
	 * instead of the normal connection UI, and user connects are refused.
	 */
	public static volatile boolean mResetAllGatewayRunning = false;
	
	/**
	 * Null until the first devicejsontree reply is handled. Lookups such as getCameraIdFromDid,
	 * getCameraDidFromId and checkIfSensorExisting call size() on it, so they need that reply
	 * first.
	 */
	public static ArrayList<ItemModel> mItemsList =null ;
    
    public static final int COLOR_TEXT_ONLINE = 0xFF00FF00;
    public static final int COLOR_TEXT_DISCONN = 0xFFFF0000; 
    public static final int COLOR_TEXT_NORMAL = 0xFFFFFFFF; 
    
    private WebAppInterface mWebAppInterface;
    private String mInitString;
    private String mLastUrl;
    private Monitor mMonitorView;

    /**
     * The background registration task started by checkGCM or checkGCM0; onDestroy cancels it if
     * it is still set.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    CountDownTimer mSearchTimer;
   
    /**
     * Gate for gateway search replies. TCPServerRunnable closes connections that arrive while it
     * is false, and TCPReadDataRunnable stores a reply only while it is true.
     */
    private boolean mSearchResultValid = false;
    /**
     * At most one listener thread runs. searchGatewayInfo starts it only when this is null, and
     * the thread clears it when it exits.
     */
    private TCPServerRunnable mSearchThread = null;
    /**
     * The phone's TCP port that gateways connect back to; it is written into the broadcast text in
     * sendSearchGatewayBroadcast.
     */
    private int SEARCH_TCP_LISTEN_PORT = 13000;
    private int SEARCH_TCP_READ_TIMEOUT = 3000;
    /**
     * Each entry is one gateway reply, expected as "did,checksum,password"; see
     * handleSearchGatewayInfoResult.
     */
    private ArrayList<String> mSearchResult = null;
    
    private String mWebviewUrl = null;
    /**
     * Admin password dialog from enter_advanced_setting; a correct-password reply dismisses it and
     * sets it to null.
     */
    private AlertDialog mDlg_auth_admin_pwd;
    
    /**
     * Makes onStart run the APK upgrade check once per activity instance.
     */
    private boolean mAPKUpgradeCheck = false;
    
    private StarxCheckApkUpgrade mApkUpgrade;
    private StarxCheckGatewayUpgrade mGatewayUpgrade;
    
    /**
     * Download listener handed to StarxCheckGatewayUpgrade; stopFirmwareUpgrade drops it.
     */
    private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
    
    /**
     * Camera shown in the embedded Monitor view. It is used only by the non-native open_camera
     * path and close_camera.
     */
    public P2PDev mCurrentCam = null;   
    
    //gateway settings
    protected ArrayList<P2PGateway> mP2PGatewayList = null;
    
    /**
     * Current step of the post-login check chain; see the STEP_ constants.
     */
    private int mStep = 0;
	
	//////////////////////camera setup wizard////////////////////////
	
	private AlertDialog cameraWizardNoButtonAlert;
	/**
	 * The wizard dialogs. A countdown runnable stops when its dialog field is null or no longer
	 * showing, so these fields tell the timers whether to go on.
	 */
	private AlertDialog cameraWizardHasButtonAlert;
	private AlertDialog cameraWizardSearchingDialog; 
	
	/**
	 * Each wizard timer is a handler and runnable pair. The runnable reposts itself once a second
	 * and clears both fields when it stops.
	 */
	private Handler cameraWizardConnectingTimeoutHandler;
	private Runnable cameraWizardConnectingTimeoutRunnable;
	
	private Handler cameraWizardRebootingTimeoutHandler;
	private Runnable cameraWizardRebootingTimeoutRunnable;
	
	private WifiManager.MulticastLock multicastLock;
	private Handler cameraWizardLanSearchHandler;
	private Runnable cameraWizardLanSearchRunnable;
	/**
	 * Set by interruptWizardCameraLanSearch; the waiting runnable in beginSearchCameraLanWizard
	 * checks it every 100 ms and stops the search rounds.
	 */
	private boolean stopToFindCamera = false;
	/**
	 * DIDs found on wizard page 2, kept so that the page 4 search does not offer the same cameras
	 * again.
	 */
	private ArrayList<String> wizardPage2CameraLanSearchResult = new ArrayList<String>();
	/**
	 * Filled by background search threads in cameraLanSearchWizard and read on the main thread
	 * when the rounds end; cleared at the start of each cameraLanSearch.
	 */
	private ArrayList<String> cameraLanSearchResult = new ArrayList<String>();
	private Handler cameraWizardEthernetCountdownHandler;
	private Runnable cameraWizardEthernetCountdownRunnable;
	/**
	 * Created lazily in cameraWizardConnectCamera through CamObjForWizard.getInstance and then
	 * reused.
	 */
	private CamObjForWizard camObjForWizard = null;
	
	//////////////////////camera setup wizard////////////////////////
	
	private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
	
	/**
	 * Set by userTerminateSearchAction. It stops further broadcast rounds and keeps the search
	 * timer from posting results.
	 */
	private boolean stopGatewaySearch;
	/**
	 * Firmware version of the connected gateway, taken from the last devicejsontree reply; it is
	 * "" before one arrives.
	 */
	private String gatewayCurVersion = "";

	/**
	 * Registered by checkGCM and checkGCM0 for the app's DISPLAY_MESSAGE broadcast, and
	 * unregistered in onDestroy. It only logs the message extra.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String newMessage = intent.getExtras().getString("message");
	        
	        log("gcm receiver: "+newMessage);
	    }
	};

	/**
	 * When true, open_camera starts ActivityLiveView for the chosen camera; when false, it plays
	 * the first camera in the embedded Monitor view instead.
	 */
	private boolean IPCAM_CONTROL_NATIVE = true;
	
	////////////////////////////////////////////////
    private SimpleDateFormat dateFormat;   
    private SimpleDateFormat timeFormat;	
    /**
     * Start and end of the event time filter. showTimeFilter creates both before the picker
     * listeners below can run.
     */
    private Calendar calStart,calStop;
    private Button event_startdate,event_starttime,event_enddate,event_endtime;
    
    private boolean debugEventList = false;
    /**
     * Guards against opening advanced settings twice. It is true while the admin password dialog
     * is up, becomes false once the password has been sent, and the correct-password reply
     * launches the settings screen only when it is false.
     */
    private boolean m_bEnterAdvanced =false;
 
	
	/**
	 * Date picker for the filter start. Only year, month and day are changed, so the time of day
	 * already in calStart is kept.
	 */
	private View.OnClickListener eventStartDateOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Dialog mDatePicker = new DatePickerDialog(WHS.SELF, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {

					calStart.set(year, monthOfYear, dayOfMonth);
					event_startdate.setText(dateFormat.format(calStart.getTime()));
				} 
			}, calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_MONTH));
			
			mDatePicker.show();
		}
	};

	/**
	 * Time picker for the filter start, in 24-hour mode; only hour and minute are changed, so the
	 * date is kept.
	 */
	private View.OnClickListener eventStartTimeOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Dialog mTimePicker = new TimePickerDialog(WHS.SELF, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

					calStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calStart.set(Calendar.MINUTE, minute);
					event_starttime.setText(timeFormat.format(calStart.getTime()));
				}
			}, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), true);
			
			mTimePicker.show();
		}
	};
    
    
    /**
     * Date picker for the filter end, working on calStop the same way as the start picker.
     */
    private View.OnClickListener eventStopDateOnClickListener = new View.OnClickListener() {
		
    	@Override
    	public void onClick(View v) {
    		Dialog mDatePicker = new DatePickerDialog(WHS.SELF, new DatePickerDialog.OnDateSetListener() {
    			
    			@Override
    			public void onDateSet(DatePicker view, int year, int monthOfYear,
    					int dayOfMonth) {

    				calStop.set(year, monthOfYear, dayOfMonth);
    				event_enddate.setText(dateFormat.format(calStop.getTime()));
    				
    			} 
    		}, calStop.get(Calendar.YEAR), calStop.get(Calendar.MONTH), calStop.get(Calendar.DAY_OF_MONTH));
    		
    		mDatePicker.show();
    	}
    };

    /**
     * Time picker for the filter end, in 24-hour mode.
     */
    private View.OnClickListener eventStopTimeOnClickListener = new View.OnClickListener() {
		
    	@Override
    	public void onClick(View v) {
    		Dialog mTimePicker = new TimePickerDialog(WHS.SELF, new TimePickerDialog.OnTimeSetListener() {
    			
    			@Override
    			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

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
    /**
     * State of the factory-reset walk: the stored gateway list copied at start and the position
     * being reset. The position starts at -1 because resetNextGateway increments it before use, so
     * the first gateway handled is index 0.
     */
    private JSONArray mResetGatewayArray = null;
    /**
     * Path below the SD card root; showResetButton returns true only when a file of this name
     * exists there.
     */
    private String mResetFileName = "/factoryreset";

    ////////////////////////////////////////////////
    // camera event list
    private boolean bIsGettingCamEvent = false;
    /**
     * State of the event-list walk: the time window, the cameras to query, the position and
     * channel being queried, the collected events, and counts of events reported so far against
     * the total the camera gave.
     */
    private Date mCamEventDateStart = null;
    private Date mCamEventDateStop = null;
    private int mCurrentSearchEventCameraIndex = 0;
    private int mCurrentSearchEventCameraChannel = 0;
    private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
    private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
    private GetCamsEventListRunnable mCamEventGetThread = null;
    private int eventHasSendCount = 0;
    private int eventTotalCount = 0;
    /**
     * State of a batch event deletion: the events to remove, their count and how many requests
     * have been sent.
     */
    private boolean bIsDelingCamEvent = false;
    private int mCamEventDelTotal = -1;
    private int mCamEventDelIndex = -1;
    private ArrayList<CamEventInfo> mCamDelEventList = null;
    private DelCamsEventListRunnable mCamEventDelThread = null;

    /**
     * One camera event. camIndex is the index the camera put in its reply header, not a position
     * in ms_devs, and open_camera_record passes it as CamIndex for playback.
     */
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
    	 * Lighter form used for deletions: only time, item id and DID are set, so camIndex stays 0
    	 * and the other fields stay at their defaults.
    	 */
    	public CamEventInfo(long time, String id, String did){
    		utcTime = time;
    		this.id = id;
    		this.did = did;
    	}

    	/**
    	 * Log form: "id,did,name,date", with the date rendered in the device's default time zone.
    	 */
    	@Override
    	public String toString(){
    		Date d = new Date(utcTime);
    		return String.valueOf(id) + "," + did + "," + name + "," + d.toString();
    	}
    }

    /**
     * Sends one remove request per queued event, 50 ms apart, on a background thread. Each event
     * advances mCamEventDelIndex, including events whose DID is not in ms_devs, so after 3 events
     * the index is 3; handleDelEventlistResp compares that with the total.
     */
    class DelCamsEventListRunnable implements Runnable{
    	@Override
    	public void run(){
    		for(CamEventInfo e : mCamDelEventList){
    			mCamEventDelIndex++;
    			int index = getCameraIndexFromDid(e.did);
    			if(-1 == index){
    				log("invalid did: " + e.did);
    				continue;
    			}
    			P2PDev cam = ms_devs.get(index);
    			// The request is built from the event's UTC time and passed with a length of 16
    			// bytes; the other arguments are fixed.
    			byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, e.utcTime, (byte)1, 1);
    			cam.sendIOCtrl_outer(AUTH_AV_IO_Proto.IOCTRL_TYPE_REMOVE_EVENT_REQ, pIOData, 16);
    			try{
    				Thread.sleep(50L);
    			}catch(InterruptedException ie){
    				ie.printStackTrace();
    			}
    		}
    	}
    }

    /**
     * Asks one camera for its events in the current window on its own thread. The reply comes back
     * through onRecvIOCtrlData as IOCTRL_TYPE_LISTEVENT_RESP.
     */
    class GetCamsEventListRunnable implements Runnable{
    	private P2PDev searchCamera;

    	public GetCamsEventListRunnable(P2PDev did){
    		searchCamera = did;
    	}

    	@Override
    	public void run(){
    		log("getting eventlist for camera: " + searchCamera.dev_id1);
    		// Both dates are read when the thread runs, not when it is built. Leaving the event
    		// page nulls them on another thread; the search then ends here.
    		Date start = mCamEventDateStart, stop = mCamEventDateStop;
    		if(start == null || stop == null) {
    			return;
    		}
    		log("start = " + start.toString() + ", end = " + stop.toString());
    		// The channel is read from mCurrentSearchEventCameraChannel at run time, which
    		// handleGetEventlistResp steps from 0 to 3 for DWH cameras.
    		byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(mCurrentSearchEventCameraChannel,
    				start.getTime(), stop.getTime(), (byte)0, (byte)0);
    		searchCamera.sendIOCtrl_outer(AUTH_AV_IO_Proto.IOCTRL_TYPE_LISTEVENT_REQ, pIOData, 24);
    	}
    }

    //////////////////////////////////////////////////////
    class TCPServerRunnable implements Runnable{
    	/**
    	 * Runs until binding or accept throws. It then clears mSearchThread, so the next
    	 * searchGatewayInfo starts a fresh listener.
    	 */
    	@Override
    	public void run(){
			try{
				ServerSocket sv = new ServerSocket(SEARCH_TCP_LISTEN_PORT);
				for(;;){
					Socket s = sv.accept();
					log("get one gateway tcp connect");
					// Each accepted connection gets its own reader thread, so a slow gateway does
					// not hold up the listener. Connections that arrive while mSearchResultValid
					// is false are given no reader and are closed.
					if(mSearchResultValid){
						TCPReadDataRunnable tcp = new TCPReadDataRunnable(s);
						new Thread(tcp).start();
					} else {
						s.close();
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
    
	/**
	 * Set-up order matters: root and appView are used only after super.init(), and SELF and
	 * main_global_context are set before handler_init and before any toast or static helper can
	 * run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    super.init();

	    log("WHS - onCreate");
	    
		main_global_context = this;
		// ms_devs is static and outlives an activity instance, so cameras from an earlier instance
		// are dropped here.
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

		// Stores whether a network is available in P2PDev.ms_bNetworkAvailable, then calls
		// P2PDev.initAll.
		initP2PDev();
		
	    mP2PGatewayList = new ArrayList<P2PGateway>();
	    
	    // The native Monitor view sits above the web view at index 0 of the root layout. It stays
	    // hidden unless the non-native open_camera path shows it.
	    mMonitorView = new Monitor(this, null);
	    mMonitorView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, 400));    	
	    root.addView(mMonitorView, 0);
	    mMonitorView.setVisibility(View.GONE);
	    
	    mWebAppInterface = new WebAppInterface(this);
	    // The page reaches mWebAppInterface as window.native.
	    appView.addJavascriptInterface(mWebAppInterface, "native");
	    
	    appView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        appView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        appView.getSettings().setLightTouchEnabled(false);//关闭触摸高亮
        // A back key release is handed to the page's get_back_button_action and consumed; a back
        // key press and all other keys return false and pass on. onKeyDown also swallows back at
        // activity level.
        appView.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode,KeyEvent event) {
				boolean flag = false;
				if(keyCode==KeyEvent.KEYCODE_BACK){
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
        
        // Nine frames of 200 ms each, looping, give a 1.8 second scanning cycle.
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
        
        mPinlockEnabled = isPINLockEnabled();
        mGesturePwExist = isGesturePwExist();
               
        getWifiInfo();
	}
	
	/**
	 * Compares the screen-size bits of the configuration; large and extra-large layouts count as
	 * tablets.
	 */
	@SuppressWarnings("deprecation")
	public boolean isTablet(){  
	     return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  
	             >= Configuration.SCREENLAYOUT_SIZE_LARGE;  
	} 
	


	/**
	 * 判断Google Play Service服务是否安装
	 * @return true：已安装  false：没有安装
	 */
	private boolean checkPlayServices() {
		// Treats Google Play Services as installed when its package can be found; the installed
		// version is not checked.
		boolean bret = false;
		try {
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
		// Runs at most once per process. Without Play Services it only toasts; otherwise it checks
		// the device and manifest, registers the message receiver and reads the stored
		// registration id.
		log("checkGCM()");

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
				// An empty id means the device is not yet registered, so registration is started.
				// A stored id is sent to the app server in the background, and the device is
				// unregistered again if the server refuses it.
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
							mRegisterTask = null;  
						}  

					};  
					mRegisterTask.execute(null, null, null);  																	
				}

				// Other methods read ActivitySplash.regId first and fall back to GCMRegistrar only
				// when it is empty.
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
		// Throws with the error_config message naming the missing setting when the reference is
		// null.
		if (reference == null) {  
			throw new NullPointerException(  
					getString(org.apache.cordova.R.string.error_config, name));  
		}  
	}  
    
	/**
	 * Each intent gets a time-stamped action so it differs from the last one, while the shared
	 * NOTIFICATION_ID makes a new notification replace the previous one. Tapping it reopens WHS
	 * with the message as an extra.
	 */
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
		in.setAction("" + System.currentTimeMillis());
		in.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		in.putExtra("message", newMessage);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pIntent  = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

		n.setLatestEventInfo(this, "Gateway Warn", newMessage, pIntent);

		nm.notify(NOTIFICATION_ID, n);
	}	


	/**
	 * The receiver may never have been registered, so unregistering is wrapped and failures are
	 * ignored.
	 */
	@Override
	public void onDestroy() { 
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			unregisterReceiver(mHandleMessageReceiver);//取消注册推送
		} catch (Exception e) {
		}
		try {
			GCMRegistrar.onDestroy(this);//结束推送
		} catch (Exception e) {
			log("exception!");  
		}
		super.onDestroy(); 


	}

	/**
	 * Coming back from the background with pin lock on and a saved pattern opens the lock screen.
	 * Any other resume runs checkGCM0 once, guarded by the static b_checkGCM.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        mGesturePwExist = isGesturePwExist();
        Log.e("onResume", "mAppRunInBackground = " + mAppRunInBackground);
        
        if (mAppRunInBackground && mPinlockEnabled && mGesturePwExist) {
			mAppRunInBackground = false;          
			Intent in = new Intent(this, LockActivity.class); 
			startActivity(in);		
        } else
        {
        	try
        	{
        		if (b_checkGCM)
        		{
        			b_checkGCM = false;
        			
        			checkGCM0();
        		}
        	} catch(Exception e){Log.e("GCM", "check GCM fail");}
        }
     
	}
	
	/**
	 * Unlike checkGCM, this reports the stored id to the app server without first checking whether
	 * the id is empty, and does not unregister when the server refuses it. It registers
	 * mHandleMessageReceiver again, so callers must not repeat it, which b_checkGCM ensures.
	 */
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
	    			ServerUtilities.register(WHS.SELF, regId);  
	    			
	    			return null;
	    		}
	
	    		@Override    
	            protected void onPostExecute(Void result) {  
	                
	            }  
	        };  
	        
	        mRegisterTask.execute(null, null, null);  
	}
	
	/**
	 * Starts the APK upgrade check the first time this instance starts.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		log("WHS - onStart()");
		if (!mAPKUpgradeCheck) {
			mAPKUpgradeCheck = true;
			mApkUpgrade = new StarxCheckApkUpgrade(this, getApplicationContext(), APK_PACKAGE_NAME,
					UPGRADE_SERVER_URL, APK_UPGRADE_VERJSON, APK_UPGRADE_FILE);
			mApkUpgrade.startCheckUpgrade();
		}
	}
	
	/**
	 * Marks the app as backgrounded only when pin lock is on, so that onResume asks for the
	 * pattern.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		log("WHS - onStop()");
        
        if (mPinlockEnabled == true && ! isAppOnForeground()){
        	log("App run in background");
        	mAppRunInBackground = true;
        }
	}
	
	/**
	 * Lets other code hand a result into this activity's onActivityResult.
	 */
	public void doActivityResult(int requestCode, int resultCode, Intent data){
		this.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Routes results by request code: the lock screen's did and password start a gateway
	 * connection, the gesture setup toasts, AES setup resumes the step chain at step 3, and
	 * request 10 brings back the wizard's LAN search.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		log("onActivityResult(). requestCode = " + requestCode);

		if (ACTIVITY_REQUEST_CODE_GATEWAY_AUTH == requestCode)
		{
			switch (resultCode)
			{
			case RESULT_OK:
				{
					String did = intent.getStringExtra("did");
					mGestruePwInput = intent.getStringExtra("pw");
                    log("gesture unlock. did = " + did);
                    Log.v("000000000000000000000000000000000000000000000000000000000",
                    		   "000000000000000000000000000000000000000000000000000000000");
                    
                    // While pre-connecting, the password is only kept; no new connection is
                    // started.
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
        			// A cancelled screen may return no intent at all.
        			String aeskey = intent == null ? null : intent.getStringExtra("aeskey");
                    log("aes key received = " + (aeskey != null));
        		}
        		break;
        	}
        	
            // Step 3 follows whether the key screen was confirmed or cancelled;
            // checkStep3DeviceSavedAesKey decides what to do with whatever key is stored.
            mStep = STEP_3;
            updateCheckStep();
                		
		} else if (2 == requestCode)
        {
  
			
		}
		else if ( 10 == requestCode ){
        	// Returning from the wizard (request 10): Wi-Fi and the saved gateway are reconnected
        	// first. Then the saerch_result extra, a JSON array of {did, ipaddr}, is turned into
        	// SearchLAN_Result objects and posted for the page.
        	bInIPCamWizrad = false;
        	connect_save_SSID();
        	try {
				String search_ret  = intent.getStringExtra("saerch_result");
				log("search_ret = "+search_ret);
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
				Message msg = mHandler.obtainMessage();
				// wizard LAN search finished
				msg.what = MSG_SEARCH_CAMERA_WIZARD_RESULT;
				msg.obj  = result;
				msg.sendToTarget();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if ( REQ_CODE_ADV_SETTING == requestCode ){
        	log("back from REQ_CODE_ADV_SETTING");
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Applies the stored key only when one exists and the gateway has confirmed it saved it;
	 * otherwise AESUtils keeps its current key.
	 */
	private void setGatewayAESKey(String did) {
        log("setGatewayAESKey() did = " + did);

		String aesKey = getAesKey(did);
		
		if (aesKey != null && isDeviceSavedAESKey(did))
		{
			AESUtils.setAesKey(aesKey);
			log("Uesed AES Key for did = " + did);
		}
	}
    
	/**
	 * The one-second delay lets a dialog or activity from the previous step close before the next
	 * step starts.
	 */
	private void updateCheckStep() {
        log("updateCheckStep()");
        
        // handled later by handleUpdateCheckStep()
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_STEP_STATE, 1000);
	}

	/**
	 * Each step either opens a dialog whose buttons set mStep and call updateCheckStep, or
	 * advances on its own, so the chain moves one message at a time.
	 */
	private void handleUpdateCheckStep() {
		log("handleUpdateCheckStep(). mStep = " + mStep);

        switch (mStep)
        {
        case STEP_1:
            checkStep1GestruePw();
    		break;

        case STEP_2:
            checkStep2AesKeySetup();
    		break;

        case STEP_3:
            checkStep3DeviceSavedAesKey();
    		break;

        case 4:
    		break;

        case STEP_5:
            log("check step finish!!");
    		break;
        }
	}

	/**
	 * Video and item areas keep 4:3. A 1080-pixel-wide screen gives video 1080x810 and items
	 * (1080-12)x801, that is 1068x801.
	 */
	private void getScreenSize(){
		this.getWindowManager().getDefaultDisplay().getMetrics( ms_displayM  );	
		ms_nWidth  = ms_displayM.widthPixels;
		ms_nHeight = ms_displayM.heightPixels;
		
		ms_nWidthVideo  = ms_displayM.widthPixels;
		ms_nHeightVideo = (ms_nWidthVideo * 3 )/ 4;
		
		ms_nWidthOneItem  = ms_displayM.widthPixels - 6 * 2;
		ms_nHeightOneItem = (ms_nWidthOneItem * 3 )/4;
	}
	
	private void initP2PDev(){
		P2PDev.ms_bNetworkAvailable = StarxNetworkUtil.isNetworkAvailable(this);
		P2PDev.initAll();
	}

/*
 * Holds the message handler that dispatches incoming messages to the gateway, camera and
 * wizard routines, plus the camera wizard's connecting, rebooting and countdown alert dialogs.
 */

    private void handler_init() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // msg.obj may name a string resource or hold plain text. getIdentifier returns 0
                // when no resource has that name, so "searching" shows its localized text while
                // "Hello" is shown as is.
                case 0: {
                    // toast; msg.obj may be a string resource name
                    String text = (String) msg.obj;
                    int stringID = getApplicationContext().getResources().getIdentifier(text, "string", getPackageName());

                    if (stringID != 0){
                        text = getApplicationContext().getString(stringID);
                    }
                    Toast.makeText(getApplicationContext(), text,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_CONNECT_TO:{
                	p2p_gateway_connect_start(msg);
                	break;
                }
                case MSG_DISCONNECT_FROM:{
                	p2p_gateway_disconnected(msg);
                	break;
                }
                case MSG_LOAD_WEBAPP: {
                	load_homepage_url();
                    break;
                }
                case MSG_ADD_GATEWAY: {
                    JSONObject jo = (JSONObject) msg.obj;
                    // optString returns "" for missing keys, so a gateway is stored even when
                    // fields are absent.
                    addGateway(jo.optString("name"), jo.optString("did"), jo.optString("password"));
                    break;
                }
                case MSG_CONNECT_FAILED:{
                	p2p_gateway_connect_fail(msg);
                	break;
                }
                case MSG_CONNECT_SUCCEED:{
                	p2p_gateway_connect_success(msg);
                	break;
                }
                case MSG_RECONNECT_TO:{
                	p2p_gateway_reconnect_start(msg);
                	break;
                }
                case MSG_AUTH_OK:{
                	p2p_gateway_auth_ok(msg);
                	break;
                }
                case MSG_AUTH_NOTOK:{
                	p2p_gateway_auth_not_ok(msg);
                	break;
                }
                // Forwards the raw JSON text to the page as native_sensor_next_action.
                case CMD_NEXTACTION: {
                    callJSFunction("native_sensor_next_action", "NextAction", (String) msg.obj);
                    break;
                }
            	case MSG_OPEN_CAMERA: {
                    open_camera(msg);
                    break;
                }
                case MSG_CLOSE_CAMERA: {
                    close_camera();
                    break;
                }
                case MSG_ENTER_ADVANCED_SETTING: {
                	String did = (String) msg.obj;
                    enter_advanced_setting(did);
                    break;
                }
                case MSG_GESTRUE_UNLOCK:
                    // msg.obj = {"did":"..."}: the lock screen returns that did and its password.
                    try {
                        Intent in = new Intent(WHS.this, LockActivity.class);
                        in.putExtra("did", new JSONObject((String) msg.obj).getString("did"));
                        startActivityForResult(in, ACTIVITY_REQUEST_CODE_GATEWAY_AUTH);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_SHOW_CAMERA_EVENTLIST: {
                    showCameraEventList(msg);
                    break;
                }
                case MSG_CHECK_GATEWAY_UPGRADE:{
                	checkGatewayUpgrade();
                	break;
                }
                case MSG_CHECK_PINLOCK_SETUP:
                    checkPinlockSetup();
                    break;
            	case MSG_CONN_CAMERA: {
                    conn_camera(msg);
                    break;
                }
                case MSG_CHECK_PINLOCK_CHANGESTATE:
                	changePinlockState(msg);
                	break;
                case MSG_CHECK_GATEWAY_UPGRADE_EXIT:{
                	checkGatewayUpgradeExit(msg);
                	break;
                }
                case MSG_OPEN_CAMERA_RECORD: {
                    open_camera_record(msg);
                    break;
                }
                case MSG_DELETE_CAMERA_EVENTLIST: {
                    beginDeleteCameraEventList(msg);
                    break;
                }
                case MSG_NATIVE_SEND_P2P_COMMAND: {
                	String cmdType = (String) msg.obj;
                	// Event list requests go through request_command_loop, which keeps fetching
                	// pages and joins them; all other commands make a single round trip.
                	if(cmdType.contains("getEventListMix")){
                		request_command_loop((String) msg.obj);
                	}else{
                		request_command((String) msg.obj);
                	}
                    break;
                }
                case MSG_SEARCH_GATEWAY_INFO_RESULT:{
                    handleSearchGatewayInfoResult(msg);
                    break;
                }
                case MSG_SEARCH_CAMERA_WIZARD: {
                    beginSearchCameraWizard();
                    break;
                }
                case MSG_SEARCH_CAMERA_WIZARD_RESULT: {
                    handleSearchCameraWizardResult(msg);
                    break;
                }
                case MSG_SEARCH_CAMERA_LAN: {
                    cameraLanSearch("LanSearch");
                    break;
                }
                case MSG_SEARCH_CAMERA_LAN_RESULT: {
                    handleSearchCameraLanResult(msg);
                    break;
                }
                case MSG_SEARCH_CAMERA_LAN_WIZARD: {
                    String fromPage = (String) msg.obj;
                    cameraLanSearch(fromPage);
                    break;
                }
                case MSG_SEARCH_WIZARD_CAMERA_CONNECT_INFO:{
                    Log.e("MSG_SEARCH_WIZARD_CAMERA_CONNECT_INFO", "msg.arg1:" + msg.arg1);
                    handleWizardCameraConnectInfo(msg);
                    break;
                }
                case MSG_CHECK_STEP_STATE: {
                    handleUpdateCheckStep();
                    break;
                }
                case MSG_GATEWAY_SAVE_AESKEY_RSP: {
                    handleGatewaySaveAesKeyRsp(msg);
                    break;
                }
                case MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ:{
                	sendUpgradeCmd2GatewayReq(msg);
                	break;
                }
                case MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP:{
                	handleSendUpgradeCmd2GatewayRsp(msg);
                	break;
                }
                case MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE:{
                	handleGatewayDownloadComplete();
                	break;
                }
                case MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR:{
                	handleGatewayDownloadError();
                	break;
                }
                case MSG_JS_SHOW_TIME_FILTER:{
                    showTimeFilter();
                    break;
                }
                // A power switch RF status is checked, and toasted on failure, before the status
                // reaches the page.
                case CMD_ITEMSTATUS: {
                    powerSwitchActionFail((String) msg.obj);
                    callJSFunction("native_sensor_status", "NextAction", (String) msg.obj);
                    break;
                }
                case MSG_P2P_GATEWAY_LOGOUT:{
                	p2p_gateway_logout(msg);
                	break;
                }
                case MSG_P2P_CAMERA_STATE_CHAGNE: {
                    log("inform html camera state: " + (String) msg.obj);
                    callJSFunction("native_ipc_state_change", "IpCamState", (String) msg.obj);
                    break;
                }
                case MSG_P2P_CAMERA_AVINFO_DATA:{
                    handleP2PCamAVInfoData(msg);
                    break;
                }
                case MSG_P2P_CAMERA_AVINFO2_DATA:{
                    handleP2PCamAVInfo2Data(msg);
                    break;
                }
                case MSG_P2P_CAMERA_IOCTRL_DATA :{
                    handleP2PCamIOCtrlData(msg);
                    break;
                }
                case MSG_P2P_CAMERA_NEW_SECURITY_CODE:{
                    handleP2PCamNewSecurityCode(msg);
                    break;
                }
                case MSG_P2P_CAMERA_EVENTLIST_ERROR_DID: {
                    handleP2PCamEventlistErrorDid(msg);
                    break;
                }
                case MSG_RESET_CMD_REPLY:{
                    getResetCommandReply(msg);
                    break;
                }
                case MSG_RESET_FINISH:{
                    stopResetAllGateways();
                    break;
                }
                case MSG_APP_FULL_EXIT:{
                	fullExitApp();
                	break;
                }
                case MSG_CAMERA_MODIFY_SECURITY_CODE: {
                    String newCameraPassword = (String) msg.obj;
                    syncCameraPasswordToItemModel(newCameraPassword);
                    break;
                }
                case MSG_CHECK_GATEWAY_UPGRADE_TOAST: {
                    // firmware status; msg.obj may be a string resource name
                    String text = (String) msg.obj;
                    int stringID = getApplicationContext().getResources().getIdentifier(text, "string", getPackageName());

                    if (stringID != 0){
                        text = getApplicationContext().getString(stringID);
                    }
                    callJSFunction("update_firemware_status_label", text, null);
                    break;
                }
                case REQ_CODE_WIZARD_FINISH: {
                    String cameraParameter = (String) msg.obj;
                    //"cameraName,cameraDID,cameraPassword"
                    JSONArray jarr = new JSONArray();
                    // The parameter must hold at least two commas, or indexing throws. The
                    // password is the rest after the second comma, commas and all; commas inside a
                    // name would still shift the fields (the wizard sends an empty name).
                    String cameraName = cameraParameter.split(",", 3)[0];
                    // Example: ",ABCD-123456-EFGHI,pw,1" gives name "", DID "ABCD-123456-EFGHI"
                    // and password "pw,1".
                    String cameraDID = cameraParameter.split(",", 3)[1];
                    String cameraPassword = cameraParameter.split(",", 3)[2];
                    try {
                        JSONObject jobj1 = new JSONObject();
                        jobj1.put("cameraName",cameraName);

                        JSONObject jobj2 = new JSONObject();
                        jobj2.put("cameraDID",cameraDID);

                        JSONObject jobj3 = new JSONObject();
                        jobj3.put("cameraPassword",cameraPassword);

                        jarr.put(jobj1);
                        jarr.put(jobj2);
                        jarr.put(jobj3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The page receives this hand-built JSON string; jarr is built but never sent.
                    // JSONObject.quote escapes the values.
                    String info = String.format("{\"cameraName\":%s,\"cameraDID\":%s,\"cameraPassword\":%s}", JSONObject.quote(cameraName), JSONObject.quote(cameraDID), JSONObject.quote(cameraPassword));
                    callJSFunction("native_search_camera_wizard_finish_result", "CameraSearchLan", info);
                    //stop the ipcam which is running now.
                    b_Wizaer_runing = false;
                    // the wizard has ended, as on its return (request 10): a lost gateway link offers a retry again
                    bInIPCamWizrad = false;
                    ActivityLiveView.quit();
                    break;
                }
                default:
                    break;
                }
            }
        };
    }

    /**
     * Maps the wizard connection state in msg.arg1 to dialogs: connecting starts the 15-tick
     * timeout, connected opens the status page, and wrong code or unknown disconnect shows a
     * failure alert. The other values start the Ethernet countdown or pass a Wi-Fi list to the
     * page.
     */
    private void handleWizardCameraConnectInfo(Message msg) {
        if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_CONNECTING.getValue()) {
            listenWizardCameraConnectingTimeout();
            showWizardCameraNoButtonAlert(null, getString(org.apache.cordova.R.string.info_connecting));
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_CONNECTED.getValue()) {
            hideWizardCameraNoButtonAlert();
            switchToStatusPage();
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_WRONG_SECURITY_CODE.getValue()) {
            hideWizardCameraNoButtonAlert();
            showWizardCameraHasButtonAlert(getString(org.apache.cordova.R.string.info_connect_fail), getString(org.apache.cordova.R.string.info_connect_wrong_pwd), getString(org.apache.cordova.R.string.btn_ok));
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_DISCONNECT_UNKNOWN.getValue()) {
            hideWizardCameraNoButtonAlert();
            showWizardCameraHasButtonAlert(getString(org.apache.cordova.R.string.info_connect_fail), getString(org.apache.cordova.R.string.playback_unknow_error), getString(org.apache.cordova.R.string.btn_ok));
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_WIFI_ETHERNET_COUNTDOWN.getValue()) {
            // A connecting dialog still showing is closed first, as the countdown dialog takes its
            // field.
            hideWizardCameraNoButtonAlert();
            showWizardCameraEthernetCountdownAlert(getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_success_title), getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_ethernet_countdown));
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_GET_WIFI_LIST.getValue()) {
            String jsonString = (String) msg.obj;
            hideWizardCameraNoButtonAlert();
            if (jsonString != null) {
                combineWiFiListToHtml(jsonString);
            }
        }
    }

    /**
     * Polls every second while the connecting dialog shows the connecting text. The first run at 1
     * s sees 0 and counts up, so failure is declared on the run near 16 s, when the count has
     * reached 15.
     */
    private void listenWizardCameraConnectingTimeout() {
        cameraWizardConnectingTimeoutHandler = new Handler(Looper.getMainLooper());
        cameraWizardConnectingTimeoutRunnable = new Runnable() {
            int timeout = 0;

            public void run() {
                Log.e("listenWizardCameraConnectingTimeout", "timeout:" + timeout);
                if (cameraWizardNoButtonAlert == null) {
                    cameraWizardConnectingTimeoutHandler.removeCallbacks(cameraWizardConnectingTimeoutRunnable);
                    cameraWizardConnectingTimeoutHandler = null;
                    cameraWizardConnectingTimeoutRunnable = null;
                } else {
                    TextView messageText = (TextView) cameraWizardNoButtonAlert.findViewById(android.R.id.message);
                    // A dismissed dialog, or one whose text has changed, counts as an outcome
                    // already handled, so the timer stops without reporting failure.
                    if (!cameraWizardNoButtonAlert.isShowing() || !messageText.getText().toString().equalsIgnoreCase(getString(org.apache.cordova.R.string.info_connecting))) {
                        cameraWizardConnectingTimeoutHandler.removeCallbacks(cameraWizardConnectingTimeoutRunnable);
                        cameraWizardConnectingTimeoutHandler = null;
                        cameraWizardConnectingTimeoutRunnable = null;
                    } else {
                        if (timeout < 15) {
                            timeout++;
                            cameraWizardConnectingTimeoutHandler.postDelayed(cameraWizardConnectingTimeoutRunnable, 1000);
                        } else {
                            hideWizardCameraNoButtonAlert();
                            showWizardCameraHasButtonAlert(getString(org.apache.cordova.R.string.info_connect_fail), getString(org.apache.cordova.R.string.playback_unknow_error), getString(org.apache.cordova.R.string.btn_ok));
                            if (camObjForWizard != null) {
                                camObjForWizard.cameraAbnormalDisconnect();
                            }
                            cameraWizardConnectingTimeoutHandler.removeCallbacks(cameraWizardConnectingTimeoutRunnable);
                            cameraWizardConnectingTimeoutHandler = null;
                            cameraWizardConnectingTimeoutRunnable = null;
                        }
                    }
                }
            }
        };
        cameraWizardConnectingTimeoutHandler.postDelayed(cameraWizardConnectingTimeoutRunnable, 1000);
    }

    /**
     * The wizard camera's connection is dropped before the page receives the data from
     * camObjForWizard.switchToStatusPage.
     */
    private void switchToStatusPage() {
        if (camObjForWizard != null) {
            camObjForWizard.cameraAbnormalDisconnect();
            callJSFunction("save_ipc_wizard", "save_ipc_wizard", camObjForWizard.switchToStatusPage());
        }
    }

    /**
     * The page is given the list only while a wizard camera object exists.
     */
    private void combineWiFiListToHtml(String jsonString) {
        if (camObjForWizard != null) {
            callJSFunction("show_wifi_list_wizard6", "show_wifi_list_wizard6", jsonString);
        }
    }

    /**
     * The message view exists only once the dialog is shown, so centring happens after
     * builder.show(). The button clears cameraWizardHasButtonAlert, which stops the reboot
     * countdown on its next tick.
     */
    private void showWizardCameraHasButtonAlert(final String alertTitle, final String alertMessage, final String alertButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessage);
        builder.setTitle(alertTitle);
        builder.setNegativeButton(alertButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cameraWizardHasButtonAlert = null;
            }
        });
        builder.setCancelable(false);
        cameraWizardHasButtonAlert = builder.show();
        ((TextView) cameraWizardHasButtonAlert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        cameraWizardHasButtonAlert.show();
    }

    /**
     * The message is a format string; it is shown with 60 first and then rewritten each second by
     * cameraWizardRebootingCountdown. Pressing the button skips the wait and opens the status
     * page.
     */
    private void showWizardCameraRebootAlert(final String alertTitle, final String alertMessage) {
        String alertMessageFormat = String.format(alertMessage, 60);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessageFormat);
        builder.setTitle(alertTitle);
        builder.setNegativeButton(getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_rebooting_countdown_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cameraWizardHasButtonAlert = null;
                if (camObjForWizard != null) {
                    switchToStatusPage();
                }
            }
        });
        builder.setCancelable(false);
        cameraWizardHasButtonAlert = builder.show();
        ((TextView) cameraWizardHasButtonAlert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        cameraWizardHasButtonAlert.show();
        cameraWizardRebootingCountdown(alertMessage);
    }

    /**
     * Counts from 60 to 0 once a second, so the dialog closes on the run at about 61 seconds. It
     * stops early when the dialog has been closed or its field nulled.
     */
    private void cameraWizardRebootingCountdown(final String alertMessage) {
        cameraWizardRebootingTimeoutHandler = new Handler();
        cameraWizardRebootingTimeoutRunnable = new Runnable() {
            int countDown = 60;

            public void run() {
                if (countDown > 0) {
                    if (cameraWizardHasButtonAlert == null || !cameraWizardHasButtonAlert.isShowing()) {
                        cameraWizardRebootingTimeoutHandler.removeCallbacks(cameraWizardRebootingTimeoutRunnable);
                        cameraWizardRebootingTimeoutHandler = null;
                        cameraWizardRebootingTimeoutRunnable = null;
                    } else {
                        countDown--;
                        String alertMessageFormat = String.format(alertMessage, countDown);
                        cameraWizardHasButtonAlert.setMessage(alertMessageFormat);
                        cameraWizardRebootingTimeoutHandler.postDelayed(cameraWizardRebootingTimeoutRunnable, 1000);
                    }
                } else {
                    // At zero the dialog is dismissed and the status page opened, unless the
                    // button already did both. Unlike the button, this does not null
                    // cameraWizardHasButtonAlert.
                    if (cameraWizardHasButtonAlert != null && cameraWizardHasButtonAlert.isShowing()) {
                        cameraWizardHasButtonAlert.dismiss();
                        switchToStatusPage();
                    }
                    cameraWizardRebootingTimeoutHandler.removeCallbacks(cameraWizardRebootingTimeoutRunnable);
                    cameraWizardRebootingTimeoutHandler = null;
                    cameraWizardRebootingTimeoutRunnable = null;
                }
            }
        };
        cameraWizardRebootingTimeoutHandler.postDelayed(cameraWizardRebootingTimeoutRunnable, 1000);
    }

    /**
     * Shows the message formatted with 15 and counts down on the same field as the connecting
     * dialog.
     */
    private void showWizardCameraEthernetCountdownAlert(final String alertTitle, final String alertMessage) {
        String alertMessageFormat = String.format(alertMessage, 15);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessageFormat);
        builder.setTitle(alertTitle);
        builder.setCancelable(false);
        // This takes the connecting dialog's field (the caller has closed that dialog). The
        // connecting timer then sees a different message text and stops without reporting failure.
        cameraWizardNoButtonAlert = builder.show();
        ((TextView) cameraWizardNoButtonAlert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        cameraWizardNoButtonAlert.show();
        cameraWizardEthernetCountdownHandler = new Handler();
        cameraWizardEthernetCountdownRunnable = new Runnable() {
            int countDown = 15;

            public void run() {
                // Ticks 15 down to 0 once a second. At zero the no-button dialog is closed and the
                // 60-second reboot dialog follows, so the whole chain runs about 77 seconds.
                // A later state that hid the dialog (hideWizardCameraNoButtonAlert nulls the
                // field) ends the countdown.
                if (cameraWizardNoButtonAlert == null) {
                    cameraWizardEthernetCountdownHandler.removeCallbacks(cameraWizardEthernetCountdownRunnable);
                    cameraWizardEthernetCountdownHandler = null;
                    cameraWizardEthernetCountdownRunnable = null;
                } else if (countDown > 0) {
                    countDown--;
                    String alertMessageFormat = String.format(alertMessage, countDown);
                    cameraWizardNoButtonAlert.setMessage(alertMessageFormat);
                    cameraWizardEthernetCountdownHandler.postDelayed(cameraWizardEthernetCountdownRunnable, 1000);
                } else {
                    cameraWizardNoButtonAlert.dismiss();
                    showWizardCameraRebootAlert(getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_rebooting_countdown_title), getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_rebooting_countdown_message));
                    cameraWizardEthernetCountdownHandler.removeCallbacks(cameraWizardEthernetCountdownRunnable);
                    cameraWizardEthernetCountdownHandler = null;
                    cameraWizardEthernetCountdownRunnable = null;
                }
            }
        };
        cameraWizardEthernetCountdownHandler.postDelayed(cameraWizardEthernetCountdownRunnable, 1000);
    }

    /**
     * Not cancelable, so only code can close it, through hideWizardCameraNoButtonAlert or the
     * countdown.
     */
    private void showWizardCameraNoButtonAlert(String alertTitle, String alertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessage);
        builder.setTitle(alertTitle);
        builder.setCancelable(false);
        cameraWizardNoButtonAlert = builder.show();
        ((TextView) cameraWizardNoButtonAlert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        cameraWizardNoButtonAlert.show();
    }

    /**
     * Nulling the field after dismissing is what tells the connecting timer and the Ethernet
     * countdown to stop.
     */
    private void hideWizardCameraNoButtonAlert() {
        if (cameraWizardNoButtonAlert != null) {
            cameraWizardNoButtonAlert.dismiss();
            cameraWizardNoButtonAlert = null;
        }
    }

	/**
	 * Returns false when the text lacks the RFLinkstaus marker. Otherwise it reads source name, id
	 * and value, toasts the power-line error unless the value is OK, tells the page to refresh
	 * that switch, and returns true even when parsing fails.
	 */
	protected boolean powerSwitchActionFail(String des) {
		boolean ret = true;
    	JSONObject jobj = null;
    	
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
				if(!status.equalsIgnoreCase("OK")){
					String switchPowerLineOff = getString(org.apache.cordova.R.string.Error_PowerLine_Off);
					String toastString = String.format(switchPowerLineOff, powerName);						
					toast(toastString);
				}
				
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
		// Finds the camera by DID and asks for its admin password before opening advanced
		// settings. An unknown DID or a camera that cannot be viewed only shows a toast.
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
		// this activity; it stays registered, as WHS is the camera's lasting listener.
		refCam.regRecvIOCtrlListener(this);
		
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
					// The password goes into a zero-filled 40-byte buffer, at most 32 bytes of it.
					// A 10-byte password fills bytes 0 to 9; a 50-byte one is cut to its first 32.
					// All 40 bytes are sent.
					byte[] bytPasswd = new byte[40];
					Arrays.fill(bytPasswd, (byte) 0);
					
					int nLen = 32;
					if(bytAdminPwd.length <= nLen){
						nLen = bytAdminPwd.length;
					}
					System.arraycopy(bytAdminPwd, 0, bytPasswd, 0, nLen);
					
					nRet = refCam.sendIOCtrl_outer(AUTH_AV_IO_Proto.IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_REQ, bytPasswd, bytPasswd.length);
					// A negative result means the request was not sent, and only a toast follows.
					// On success the flag is cleared so that the correct-password reply in
					// handleP2PCamIOCtrlData may open the settings screen.
					if(nRet < 0){
						Alert.showToast(WHS.this, getText(org.apache.cordova.R.string.toast_fail_send_admin_passwd).toString());
					}else{
						m_bEnterAdvanced = false;
					}
				}
			}
		});
	 	
	 	btnCancel.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				mDlg_auth_admin_pwd.dismiss();
			}
		}); 	
	 	
		if(cam != null){
			// Cameras in DEV_MODE_DWH mode get no password dialog, so advanced settings is not
			// opened for them from here.
			if(cam.getDevMode()!= P2PDev.DEV_MODE_DWH){
				//send auth admin pwd
				mDlg_auth_admin_pwd.show();
			} 
		}
	}
	////////////////////////////////////////////// ADVANCED SETTING END ///////////////////////////////////////////////////////
	protected void close_camera()
	{
		// Undoes the embedded Monitor path: the saved page is reloaded, the view hidden, layout
		// restored, and the camera's listeners, audio and stream stopped.
		log("close_camera(). You should not come here!!!");
		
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
		// Starts a connection for the camera named by {"did":...} in msg.obj; an unknown DID only
		// shows a toast.
		log("==============> conn_camera");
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
		// Does nothing while the app is not in the foreground. In the native path, a camera that
		// can be viewed (result 0) opens ActivityLiveView at its ms_devs index after a 500 ms
		// pause on the calling thread.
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
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							{
								b_onRegistered = true;
								m_LiveViewType = P2PDev.AV_TYPE_REALAV;	//from main.
								
								Intent intent = new Intent();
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
			mCurrentCam.startAV(P2PDev.AV_TYPE_REALAV, 0, 0);
			mCurrentCam.audioStart();	
			// Full screen.
			appView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); 
		}
		
	}
	
	////////////////////////////////////////////// IPC EVENT ///////////////////////////////////////////////////////
	private int findEventItemByUtcAndIdentify(String cameraIdentify, String eventUtcTime)
	{
		// Returns the camera-side index of the event whose item id and UTC time match, or -1. The
		// time string is parsed as a long, so a non-numeric value throws NumberFormatException.
		int nRet = -1;
		if(mCamEventList == null)
			return nRet;
		
		int nCount = mCamEventList.size();
		if(nCount == 0)
			return nRet;
		
		for(int i = 0; i < nCount; i++){
			CamEventInfo evt = mCamEventList.get(i);
			if (evt.id.equals(cameraIdentify) && 
				evt.utcTime == Long.valueOf(eventUtcTime).longValue()){
				return evt.camIndex;
			}
		}
		
		return nRet;
	}
	
	protected void open_camera_record(Message msg)
	{
		// Plays an event recording: a local file under /record/ is opened in an external player
		// first. Otherwise, for a camera that can be viewed, playback in ActivityLiveView starts
		// after one second, but only when both the ms_devs index and the event's camera index are
		// found.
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
	    		// The "t" field is required: a reply lacking it throws and falls into the JSON
	    		// catch.
	    		root.getString("t");
				P2PDev cam = getP2PDevFromDid(did);
				save_mCurrentCam = cam;
				m_LiveViewType = P2PDev.AV_TYPE_PLAYBACK;
				Log.e("playback", "save_mCurrentCam:" + (save_mCurrentCam != null ? save_mCurrentCam.dev_id1 : null));
				if(cam != null){
					// Check if connected
					if(cam.isVelvaLiaCanView() == 0){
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

	                        if(camIndex != -1 && nCamIdx != -1){
	                            final Intent intent = new Intent();
	                            intent.putExtra("index", camIndex);
	                            intent.putExtra("LiveViewType", P2PDev.AV_TYPE_PLAYBACK);
	                            intent.putExtra("CamIndex", nCamIdx);
	                            intent.putExtra("PlaybackTime", Long.parseLong(utctime));
	                            intent.putExtra("show_sensor_conrol", false);
	                            intent.setClass(WHS.this, ActivityLiveView.class);

	                            //for playback
	            				Handler playbackHandler = new Handler();
	            				playbackHandler.postDelayed(new Runnable() {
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
	    // Uses the same name as getVideoFileName, in the device time zone; with the device set to
	    // UTC, time 0 maps to video_19700101000000.avi.
	    Calendar c=Calendar.getInstance();
	    c.setTimeInMillis(utcTime);
	    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	    sdf.setTimeZone(TimeZone.getDefault());
	    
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
	/**
	 * True only when this app's process is reported at foreground importance; a null process list
	 * counts as background.
	 */
	public boolean isAppOnForeground() {
		boolean isInForeground = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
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
		// Builds the connect message with an empty password. org.json accepts "=" as well as ":"
		// between key and value. A DID containing a double quote makes parsing fail, which is only
		// logged.
		log("preConnectGateway(). did = " + did);
		String jsonPattern = "{\"did\"=\"%s\",\"password\"=\"\"}";
		JSONObject jo;
		try {
			jo = new JSONObject(String.format(jsonPattern, did));
			Message msg = new Message();
			msg.what = MSG_CONNECT_TO;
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
		// Same as preConnectGateway but with the given password; arg1 = 1 marks a user-started
		// connect, which p2p_gateway_connect_start treats differently from the reset walk.
		log("beginConnecGateway(). did = " + did);
		String jsonPattern = "{\"did\"=\"%s\",\"password\"=\"%s\"}";
		JSONObject jo;
		try {
			jo = new JSONObject(String.format(jsonPattern, did, pw));
			Message msg = new Message();
			msg.what = MSG_CONNECT_TO;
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
		// Rewrites the stored gateway_list without entries whose did equals the given one, and
		// returns the new list. No match leaves the list unchanged apart from being saved again.
		JSONArray newGatewayList = null;	// The return array, without the removed one
		
		JSONArray gatewayList = null;		// The JSONArray loaded
		try {
			gatewayList = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// Create return array without the removed one
		newGatewayList = new JSONArray();
		for(int i = 0; i < gatewayList.length(); ++i){
			JSONObject gateway = gatewayList.getJSONObject(i);
			if(! gateway.getString("did").equals(did)){
				newGatewayList.put(gateway);
			}
		}
		
		// Save the new array
        JSONSharedPreferences.saveJSONArray(getApplicationContext(), "WHS", "gateway_list", newGatewayList);
		
        unregisterDIDFromGCMServer(did);
		return newGatewayList;		
	}
	
	private void unregisterDIDFromGCMServer(final String did)
	{
		// Takes the registration id from ActivitySplash.regId or, when that is empty, from
		// GCMRegistrar. After a one-second timer it calls ServerUtilities.register with that id on
		// a new thread; with no id it does nothing.
		log("unregisterDIDFromGCMServer did = " + did);
		String regId;

		if(ActivitySplash.regId.equals("")){
			regId   =  GCMRegistrar.getRegistrationId(this);
		}else{
			regId   =  ActivitySplash.regId;
		}
        final String str_regid = regId;
        if (regId == null || regId.length() <= 0) {
        	return;
        }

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
		// Broadcasts may be filtered by Wi-Fi power saving, so a multicast lock is taken for each
		// send and released in releaseMulicast.
		WifiManager manager = (WifiManager) getSystemService( android.content.Context.WIFI_SERVICE );  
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
	
	/**
	 * Returns at once; the search result reaches the page later through
	 * native_search_camera_wizard_result.
	 */
	public String searchCameraWizard() {
		log("searchCameraWizard()");
		
    	final Message msg = mHandler.obtainMessage();
    	msg.what = MSG_SEARCH_CAMERA_WIZARD;
    	msg.sendToTarget();  
    	
    	return "waiting";	
	}
	
	
	public String i_WiFi_Wizard_run0() {
		i_WiFi_Wizard_run = 0;
		return "waiting";
	}
	
	public String i_WiFi_Wizard_run_close() {
		// The timer calls handler_init on each tick, replacing mHandler several times. onFinish
		// then blocks its thread for 2 seconds before closing the wizard and the wait dialog.
		Log.v("sssssssssssssssssssssss", "sssssssssssssssssssssss");
		new CountDownTimer(3000,500){   
	    	 public void onFinish() {		 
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
	
	/**
	 * Returns without starting the wizard when the exit flag is set, clearing that flag so the
	 * next call starts it.
	 */
	public String close_run_wizard() {
		bInIPCamWizrad = true;
		if(mP2PGwRunning != null)
			mSavedDID = mP2PGwRunning.mGatewayDID;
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
		// Saves the running gateway's DID before the wizard, so connect_save_SSID can reconnect to
		// it afterwards.
		log("beginSearchCameraWizard");
		
		if(wait_dialog!=null)wait_dialog.dismiss();	

    	bInIPCamWizrad = true;
		if(mP2PGwRunning != null)
			mSavedDID = mP2PGwRunning.mGatewayDID;
		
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

	/**
	 * Sends a JSON array of {"did":...}. With no results it toasts and still sends "[]", so the
	 * page always gets an answer.
	 */
	private void handleSearchCameraWizardResult(Message msg) {
		log("handleSearchCameraWizardResult()");
		@SuppressWarnings("unchecked")
		ArrayList<SearchLAN_Result> result = (ArrayList<SearchLAN_Result>) msg.obj;

		int size = result.size();
		JSONArray jarr = new JSONArray();

		if (size != 0) {
			try {
				for (int i = 0; i < size; i++) {
					JSONObject jobj = new JSONObject();
					String did = result.get(i).getDevId();
					jobj.put("did", did);
					jarr.put(jobj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			toast(org.apache.cordova.R.string.wizard_cam_search_null);
		}
		callJSFunction("native_search_camera_wizard_result", "CameraSearchWizard", jarr.toString());
	}

	public String searchCameraLan() {
		log("searchCameraLan()");
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_SEARCH_CAMERA_LAN;
		msg.sendToTarget();
		return "waiting";
	}

	/**
	 * Dispatches by page name, compared case-insensitively. Only page 4 keeps the page-2 results,
	 * so its search can exclude cameras already offered there.
	 */
	private void cameraLanSearch(String fromPage) {
		Log.e("cameraLanSearch", "fromPage:" + fromPage);
		stopToFindCamera = false;
		cameraLanSearchResult.clear();
		if (!(fromPage.equalsIgnoreCase("WizardPage4"))) {
			wizardPage2CameraLanSearchResult.clear();
		}
		if (fromPage.equalsIgnoreCase("LanSearch")) {
			WHS.beginSearchCameraLan();
		} else if (fromPage.equalsIgnoreCase("WizardPage2")) {
			toast(org.apache.cordova.R.string.search_in_lan);
			cameraLanSearchWizard(fromPage);
			beginSearchCameraLanWizard(0, fromPage);
		} else if (fromPage.equalsIgnoreCase("WizardPage4")) {
			toast(org.apache.cordova.R.string.search_in_lan);
			initCameraWizardSearchingDialog();
			cameraLanSearchWizard(fromPage);
			beginSearchCameraLanWizard(0, fromPage);
		}
	}

	private void initCameraWizardSearchingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(getString(org.apache.cordova.R.string.searching));
		builder.setCancelable(false);
		cameraWizardSearchingDialog = builder.show();
		
		TextView textView = (TextView) cameraWizardSearchingDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
		cameraWizardSearchingDialog.show();
		
	}

	private void hideCameraWizardSearchingDialog() {
		cameraWizardSearchingDialog.dismiss();
		cameraWizardSearchingDialog = null;
	}

	/**
	 * Waits 25 ticks of 100 ms (2.5 s) for the background search to gather replies, checking
	 * stopToFindCamera on each tick.
	 */
	public void beginSearchCameraLanWizard(final int searchCount, final String fromPage) {
		Log.e("beginSearchCameraLanWizard", "searchCount:" + searchCount + ",fromPage:" + fromPage);
		cameraWizardLanSearchHandler = new Handler();
		cameraWizardLanSearchRunnable = new Runnable() {
			int waitNextSearchCount = 0;

			@Override
			public void run() {
				if (stopToFindCamera) {
					cameraWizardLanSearchHandler.removeCallbacks(cameraWizardLanSearchRunnable);
					cameraWizardLanSearchRunnable = null;
					cameraWizardLanSearchHandler = null;
					return;
				} else {
					if (waitNextSearchCount >= 25) {
						cameraLanSearchThreeTimes(searchCount, fromPage);
					} else {
						waitNextSearchCount++;
						cameraWizardLanSearchHandler.postDelayed(cameraWizardLanSearchRunnable, 100);
					}
				}
			}
		};
		cameraWizardLanSearchHandler.postDelayed(cameraWizardLanSearchRunnable, 100);
	}

	/**
	 * Starting from 0, searches run until searchCount reaches 3. With the first search started in
	 * cameraLanSearch, that makes four searches about 2.5 s apart, about 10 s in all, before
	 * results are shown.
	 */
	private void cameraLanSearchThreeTimes(int searchCount, final String fromPage) {
		Log.e("cameraLanSearchThreeTimes", "searchCount:" + searchCount);
		cameraWizardLanSearchHandler.removeCallbacks(cameraWizardLanSearchRunnable);
		cameraWizardLanSearchRunnable = null;
		cameraWizardLanSearchHandler = null;
		if (searchCount >= 3) {
			if (fromPage.equalsIgnoreCase("WizardPage2")) {
				handleWizardPage2LanSearchResult();
				handleWizardSearchCameraLanResult(fromPage);
			} else if (fromPage.equalsIgnoreCase("WizardPage4")) {
				hideCameraWizardSearchingDialog();
				handleWizardSearchCameraLanResult(fromPage);
			}
		} else {
			cameraLanSearchWizard(fromPage);
			beginSearchCameraLanWizard(searchCount + 1, fromPage);
		}
	}

	private void handleWizardPage2LanSearchResult() {
		wizardPage2CameraLanSearchResult.clear();
		wizardPage2CameraLanSearchResult.addAll(cameraLanSearchResult);
		Log.e("handleWizardPage2LanSearchResult",
				"wizardPage2CameraLanSearchResult.count:" + wizardPage2CameraLanSearchResult.size());
	}

	/**
	 * A DID counts as known when it is already in ms_devs, already found in this search, or, on
	 * page 4, found on page 2. Because the current results are included, a camera answering
	 * several rounds is listed once.
	 */
	private boolean checkWizardPageCameraIsExisting(String fromPage, String cameraDid) {
		return (cameraLanSearchObjectIsExisting(cameraDid, ms_devs)
				|| cameraLanSearchStringIsExisting(cameraDid, cameraLanSearchResult)
				|| (fromPage.equalsIgnoreCase("WizardPage4") && cameraLanSearchStringIsExisting(cameraDid,
						wizardPage2CameraLanSearchResult)));
	}

	private boolean cameraLanSearchObjectIsExisting(String camreaDid, ArrayList<P2PDev> existingCameraArray) {
		for (int i = 0; i < existingCameraArray.size(); ++i) {
			P2PDev cameraObj = existingCameraArray.get(i);
			String tempCameraDid = uniformDidFormat(cameraObj.dev_id1);
			if (checkDidIsExisting(camreaDid, tempCameraDid)) {
				return true;
			}
		}
		return false;
	}

	private boolean cameraLanSearchStringIsExisting(String camreaDid, ArrayList<String> existingCameraArray) {
		for (int i = 0; i < existingCameraArray.size(); ++i) {
			String tempCameraDid = uniformDidFormat(existingCameraArray.get(i).toString());
			if (checkDidIsExisting(camreaDid, tempCameraDid)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkDidIsExisting(String getCameraDid, String existingDid) {
		return (uniformDidFormat(getCameraDid).equalsIgnoreCase(existingDid));
	}

	/**
	 * Normalises a DID for comparison. A 15-character DID is split 4-6-5 with dashes, so
	 * "abcd123456efghi" becomes "ABCD-123456-EFGHI"; any other length is only upper-cased.
	 */
	private String uniformDidFormat(String cameraDid) {
		String newCameraDid = new String(cameraDid);
		if (cameraDid.length() == 15) {
			newCameraDid = cameraDid.substring(0, 4) + "-" + cameraDid.substring(4, 10) + "-" + cameraDid.substring(10);
		}
		return newCameraDid.toUpperCase();
	}

	/**
	 * One LAN search on a background thread. New DIDs are appended to cameraLanSearchResult, which
	 * the main thread reads when the rounds end.
	 */
	private void cameraLanSearchWizard(final String fromPage) {
		Log.e("cameraLanSearchWizard", "fromPage:" + fromPage);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int[] nNum = { 0 };
					SearchLAN_Result[] result = SearchDID.searchLAN(nNum, 2);

					for (int i = 0; i < nNum[0]; i++) {
						String tempDid = result[i].getDevId();
						if (!checkWizardPageCameraIsExisting(fromPage, tempDid)) {
							cameraLanSearchResult.add(tempDid);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					log("SearchLAN.searchLAN Exception!");
				}
			}
		}).start();
	}

	/**
	 * Always posts a result list, empty after an exception, because the message is sent in
	 * finally.
	 */
	public static void beginSearchCameraLan() {
		log("beginSearchCameraLan");
		toast(org.apache.cordova.R.string.search_in_lan);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<SearchLAN_Result> m_listSearch = new ArrayList<SearchLAN_Result>();

				try {
					int[] nNum = { 0 };
					SearchLAN_Result[] result = SearchDID.searchLAN(nNum, 2);

					for (int i = 0; i < nNum[0]; i++) {
						m_listSearch.add(result[i]);
					}

					int num = m_listSearch.size();
					log("search camera LAN. num = " + num);

					for (int i = 0; i < num; i++) {
						String did = m_listSearch.get(i).getDevId();
						String ip = m_listSearch.get(i).getIPAddr();
						log("did = " + did + ", ip = " + ip);
					}
				} catch (Exception e) {
					e.printStackTrace();
					log("SearchLAN.searchLAN Exception!");
				} finally {
					Message msg = WHS.mHandler.obtainMessage();
					msg.what = MSG_SEARCH_CAMERA_LAN_RESULT;
					msg.obj = m_listSearch;
					msg.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * On page 2, closing this alert moves the page to wizard step 3.
	 */
	private void cameraWizardLanSearchNotFound(final String fromPage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(getString(org.apache.cordova.R.string.lan_cam_search_null));
		builder.setNegativeButton(getString(org.apache.cordova.R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (fromPage.equalsIgnoreCase("WizardPage2")) {
					callJSFunction("show_camera_wizard3", null, null);
				}
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.show();
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * DIDs are normalised before being sent, and the page label tells the page which wizard step
	 * asked; an empty result shows the not-found alert instead.
	 */
	private void handleWizardSearchCameraLanResult(final String fromPage) {
		Log.e("handleWizardSearchCameraLanResult", "fromPage:" + fromPage);

		int size = cameraLanSearchResult.size();
		JSONArray jarr = new JSONArray();
		if (size != 0) {
			try {
				for (int i = 0; i < size; i++) {
					JSONObject jobj = new JSONObject();
					String did = uniformDidFormat(cameraLanSearchResult.get(i));
					jobj.put("did", did);
					jarr.put(jobj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (fromPage.equalsIgnoreCase("WizardPage2"))
				callJSFunction("native_search_camera_lan_result", "CameraLanSearchWizard2", jarr.toString());
			else if (fromPage.equalsIgnoreCase("WizardPage4")) {
				callJSFunction("native_search_camera_lan_result", "CameraLanSearchWizard4", jarr.toString());
			}
		} else {
			cameraWizardLanSearchNotFound(fromPage);
		}

	}

	/**
	 * The same wizard object is reused across attempts; only its camera data is replaced before
	 * connecting.
	 */
	public void cameraWizardConnectCamera(String cameraConnectDid, String cameraConnectPassword,
			String cameraConnectCameraName, String cameraConnectLocation) {
		if (camObjForWizard == null) {
			camObjForWizard = CamObjForWizard.getInstance(mHandler);
		}
		camObjForWizard.setCameraInfo(
				cameraConnectDid, cameraConnectCameraName, cameraConnectPassword, cameraConnectLocation);
		camObjForWizard.startConnect();
	}

	public void cameraWizardSendWifiSetting(String wifiIndex, String wifiPassword) {
		if (camObjForWizard != null) {
			camObjForWizard.setWiFiList(wifiIndex, wifiPassword);
		}
	}

	/**
	 * Drops DIDs already in ms_devs, comparing normalised forms, and sends the rest. If ms_devs
	 * holds ABCD-123456-EFGHI, a reply for abcd123456efghi is left out. b_temp_callJSFunction
	 * stays false, so the page always receives the array.
	 */
	private void handleSearchCameraLanResult(Message msg) {
		log("handleSearchCameraLanResult");
		boolean b_temp_callJSFunction = false;
		@SuppressWarnings("unchecked")
		ArrayList<SearchLAN_Result> result = (ArrayList<SearchLAN_Result>) msg.obj;
		int size = result.size();
		JSONArray jarr = new JSONArray();
		if (size != 0) {
			try {
				int i_number = 0;
				for (int i = 0; i < size; i++) {
					boolean b_temp = false;
					JSONObject jobj = new JSONObject();

					for (int ii = 0; ii < ms_devs.size(); ii++) {
						P2PDev dev = ms_devs.get(ii);
						if (uniformDidFormat(result.get(i).getDevId()).equals(uniformDidFormat(dev.dev_id1))) {
							b_temp = true;
							break;
						} else {
							b_temp = false;
						}
					}
					if (!b_temp) {
						jobj.put("did", uniformDidFormat(result.get(i).getDevId()));
						jarr.put(jobj);
						i_number++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			toast(org.apache.cordova.R.string.lan_cam_search_null);
		}
		if (!b_temp_callJSFunction) {
			callJSFunction("native_search_camera_lan_result", "CameraSearchLan", jarr.toString());
		}
	}

	private void pubCameraInfo2JS(String did) {
		log("pubCameraInfo2JS(). did = " + did);
		if (did != null) {
			String info;
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("did", did);
				info = jobj.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			callJSFunction("native_ipc_search_result", "CameraSearch", info);
		}
	}

	/**
	 * Cancels an earlier timer, starts up to three broadcasts, opens the result gate, empties old
	 * results, and starts a ten-second window. Its end posts the collected replies unless the user
	 * stopped the search.
	 */
	public String searchGatewayInfo() {
		log("searchGatewayInfo()");
		stopGatewaySearch = false;
		if (mSearchTimer != null) {
			mSearchTimer.cancel();
		}

		sendUdpSearchRequest(0);// send broadcast immediately

		mSearchResultValid = true;

		if (mSearchResult == null) {
			mSearchResult = new ArrayList<String>();
		} else {
			mSearchResult.clear();
		}

		mSearchTimer = new CountDownTimer(ONE_SEARCH_TIME, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				log("===================> SearchTimer running");
			}

			@Override
			public void onFinish() {
				mSearchResultValid = false;
				mSearchTimer = null;
				log("===================> SearchTimer finish");
				if (!stopGatewaySearch) {
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_SEARCH_GATEWAY_INFO_RESULT;
					msg.obj = mSearchResult;
					msg.sendToTarget();
				}
			}
		};

		mSearchTimer.start();

		if (mSearchThread == null) {
			mSearchThread = new TCPServerRunnable();
			new Thread(mSearchThread).start();
		}
		toast(org.apache.cordova.R.string.searching);
		return "waiting";
	}

	// This method does not always send UDP
	private void sendUdpSearchRequest(final int timeoutCount) {
		// Sends a broadcast now and schedules the next one 3 s later, for counts 0, 1 and 2, so
		// three broadcasts go out at about 0, 3 and 6 s unless stopGatewaySearch is set.
		if (timeoutCount < 3) {
			if (!stopGatewaySearch) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendSearchGatewayBroadcast();
					}
				}).start();
				final int nextTimeoutCount = timeoutCount + 1;
				new CountDownTimer(3000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						if (!stopGatewaySearch) {
							sendUdpSearchRequest(nextTimeoutCount);
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Closes the gate and cancels the timer, so no result message is posted and late replies are
	 * dropped.
	 */
	public void userTerminateSearchAction() {
		stopGatewaySearch = true;
		mSearchResultValid = false;
		if (mSearchTimer != null) {
			mSearchTimer.cancel();
			mSearchTimer = null;
		}
		if (mSearchResult != null) {
			mSearchResult.clear();
		}
	}

	public void interruptWizardCameraLanSearch() {
		stopToFindCamera = true;
	}

	/**
	 * Page names are matched case-insensitively; any other name does nothing.
	 */
	public void searchCameraLanWizard(final String wizardPage) {
		if (wizardPage.equalsIgnoreCase("wizardPage2")) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SEARCH_CAMERA_LAN_WIZARD;
			msg.obj = "WizardPage2";
			msg.sendToTarget();
		} else if (wizardPage.equalsIgnoreCase("wizardPage4")) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SEARCH_CAMERA_LAN_WIZARD;
			msg.obj = "WizardPage4";
			msg.sendToTarget();
		}
	}

	/**
	 * Each result is "did,checksum,password". None sends empty info with a toast. Exactly one is
	 * sent if it has three fields. Several open a chooser of DIDs, and picking one sends it;
	 * "X,Y,Z" sends did X, checkSum Y, password Z.
	 */
	private void handleSearchGatewayInfoResult(Message msg) {
		log("handleSearchGatewayInfoResult()");
		@SuppressWarnings("unchecked")
		final ArrayList<String> result = (ArrayList<String>) msg.obj;
		int size = result.size();
		String[] arr;
		if (size == 0) {
			toast(org.apache.cordova.R.string.gateway_search_null);
			pubGatewayInfo2JS("", "", "");
		} else if (1 == size) {
			arr = result.get(0).split(",");
			if (3 == arr.length) {
				pubGatewayInfo2JS(arr[0], arr[1], arr[2]);
			}
		} else {
			final String[] dids = new String[size];
			String one;
			for (int i = 0; i < size; i++) {
				one = result.get(i);
				// The chooser label is the text before the first comma, so each result must
				// contain one.
				dids[i] = one.substring(0, one.indexOf(","));
			}
			new AlertDialog.Builder(this).setTitle(getString(org.apache.cordova.R.string.Select_one_gateway))
					.setSingleChoiceItems(dids, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String[] arr = result.get(which).split(",");
							if (3 == arr.length) {
								pubGatewayInfo2JS(arr[0], arr[1], arr[2]);
							}
							dialog.dismiss();
						}
					}).setNegativeButton(getString(org.apache.cordova.R.string.Cancel), null).setCancelable(false).show();
		}
	}

	private void pubGatewayInfo2JS(String did, String checksum, String pw) {
		log("pubGatewayInfo2JS(). did = " + did + ", checksum = " + checksum);
		if (did != null && checksum != null && pw != null) {
			String info;
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("did", did);
				jobj.put("checkSum", checksum);
				jobj.put("password", pw);
				info = jobj.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			callJSFunction("native_gateway_info", "GatewayInfo", info);
		}
	}

	private static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	public static String getWiFiIP(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (!(wifiManager.isWifiEnabled())) {
			wifiManager.setWifiEnabled(true);
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return intToIp(ipAddress);
	}


	/**
	 * Sends "search_gateway:<phone IP>:13000" so gateways know where to connect back. Errors are
	 * logged and the socket is closed either way, with the multicast lock held only around the
	 * send.
	 */
	private void sendSearchGatewayBroadcast() {
		log("sendSearchGatewayBroadcast()");
		DatagramSocket sendSocket = null;

		String myIP = getWiFiIP(this);
		String sendDate = "search_gateway:" + myIP + ":" + SEARCH_TCP_LISTEN_PORT;

		allowMulticast();

		try {
			sendSocket = new DatagramSocket(SEARCH_BROADCAST_GATEWAY_PORT);
			byte[] buffer = new byte[sendDate.length()];
			DatagramPacket sendPacket = new DatagramPacket(buffer,
					sendDate.length());

			byte[] data = sendDate.getBytes();
			sendPacket.setData(data);
			sendPacket.setLength(data.length);
			sendPacket.setPort(SEARCH_BROADCAST_GATEWAY_PORT);
			// The destination may be overridden with the whs.lan.broadcast system property;
			// otherwise the limited broadcast address is used.
			InetAddress broadcastAddr = InetAddress.getByName(System.getProperty("whs.lan.broadcast", "255.255.255.255"));
			sendPacket.setAddress(broadcastAddr);
			sendSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
			log("Exception! " + e.getMessage());
		}
		if (sendSocket != null)
			sendSocket.close();

		releaseMulicast();
	}

	/**
	 * A single read of up to buffer.length bytes, given the timeout. Timeout or failure returns
	 * -1, as does end of stream, and the read task is then cancelled.
	 */
	private int readWithTimeout(final InputStream inputStream,
			final byte buffer[], int miliseconds) {
		log("readWithTimeout");
		int readByte = -1;
		ExecutorService executor = Executors.newFixedThreadPool(2);
		Callable<Integer> readTask = new Callable<Integer>() {
			public Integer call() throws Exception {
				return inputStream.read(buffer, 0, buffer.length);
			}
		};
		Future<Integer> future = executor.submit(readTask);
		try {
			readByte = future.get(miliseconds, TimeUnit.MILLISECONDS);
		} catch (Exception e1) {
			log("exception!!");
		}
		future.cancel(true);
		executor.shutdown();
		return readByte;
	}

	/**
	 * Exact, case-sensitive DID match; a null DID returns false.
	 */
	private boolean isExist(ArrayList<String> savedGwList, String did) {

		boolean exist = false;

		if (did != null) {
			int len = savedGwList.size();
			for (int i = 0; i < len; i++) {

				if (did.equals(savedGwList.get(i)))
					return true;
			}
		}

		return exist;
	}

	/**
	 * Updates name, DID and password in place for the entry whose did equals oldDid and saves the
	 * list. It returns the loaded list, or null when loading failed.
	 */
	public JSONArray modifyGateway(String oldDid, String name, String did,
			String password) {
		log("modifyGateway. oldDid = " + oldDid);
		JSONArray gwList = null;
		try {
			gwList = JSONSharedPreferences.loadJSONArray(getApplicationContext(),
					"WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (gwList != null) {
			JSONObject obj;
			int index = -1;
			int length = gwList.length();
			for (int i = 0; i < length; i++) {
				try {
					obj = gwList.getJSONObject(i);
					if (oldDid.equals(obj.getString("did"))) {
						index = i;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (-1 != index) {
				log("update old gateway: " + index);
				try {
					obj = gwList.getJSONObject(index);
					obj.put("name", name);
					obj.put("did", did);
					obj.put("password", password);

					JSONSharedPreferences.saveJSONArray(getApplicationContext(),
							"WHS", "gateway_list", gwList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				log(oldDid + " not exist!");
			}

		} else {
			log("gateway_list in preference is null");
		}
		return gwList;
	}


	/**
	 * Appends without checking for an existing DID, saves, then re-registers the push id with the
	 * app server on a background thread.
	 */
	public JSONArray addGateway(String name, String did, String password) {
		JSONArray gwList = null;
		try {
			gwList = JSONSharedPreferences.loadJSONArray(getApplicationContext(),
					"WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (gwList != null) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("name", name);
				obj.put("did", did);
				obj.put("password", password);
				gwList.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONSharedPreferences.saveJSONArray(getApplicationContext(),
					"WHS", "gateway_list", gwList);
			Log.v("gggggggggggggggg", ActivitySplash.regId);

			if (ActivitySplash.regId.equals("")) {
				final String regId = GCMRegistrar.getRegistrationId(this);
				if (regId != null && regId.length() > 0) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							ServerUtilities.register(WHS.this, regId);
						}
					}).start();
				}
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						ServerUtilities
								.register(WHS.this, ActivitySplash.regId);
					}
				}).start();
			}

		}
		return gwList;
	}

	public String showSearchFilter() {
		mHandler.sendEmptyMessage(MSG_JS_SHOW_TIME_FILTER);
		return "waiting";
	}

	/**
	 * Opens the filter with the last hour as default. On OK it sends {"start":"ms","end":"ms"};
	 * switching the calendars to GMT keeps the same instant, so the milliseconds are unchanged.
	 */
	private void showTimeFilter() {

		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		View mView = mLayoutInflater.inflate(R.layout.event_search, null);

		event_startdate = (Button) mView.findViewById(R.id.btn_event_startdate);
		event_starttime = (Button) mView.findViewById(R.id.btn_event_starttime);
		event_enddate = (Button) mView.findViewById(R.id.btn_event_enddate);
		event_endtime = (Button) mView.findViewById(R.id.btn_event_endtime);

		event_startdate.setOnClickListener(eventStartDateOnClickListener);
		event_starttime.setOnClickListener(eventStartTimeOnClickListener);
		event_enddate.setOnClickListener(eventStopDateOnClickListener);
		event_endtime.setOnClickListener(eventStopTimeOnClickListener);

		calStart = Calendar.getInstance();
		calStop = Calendar.getInstance();

		// Start defaults to one hour before now, end to now.
		calStart.add(Calendar.HOUR, -1);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		timeFormat = new SimpleDateFormat("HH:mm");

		event_startdate.setText(dateFormat.format(calStart.getTime()));
		event_starttime.setText(timeFormat.format(calStart.getTime()));
		event_enddate.setText(dateFormat.format(calStop.getTime()));
		event_endtime.setText(timeFormat.format(calStop.getTime()));

		AlertDialog eventFilterDialog = new AlertDialog.Builder(SELF)
				.setTitle(org.apache.cordova.R.string.dialog_event_filter)
				.setView(mView)
				.setPositiveButton(org.apache.cordova.R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								calStart.setTimeZone(TimeZone.getTimeZone("gmt"));
								calStop.setTimeZone(TimeZone.getTimeZone("gmt"));

								log("====================> calStart = "
										+ calStart.getTime()
										+ ", calStop = " + calStop.getTime());

								log("========> start = "
										+ calStart.getTimeInMillis()
										+ ", end = " + calStop.getTimeInMillis());
								String info = String.format(
										"{\"start\":\"%s\",\"end\":\"%s\"}",
										calStart.getTimeInMillis(),
										calStop.getTimeInMillis());

								callJSFunction("native_seach_time_filter",
										"respSearchFilter", info);

							}
						})
				.setNegativeButton(org.apache.cordova.R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		eventFilterDialog.setCanceledOnTouchOutside(false);
		eventFilterDialog.show();
	}
	/**
	 * Returns the DID stored for simple mode, or "empty" when none is set.
	 */
	public String getSimpleMode(){
		SharedPreferences mPref = getSharedPreferences("gateway",
				MODE_PRIVATE);
		String did = mPref.getString("simple_mode", "empty");
		log("getSimpleMode(). did = " + did);
		return did;
	}
	/**
	 * Only "yes" stores the DID; any other value clears the setting.
	 */
	public String setSimpleMode(String check,String did){
		log("setSimpleMode(). yesno = " + check + ", did = " + did);
		SharedPreferences mPref = getSharedPreferences("gateway",
				MODE_PRIVATE);
		SharedPreferences.Editor mEdit = mPref.edit();
		if ("yes".equals(check)) {
			mEdit.putString("simple_mode", did);
		}else{
			mEdit.remove("simple_mode");
		}
		mEdit.commit();
		return "success";
	}
	private boolean isResetFileExist() {
		boolean ret = false;
		String sdPath = StarxFileHandler.getSDRootPath();
		if (sdPath != null) {
			String sdFilePath = sdPath + mResetFileName;
			ret = StarxFileHandler.fileIsExists(sdFilePath);
		}
		return ret;
	}

	public boolean showResetButton() {
		return isResetFileExist();
	}
	/**
	 * Matches the item's bind value case-insensitively and needs mItemsList to be loaded.
	 */
	public boolean checkIfSensorExisting(String sensorBing){
		int itemListCount=mItemsList.size();
		for(int j = 0; j < itemListCount; j++){
			ItemModel tempItem = mItemsList.get(j);
			if(tempItem != null && sensorBing.equalsIgnoreCase(tempItem.bind)){
				Log.e("checkIfSensorExisting","item"+String.valueOf(j)+":"+tempItem.bind);
				return true;
			}
		}
		return false;
		
	}

	public void backToPreviousPage(String previousPageUrl) {
		callJSFunction(previousPageUrl, null, null);
	}

	public void exitAPP() {
		WHS.this.fullExitApp();
	}

	/**
	 * Stops the upgrade progress and reports the cancellation through exitGatewayUpgradeByUser,
	 * which also clears the busy flag.
	 */
	public void stopFirmwareUpgrade() {
		if (mGatewayUpgrade != null) {
			mGatewayUpgrade.stopUpgradeProgress();
		}

		if (mGwDlListener != null) {
			mGwDlListener = null;
		}
		exitGatewayUpgradeByUser("Gateway_upgrade_user_cancel_msg");
	}

	public void updateSensorStatusByTrigger(String itemID, String itemStatus){
	    Log.e("updateSensorStatusByTrigger","itemID:"+itemID+",itemStatus:"+itemStatus);
	    getItemModelByItemKey(itemID, itemStatus);
	}

	/**
	 * Returns true whether or not the reset was started; without a network it only toasts.
	 */
	public boolean resetAllGateway() {

		if (StarxNetworkUtil.isNetworkAvailable(this)) {
			startResetAllGateways();
		} else {
			toast(org.apache.cordova.R.string.please_check_network);
		}

		return true;
	}

	/**
	 * Runs only when no reset is in progress. It copies the stored list, hides each gateway's
	 * result row on the page, and then starts the walk. Each gateway is connected with arg1 = 0; a
	 * successful auth sends the reset command, whose reply or any failure moves to the next
	 * gateway.
	 */
	private void startResetAllGateways() {
		log("startResetAllGateways");
		if (!mResetAllGatewayRunning){
			mResetGatewayArray = getGatewayList();
			final int length = mResetGatewayArray.length();
			if (length >= 1) {
				mResetAllGatewayRunning = true;
				mResetGatewayIndex = -1;
				JSONObject obj;
				String did;
				for (int i = 0; i < length; i++) {
					try {
						obj = mResetGatewayArray.getJSONObject(i);
						did = obj.getString("did");
						callJSFunction("native_gateway_reset_result", did, "hidden");
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
				resetNextGateway();
			} else {
				log("gateway length is 0");
			}
		} else {
			toast(org.apache.cordova.R.string.reset_all_gateways);
		}
	}

	private void stopResetAllGateways() {
		mResetAllGatewayRunning = false;
		mResetGatewayArray = null;
		mResetGatewayIndex = -1;
		toast(org.apache.cordova.R.string.reset_all_gateways_finish);
	}

	/**
	 * Runs on a new thread and advances the index first. Reaching the list length ends the walk
	 * with MSG_RESET_FINISH; otherwise the next stored gateway object is posted as a connect
	 * request.
	 */
	private void resetNextGateway() {
		log("resetOneGateway. last mResetGatewayIndex = " + mResetGatewayIndex);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mResetGatewayIndex++;
					log("check index = " + mResetGatewayIndex);
					log("total gateway = " + mResetGatewayArray.length());
					if(mResetGatewayIndex == mResetGatewayArray.length()){
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_RESET_FINISH;
						msg.sendToTarget();
					}else{
						JSONObject obj = mResetGatewayArray
								.getJSONObject(mResetGatewayIndex);
						Message msg = new Message();
						msg.what = MSG_CONNECT_TO;
						msg.obj = obj;
						msg.arg1 = 0;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// the pass ends, so the running flag clears
					mHandler.sendEmptyMessage(MSG_RESET_FINISH);
				}
			}
		}).start();
	}

	/**
	 * Sent from a background thread because request_command waits for the gateway's reply; the
	 * reply returns to the handler as MSG_RESET_CMD_REPLY.
	 */
	private void resetSendRestfactoryCommand() {
		log("resetSendRestfactoryCommand");
		new Thread(new Runnable() {

			@Override
			public void run() {
				String cmd = "{\"callid\":\"123\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}";
				String reply = request_command(cmd);
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_RESET_CMD_REPLY;
				msg.obj = reply;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Expects {"result":{"result":"success"}} for OK. Anything else, or a parse error, is reported
	 * as Fail. Both outcomes continue with the next gateway.
	 */
	private void getResetCommandReply(Message msg) {
		log("getResetCommandReply");
		String reply = (String) msg.obj;
		log("reset reply = " + reply);
		try {
			JSONObject obj = new JSONObject(reply);
			obj = obj.getJSONObject("result");
			String result = obj.getString("result");
			if ("success".equals(result)) {
				callJSFunction("native_gateway_reset_result",
						mP2PGwRunning.mGatewayDID, "OK");
			} else {
				callJSFunction("native_gateway_reset_result",
						mP2PGwRunning.mGatewayDID, "Fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
			callJSFunction("native_gateway_reset_result",
					mP2PGwRunning.mGatewayDID, "Fail");
		}
		resetNextGateway();
	}

	/**
	 * Reports OK for the first stored gateway and Fail for the rest without contacting them, and
	 * ends the reset state at once.
	 */
	private void testResetAllGatewaysBegin() {
		log("resetAllGatewaysBegin");

		new Thread(new Runnable() {

			@Override
			public void run() {
				log("begin gateway reset thread");
				JSONArray gwList = getGatewayList();
				int len = gwList.length();
				String did = null;
				for (int i = 0; i < len; i++) {
					try {
						JSONObject obj = gwList.getJSONObject(i);
						did = obj.getString("did");

						if (i == 0) {
							callJSFunction("native_gateway_reset_result", did,
									"OK");
						} else {
							callJSFunction("native_gateway_reset_result", did,
									"Fail");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		stopResetAllGateways();
	}

	/**
	 * Returns an empty list when the stored list cannot be parsed or loaded.
	 */
	public JSONArray getGatewayList() {
		JSONArray gwList = new JSONArray();
		try {
			gwList = JSONSharedPreferences.loadJSONArray(
					this.getApplicationContext(), "WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gwList;
	}


	protected void load_scaleApp_index() {
		log("load_scaleApp_index");

		mWebviewUrl = URL_SCALEAPP_INDEX;
		this.loadUrl(mWebviewUrl);
	}

	protected void load_homepage_url() {
		log("load_homepage_url, current url: " + this.appView.getUrl());
		mWebviewUrl = URL_HOMEPAGE;
		try {
			// URL_GATEWAYLIST begins with the home page URL, so the second test is what reloads
			// home when the gateway list is showing. On the home page itself nothing is reloaded.
			if (!this.appView.getUrl().contains(mWebviewUrl) || appView.getUrl().contains("gatewaylist")) {
				this.loadUrl(mWebviewUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void load_gateaylist_url() {
		log("load_gateaylist_url");
		mWebviewUrl = URL_GATEWAYLIST;
		this.loadUrl(mWebviewUrl, 3000);
	}

	protected void load_receiver_list_webapp() {
		mWebviewUrl = URL_RECEIVERLIST;
		this.appView.loadUrl(mWebviewUrl);
	}

	/**
	 * Sends only the 4-byte header. The reply is decrypted when its length is a multiple of 16;
	 * otherwise an error JSON is returned.
	 */
	public String request_devicejsontree() {
		log("request_devicejsontree()");

		int length = 256;
		ByteBuffer cmdBuffer = ByteBuffer.allocate(length);
		cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// command id 18 is carried in the top byte of the header word
		cmdBuffer.putInt(18 << 24);
		byte[] reply = mP2PGwRunning.sendAndWaitReply(cmdBuffer, 4);

		String replyStr;
		if (AES_ENABLE) {
			if (reply.length % 16 == 0) {
				replyStr = AESUtils.decryptAES(reply);
				replyStr = (replyStr != null) ? AESUtils.delTailString(replyStr)
						: null;
			} else {
				replyStr = "{\"result\":\"Alert! gateway reply encrypted data length error!\"}";
			}
		} else {
			replyStr = new String(reply);
		}
		cmdBuffer.clear();
		return replyStr;
	}

 
    /**
     * Frames param as a little-endian header int, 285212672 plus the payload length, followed by
     * the payload. With AES on, errorcode 1 means a bad reply length, 2 no reply, and 3 an
     * encryption or other failure.
     */
    public String request_command(String param)
    {
    	System.gc();
    	log("send command to p2p device. param = " +param);
    	if ( mP2PGwRunning == null )
    	{
    		return "{\"result\":\"gateway disconnected\"}";
    	}
    	String reply = "";
    	ByteBuffer rcvBuf = ByteBuffer.allocate(2048);
    	rcvBuf.order(ByteOrder.LITTLE_ENDIAN);
    	
    	if(AES_ENABLE)
    	{
	        byte data_reply[] = null;
        	try {
        		byte encrpt_buf_send[] = AESUtils.encryptAES(param);
        		if(encrpt_buf_send.length%16 != 0){
        			reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
        		}
        		else
        		{
        			int command = 285212672 + encrpt_buf_send.length;  // packet header carries the payload length
           	 		rcvBuf.putInt(command);
           	 		// The buffer holds 2048 bytes, so a payload longer than 2044 bytes overflows
           	 		// it; in the AES branch that lands in the catch as errorcode 3.
           	 		rcvBuf.put(encrpt_buf_send, 0, encrpt_buf_send.length);
           	 		data_reply = mP2PGwRunning.sendAndWaitReply(rcvBuf, 4+encrpt_buf_send.length);
           	 	
           	 		log("get gateway reply encrypt data : "+data_reply);
           	 		if (data_reply == null){
    					reply = "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
    				}
    				else
    				{
    					log("data size = " + data_reply.length );
    					if(data_reply.length % 16 != 0){
    						reply = "{\"result\":\"Alert! gateway reply encrypted data length error!\",\"errorcode\":\"1\"}";
    					}
    					else
    					{
           	 				String reply_buf = AESUtils.decryptAES(data_reply);
           	 				rcvBuf.clear();
           	 				reply = reply_buf;
           	 				if(null != reply){
           	 					reply = AESUtils.delTailString(reply);
           	 				}
    					}
    				}
        		}
    		} catch (Exception e) {
    			Log.e("request_command",e.toString());
    			reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
    		}
	     }
    	 else{
           	byte[] param_array = param.getBytes();
           	int command = 285212672 + param_array.length;  // packet header carries the payload length
           	rcvBuf.putInt(command);
           	rcvBuf.put(param.getBytes(), 0, param.getBytes().length);
           	byte[] response = mP2PGwRunning.sendAndWaitReply(rcvBuf, 4+param_array.length);
           	reply = new String(response);
           	rcvBuf.clear();
    	 }
    	 
    	 log("request_command reply  = "+reply);
		
		// Some replies are post-processed by content: a device tree refreshes the stored items, a
		// camera removal drops that camera, IP and siren replies are reshaped for the page, and
		// multi-item status updates local item states.
		if(reply != null){
			if(reply.contains("devicejsontree"))
			{
				// refresh the stored item list
				saveDeviceItemsInAndroid(reply);
			}
			else if (reply.contains("removeItem")&&reply.contains("JSW-Camera-0001"))
			{
				try {
					JSONObject jResult = new JSONObject(reply).getJSONObject("result");
					String did = jResult.getString("did");
					stopP2PCamConn(did);
					deleteP2PDevFromDid(did);
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			}
			else if (reply.contains("getIpValue"))
			{
				// replace the "\n" by "", make json type safe.
				reply = reply.replace("\"\\n\"", "\"\"");
				try {
					JSONObject jResult = new JSONObject(reply).getJSONObject("result");
					String wan_ip = "";
					String wan_netmask = "";
					String wan_gateway = "";
					String dhcp_enable = "1";
					String wan_dns = "";

					if (reply.contains("\"wan_ip\"")&&(jResult.getString("wan_ip") != null))
					{
						wan_ip = jResult.getString("wan_ip").split("\n")[0];
					}
					if (reply.contains("\"wan_netmask\"")&&(jResult.getString("wan_netmask") != null))
					{
						wan_netmask = jResult.getString("wan_netmask").split("\n")[0];
					}
					if (reply.contains("\"wan_gateway\"")&&(jResult.getString("wan_gateway") != null))
					{
						wan_gateway = jResult.getString("wan_gateway").split("\n")[0];
					}
					if (reply.contains("\"dhcp_enable\"")&&(jResult.getString("dhcp_enable") != null))
					{
						if (jResult.getString("dhcp_enable").equalsIgnoreCase("true")) {
							dhcp_enable = "1";
						}
						else if (jResult.getString("dhcp_enable").equalsIgnoreCase("false")) {
							dhcp_enable = "0";
						}
						else
						{
							dhcp_enable = jResult.getString("dhcp_enable");
						}
					}
					if (reply.contains("\"wan_dns\"")&&(jResult.getString("wan_dns") != null))
					{
						wan_dns = jResult.getString("wan_dns").split("\n")[0];
					}
					
					JSONObject objSrc = new JSONObject();
					objSrc.put("wan_ip",wan_ip);
					objSrc.put("wan_netmask",wan_netmask);
					objSrc.put("wan_gateway",wan_gateway);
					objSrc.put("dhcp_enable",dhcp_enable);
					objSrc.put("wan_dns",wan_dns);
					
	    			reply = objSrc.toString();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (reply.contains("getGatewaySiren"))
			{
				try {
					JSONObject jResult = new JSONObject(reply).getJSONObject("result");
					// The reply becomes {"onoff":"true"} or {"onoff":"false"}.
					if (Boolean.valueOf(jResult.getBoolean("gatewaySiren"))==true) {
						JSONObject objSrc = new JSONObject();
						objSrc.put("onoff","true");
						
		    			reply = objSrc.toString();
					}
					else
					{
						JSONObject objSrc = new JSONObject();
						objSrc.put("onoff","false");
		    			reply = objSrc.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (reply.contains("getMultiItemOneStatus"))
			{
				try {
					JSONObject jResult = new JSONObject(reply).getJSONObject("result");
					// update the local value
					Log.e("native getMultiItemOneStatus", "jResult:" +jResult.toString());
					Log.e("native getMultiItemOneStatus", "jResult.keys():" + String.valueOf(jResult.length()));
					
					updateItemModelStatusByDictionary(jResult);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return reply;
    }

    /**
     * Event lists come in pages. The first reply is split into a head and a body. Later pages,
     * fetched with the same request, add their bodies after commas until one is empty or fails.
     * Example: {"c":1,"result":[{a},{b}]} then a page with {c} then an empty one gives
     * {"c":1,"result":[{a},{b},{c}]}.
     */
    public String request_command_loop(String param)
    {
    	System.gc();
    	String reply = "";
    	if ( mP2PGwRunning == null )
    	{
    		return "{\"result\":\"gateway disconnected\"}";
    	}
    	ByteBuffer rcvBuf = ByteBuffer.allocate(2048);
    	rcvBuf.order(ByteOrder.LITTLE_ENDIAN);
    	
    	if(AES_ENABLE)
    	{
	        byte data_reply[] = null;
        	try {
        		byte encrpt_buf_send[] = AESUtils.encryptAES(param);
        		if(encrpt_buf_send.length%16 != 0){
        			return "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
        		}
        		int command = 285212672 + encrpt_buf_send.length;  // packet header carries the payload length
           	 	rcvBuf.putInt(command);
           	 	rcvBuf.put(encrpt_buf_send, 0, encrpt_buf_send.length);
           	 	data_reply = mP2PGwRunning.sendAndWaitReply(rcvBuf, 4+encrpt_buf_send.length);
           	 	
           	 	log("get gateway reply encrypt data : "+data_reply);
           	 	if (data_reply == null){
    				return "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
    			}
    			log("data size = " + data_reply.length );
    			if(data_reply.length % 16 != 0){
    				return "{\"result\":\"Alert! gateway reply encrypted data length error!\",\"errorcode\":\"1\"}";
    			}
           	 	String reply_buf = AESUtils.decryptAES(data_reply);
           	 	rcvBuf.clear();
           	 	reply = reply_buf;
           	 	if(null != reply){
           	 		reply = AESUtils.delTailString(reply);
           	 		
           	 		String replyHeadString = getHeadEventListResponse(reply);
           	 		
           	 		String splitTempReply = splitEventListResponse(reply);
           	 		boolean isSensorEvent = false;
           	 		if (splitTempReply.length() != 0) {
           	 			isSensorEvent = true;
					}
           	 		String replyTempString = replyHeadString;
           	 		replyTempString = replyTempString+splitTempReply;
           	 		// keep fetching event pages until the gateway sends an empty one
           	 	    while (isSensorEvent) {
           	 	    	String tempReply = handleP2pResponse(param);
           	 	    	if (tempReply != null) {
           	 	    		String splitTempReply2 = splitEventListResponse(tempReply);
           	 	    		if (splitTempReply2.length() == 0) {
           	 	    			break;
							}
           	 	    		replyTempString = replyTempString+",";
           	 	    		replyTempString = replyTempString + splitTempReply2;
						}
           	 	    	else
           	 	    	{
           	 	    		break;
           	 	    	}
					}
           	 	    if (isSensorEvent) {
           	 	    	replyTempString = replyTempString + "]}";
           	 	    	reply = replyTempString;
					}
           	 	    else
           	 	    {
           	 	    	// An empty first page produces {"result":""}.
           	 	    	reply = "{\"result\":\"\"}";
           	 	    }
           	 	}
    		} catch (Exception e) {
    			Log.e("request_command_loop",e.toString());
    			return "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
    		}
	     }
    	 else{
           	// Without AES a single reply is returned as it is; no further pages are fetched.
           	byte[] param_array = param.getBytes();
           	int command = 285212672 + param_array.length;  // packet header carries the payload length
           	rcvBuf.putInt(command);
           	rcvBuf.put(param.getBytes(), 0, param.getBytes().length);
           	byte[] response = mP2PGwRunning.sendAndWaitReply(rcvBuf, 4+param_array.length);
           	reply = new String(response);
           	rcvBuf.clear();
    	 }
		return reply;
    }
    
    /**
     * Returns the text up to and including "result":[ (10 characters), or "" when absent.
     */
    private String getHeadEventListResponse(String reply)
    {
    	int resultIndex = reply.indexOf("\"result\":[");
    	if (resultIndex == -1) {
			return "";
		}
    	return reply.substring(0, resultIndex+10);
    }
    
    /**
     * Returns what lies between "result":[ and the last two characters, so the reply must end with
     * "]}". For {"result":[{a}]} it gives {a}.
     */
    private String splitEventListResponse(String reply)
    {
    	int resultIndex = reply.indexOf("\"result\":[");
    	if (resultIndex == -1) {
			return "";
		}
    	return reply.substring(resultIndex+10, reply.length()-2);
    }
    
    /**
     * Fetches one further page with loopWaitReply. Any failure returns "", and with AES_ENABLE
     * false nothing is sent and "" is returned, which ends the paging loop.
     */
    private String handleP2pResponse(String param)
    {
    	ByteBuffer rcvBuf = ByteBuffer.allocate(2048);
    	rcvBuf.order(ByteOrder.LITTLE_ENDIAN);
    	String reply = "";
    	
    	if(AES_ENABLE)
    	{
	        byte data_reply[] = null;
        	try {
        		byte encrpt_buf_send[] = AESUtils.encryptAES(param);
        		if(encrpt_buf_send.length%16 != 0){
        			return "";
        		}
        		int command = 285212672 + encrpt_buf_send.length;  // packet header carries the payload length
           	 	rcvBuf.putInt(command);
           	 	rcvBuf.put(encrpt_buf_send, 0, encrpt_buf_send.length);
           	 	data_reply = mP2PGwRunning.loopWaitReply(rcvBuf, 4+encrpt_buf_send.length);
           	 	
           	 	log("get gateway reply encrypt data : "+data_reply);
           	 	if (data_reply == null){
    				return "";
    			}
    			log("data size = " + data_reply.length );
    			if(data_reply.length % 16 != 0){
    				return "";
    			}
           	 	String reply_buf = AESUtils.decryptAES(data_reply);
           	 	rcvBuf.clear();
           	 	reply = reply_buf;
           	 	if(null != reply){
           	 		reply = AESUtils.delTailString(reply);
           	 	}
    		} catch (Exception e) {
    			Log.e("handleP2pResponse", "reply:" + reply);
    		}
	     }
		return reply;
    }
    
    /**
     * Each key is an item id and each value its status word, passed on to getItemModelByItemKey.
     */
    private void updateItemModelStatusByDictionary(JSONObject statusDictionary)
    {
    	try {
			
			Iterator<String> itemKeys = statusDictionary.keys();
			while (itemKeys.hasNext()) {
				
				String itemKey = itemKeys.next();
				String itemStatusOnOff = statusDictionary.getString(itemKey);
				
				getItemModelByItemKey(itemKey,itemStatusOnOff);
			}
			
		} catch (Exception e) {
			Log.e("updateItemModelStatusByDictionary","parse failed");
		}
    	
    }
    
    /**
     * Off or Close sets the item off and On or Open sets it on, ignoring case; other words leave
     * it as it was. Every item with the id is updated.
     */
    private void getItemModelByItemKey(String searchItemKey, String statusOnOff)
    {
		for (int i = 0; i < mItemsList.size(); i++) {
			ItemModel item = mItemsList.get(i);
			if (item.id.equalsIgnoreCase(searchItemKey)) {
				
				if (statusOnOff.equalsIgnoreCase("Off") || statusOnOff.equalsIgnoreCase("Close")) {
					item.stateOnOff = false;
				}
				else if (statusOnOff.equalsIgnoreCase("On") || statusOnOff.equalsIgnoreCase("Open")) {
					item.stateOnOff = true;
				}
				Log.e("getItemModelByItemKey", "item name:" + item.name + ",status:" + String.valueOf(item.stateOnOff));
			}
		} 
		
		return ;
    }

	/**
	 * Runs the toast on the UI thread, so it can be called from any thread.
	 */
	protected void toastStatus(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WHS.this, string, Toast.LENGTH_LONG).show();
            }
        });
    }
	 
    public static Handler getHandler() {
		return mHandler;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	   return true;
	}
	/**
	 * The menu object persists between openings, so the exit item is added only on the first one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	
	    // This method is called every time the menu is opened
	    if(menu.size()==0) 
	    {
	    	menu.add(0, OPT_MENU_ITEM_EXIT, 1, getText(org.apache.cordova.R.string.opt_menuItem_exit).toString()).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		int id = item.getItemId();
		switch (id)
		{
		case OPT_MENU_ITEM_EXIT:
		    fullExitApp();   
		break;		    
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Back is swallowed here; the web view's key listener forwards it to the page instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if (keyCode == KeyEvent.KEYCODE_BACK) {	    		
			return true;
		} 
	return super.onKeyDown(keyCode, event);
	}

    public CordovaWebView getAppView() {
        return appView;
    }

    /**
     * The list is emptied on the calling thread and refilled on a new thread, so readers in
     * between see a partial list.
     */
    private void saveDeviceItemsInAndroid(String reply)
    {
    	log("saveDeviceItemsInAndroid(). ");
    	if(mItemsList == null)
    	{
    		mItemsList = new ArrayList<ItemModel>();
    	}
    	else
    	{
    		mItemsList.clear();
    	}
    	new Thread(new SaveDeviceItemsThread(reply)).start();
    }
    
    /**
     * Rebuilds the camera list from camera items: every camera is disconnected, and after two
     * one-second pauses a P2PDev is created, registered and connected for each camera item. A
     * second item with a DID already added updates that camera's name and reconnects it only if
     * its password changed.
     */
    private void createP2PDevIfCamExist() {
    	log("createP2PDevIfCamExist()");
    	disconnAllIPCams();
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	ms_devs.clear();
		int itemN = mItemsList.size();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	for(int i = 0; i< itemN; i++)
    	{
			ItemModel model = mItemsList.get(i);
			// The full model number identifies camera items.
			if("JSW-Camera-0001".equals(model.fullmodelno))
			{
				int index = getCameraIndexFromDid(model.did);
				if(-1 != index)
				{
					P2PDev existCam = ms_devs.get(index); 
					existCam.cam_name = model.name;
					log("camera exist: "+ existCam.cam_name+","+existCam.dev_id1);
					if(!model.password.equals(existCam.view_pwd))
					{
						log("password changed! re-connect");
						if(existCam.isConnected())
						{
							existCam.stopConn(false);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						existCam.view_pwd = model.password;
						existCam.startConn(0);
					}
					else{
						log("password is same.");
					}
				}
				else
				{
					P2PDev came = new P2PDev();
					came.cam_name = model.name;
					came.dev_id1 = model.did;
					came.view_pwd = model.password;
					came.assembleUID();
					came.regAVListener(this);
					came.regRecvIOCtrlListener(this);
					// The start argument grows by 100 with the item's position, so connections are
					// staggered rather than all started together.
					came.startConn(i*100);
					came.m_bEnterLiveView = false;
					ms_devs.add(came);
					log("new camera. name = " + came.cam_name+", did = "+came.dev_id1+", pwd = "+came.view_pwd);
				}
			}
    	}
	}
    
    private void stopP2PCamConn(String did)
    {
    	// An empty DID is ignored. The DID must belong to a camera in ms_devs, since the lookup
    	// result is used directly.
    	log("stopP2PCamConn(). did = "+did);
    	if(did == null || did.length()<=0)
    		return;
    	P2PDev cam = getP2PDevFromDid(did);
    	cam.unregAVListener(this);
    	cam.unregRecvIOCtrlListener(this);
    	if(cam.isConnected())
    	{
    		cam.stopConn(false);
    	}
    }
    
    /**
     * Opens the gesture setup screen whether or not a pattern exists; its result is handled in
     * onActivityResult.
     */
    private void checkPinlockSetup()
    {
    	log("checkPinlockSetup()");
    	if(!mGesturePwExist)
        {
        	log("create new Pinlock");
        }
        else
        {
        	log("update Pinlock");
        }
        Intent intent = new Intent(this, LockSetupActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP);
    }
    
    private boolean isPINLockEnabled() 
    {
    	log("isPINLockEnabled");
    	boolean enabled = false;
    	// Only the exact value "yes" counts as enabled; a missing preference reads as "no".
    	String yesno = getSharedPreferences("gateway", MODE_PRIVATE).getString("pinlock_enable", "no");
    	if("yes".equals(yesno))
    	{
    		enabled = true;
    	}
    	log("enabled = "+ enabled);
        return enabled;
    }

    public String getPINLockEnabled() 
    {
    	log("getPINLockEnabled()");
    	return getSharedPreferences("gateway", MODE_PRIVATE).getString("pinlock_enable", "no");
    }
    /**
     * Saves the value only while a gateway is in use, returning "success"; otherwise "fail" and
     * nothing is stored.
     */
    public String setPINLockEnabled(String yesno) 
    {
    	log("setPINLockEnabled(). yesno = "+ yesno);
    	String ret = "fail";
    	if(mP2PGwRunning != null )
    	{
	    	SharedPreferences preferences = getSharedPreferences("gateway", MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("pinlock_enable", yesno);
			edit.commit();
			ret = "success";
			mPinlockEnabled = isPINLockEnabled();
    	}
		return ret;
    }
    
    public String getAdvanceMode() 
    {
    	log("getAdvanceMode()");
    	return getSharedPreferences("gateway", MODE_PRIVATE).getString("advance_mode_enable", "false");
    }
    /**
     * Only "yes" (any case) stores "true"; everything else stores "false", and nothing is stored
     * while no gateway is in use.
     */
    public String setAdvanceMode(String yesno) 
    {
    	log("setAdvanceMode(). yesno = "+ yesno);
    	String ret = "fail";
    	if(mP2PGwRunning != null )
    	{
	    	SharedPreferences preferences = getSharedPreferences("gateway", MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			if (yesno.equalsIgnoreCase("yes")) {
				edit.putString("advance_mode_enable", "true");
			}
			else
			{
				edit.putString("advance_mode_enable", "false");
			}
			edit.commit();
			ret = "success";
    	}
		return ret;
    }
    
    public String getApkVersion()
    {
    	return StarxPackgeUtil.getVerName(this, getPackageName());
    }
    
    // msg.obj = {"enable":"true"}
    private void changePinlockState(Message msg)
    {
    	// A missing or non-boolean enable field throws and leaves the setting unchanged.
    	log("changePinlockState(). ");
    	try {
			JSONObject obj = new JSONObject((String) msg.obj);
			Boolean enable = obj.getBoolean("enable");
			log("enable = "+ enable);
			SharedPreferences preferences = getSharedPreferences("gateway", MODE_PRIVATE);
			// stored as "yes"/"no", the form the pin lock getters read
			preferences.edit().putString("pinlock_enable", enable ? "yes" : "no").commit();
			mPinlockEnabled = enable;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    private void checkStep1GestruePw()
    {
    	log("checkStep1GestruePw()");
    	// Without a pattern the user is asked to set one up; with one, the chain moves to step 2.
    	if(!mGesturePwExist)
        {
        	beginGestruePasswdSetup();
        }
        else
        {
        	mStep = STEP_2;
    		updateCheckStep();
        }
    }

    
    /**
     * A pattern counts as existing when lock_key is stored in the gestrue_lock preferences; it is
     * also decoded and printed to the log.
     */
    private boolean isGesturePwExist() {
    	boolean exist = false;
    	log("isGesturePwExist()");
		String patternString = getSharedPreferences("gestrue_lock", MODE_PRIVATE)
				.getString("lock_key", null);
		if (patternString != null) {
			exist = true;
			List<LockPatternView.Cell> lockPattern = LockPatternView
					.stringToPattern(patternString);
			LockPatternView.printPattern(lockPattern);
		}
    	return exist;
	}
	
	
	/**
	 * Not cancelable. Cancel moves the chain to step 2. Yes opens the setup screen, and when it
	 * returns onActivityResult only shows a toast, so the chain does not advance from there.
	 */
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
            	mStep = STEP_2;
            	updateCheckStep();
            }
        })
        .setCancelable(false)
        .show(); 
	}

	
	/**
	 * With key setup enabled, a gateway without a stored key is offered setup, and one with a key
	 * goes to step 3.
	 */
	private void checkStep2AesKeySetup() {
		log("checkStep2AesKeySetup()");
		
		if(gEableAESKeySetup) {
			if(getAesKey(mP2PGwRunning.mGatewayDID) == null) {        
	        	beginAESKeySetup();
	        }else {
            	mStep = STEP_3;
            	updateCheckStep();
            }
		}else {
        	mStep = STEP_5;
        	updateCheckStep();			
		}
	}
	

	
	/**
	 * Set by handleGatewaySaveAesKeyRsp once the gateway has echoed the key back; read as did +
	 * "_saved" in the aes preferences.
	 */
	private boolean isDeviceSavedAESKey(String did) {
		log("isDeviceSavedAESKey()");
		
		SharedPreferences preferences = getSharedPreferences("aes", MODE_PRIVATE);	
		return preferences.getBoolean(did + "_saved", false);
	}

	
	
	/**
	 * With a shared key every gateway uses aes_key; otherwise each has its own did + "_key" entry.
	 * Returns null when none is stored.
	 */
	private String getAesKey(String did) {
		log("getAesKey() did = " + did);
		String key;
		
		SharedPreferences preferences = getSharedPreferences("aes", MODE_PRIVATE);
		if(AESKeySetup.GATEWAY_SHARE_AESKEY) {
			key = preferences.getString("aes_key", null);
		}else {
			key = preferences.getString(did + "_key", null);
		}
				
		return key;
	}

	
	
	/**
	 * Cancel finishes the chain at step 5; yes opens AESKeySetup with the running gateway's DID,
	 * whose result resumes the chain at step 3.
	 */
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
            	mStep = STEP_5;
            	updateCheckStep();
            }
        })
        .setCancelable(false)
        .show(); 
	}
	
		
	/**
	 * Sends the key only if it has AES_KEY_LENGTH characters and the gateway has not confirmed it
	 * yet; otherwise the chain ends. The gateway's answer arrives as MSG_GATEWAY_SAVE_AESKEY_RSP.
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
			mStep = STEP_5;
			updateCheckStep();
		}
	}

	
	
    /**
     * Marks the key as saved only when the gateway answers saved "yes" and echoes the same key;
     * the chain then ends at step 5. A parse error also reaches step 5.
     */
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

        	if("yes".equals(res) && myAesKey.equals(rspAesKey)) {
        		SharedPreferences preferences = getSharedPreferences("aes", MODE_PRIVATE);
        		preferences.edit().putBoolean(mP2PGwRunning.mGatewayDID + "_saved", true).commit();
        						
        		log("gate has saved my AES Key. it will be invalid when nect connect to gateway!!");
        	}
			
		} catch (JSONException e) {			
			e.printStackTrace();
		}
                      
        mStep = STEP_5;
    	updateCheckStep();        
	}


    
    /**
     * Returns "" when no gateway is in use.
     */
    public String getConnectGatewayDID() {
		return (mP2PGwRunning != null) ? mP2PGwRunning.mGatewayDID : "";
    }


    
    public String getConnectGatewayVersion()
	{
		return gatewayCurVersion;
	}
    
	
    
	/**
	 * While a check is running, it only reports that. Otherwise it starts a check with the version
	 * from the last device tree; a finished download posts MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ with
	 * the new version.
	 */
	private void checkGatewayUpgrade(){
		
        log("checkGatewayUpgrade() mGatewayUpgradeCheck = " + mGatewayUpgradeCheck);

	    if(mGatewayUpgradeCheck) { 			
            toast(org.apache.cordova.R.string.gateway_upgrade_check);
            callJSFunction("update_firemware_status_label", getString(org.apache.cordova.R.string.gateway_upgrade_check), null);
	    }else {
			String curVerName = gatewayCurVersion;
	    	log("gateway curVer = " + gatewayCurVersion);
	    	if(gatewayCurVersion != null){
	    		mGatewayUpgradeCheck = true;		    	
				mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {	
					@Override
					public void onDownloadFinish(String newVersion) {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ;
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


	/**
	 * textString may name a string resource; getIdentifier returns 0 when it does not, and the
	 * text is then shown as given. The page gets both the label text and a Fail result.
	 */
	private void exitGatewayUpgradeByUser(String textString){
		mGatewayUpgradeCheck = false;
		//textString may be a string resource name; use its localized text when found
        int stringID = getApplicationContext().getResources().getIdentifier(textString, "string", getPackageName()); 
      	if (stringID != 0 ) textString = getApplicationContext().getString(stringID);
        callJSFunction("update_firemware_status_label", textString, null);
        callJSFunction("native_gateway_firmware_updates", "Fail", textString);
	}


	
	/**
	 * Uses the version stored under the gateway's DID in the gateway preferences; with none
	 * stored, or a check already running, the chain moves to step 5.
	 */
	private void checkStep4GatewayUpgrade() {
		log("checkStep4GatewayUpgrade()");
        
		if(mGatewayUpgradeCheck) {
	    	mStep = STEP_5;
        	updateCheckStep();
	    }else {
	    	mGatewayUpgradeCheck = true;
	    	SharedPreferences preferences = getSharedPreferences("gateway", MODE_PRIVATE);
			String curVerName = preferences.getString(mP2PGwRunning.mGatewayDID, null);			
	    	log("gateway curVer = " + curVerName);
	    	if(curVerName != null){
				mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {	
					@Override
					public void onDownloadFinish(String newVersion) {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ;
						msg.obj = newVersion;
						msg.sendToTarget(); 
					}	        
				};
	
				mGatewayUpgrade = new StarxCheckGatewayUpgrade(this, getApplicationContext(), UPGRADE_SERVER_URL, 
                                                               "gateway_version.json", "gateway.zip", curVerName);
				mGatewayUpgrade.setListenre(mGwDlListener);
				mGatewayUpgrade.startCheckUpgrade();
	    	}else {
	    		mStep = STEP_5;
        		updateCheckStep();
	    	}
	    }
	}

	

	/**
	 * Needs the downloaded gateway.zip under /WHS/ on the SD card and an authenticated gateway.
	 * Its size, MD5 and the server version are sent, and the gateway's answer comes back as
	 * MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP.
	 */
	private void sendUpgradeCmd2GatewayReq(Message msg) {
		Log.e("firmware update","sendUpgradeCmd2GatewayReq");
		String serverVersion = null;
		String zipFileName = "gateway.zip";		
		String filePath = StarxFileHandler.getSDRootPath() + "/WHS/" + zipFileName;
		if(StarxFileHandler.fileIsExists(filePath) && mP2PGwRunning != null && mP2PGwRunning.isAuth) {
			long size = StarxFileHandler.getFileSizes(filePath);
			String md5 = StarxFileHandler.md5sum(filePath);
			
			serverVersion = (String)(msg.obj);
			
			if(md5 != null)
			{
                mP2PGwRunning.sendUpgradeRequest(size, md5, serverVersion);
			}
			
		}else {
			mStep = STEP_5;
			updateCheckStep();
		}
	}


	
	/**
	 * Expects {"upgrade":"accept"} or {"upgrade":"reject"}. Accept sends the firmware file on a
	 * new thread, since the transfer waits on the gateway.
	 */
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
					new Thread(new Runnable() {
					    @Override
					    public void run() {
					    	mP2PGwRunning.sendUpgradeFirmware(StarxFileHandler.getSDRootPath() + "/WHS/" + "gateway.zip");
					    }
					}).start();        					
				}else if("reject".equals(res)){ 
                    // A rejected upgrade ends the check, so a new one can start.
                    mGatewayUpgradeCheck = false;
                    toast(org.apache.cordova.R.string.gateway_reject_upgrade);
                    callJSFunction("update_firemware_status_label", getString(org.apache.cordova.R.string.gateway_reject_upgrade), null);
				}
			}
			
		} catch (JSONException e) {			
			e.printStackTrace();
			// A parse failure, like a rejection, clears the busy flag.
			mGatewayUpgradeCheck = false;
		}
	}
	

	
	/**
	 * The negative button carries the yes label and sends "yes"; the positive one carries the
	 * cancel label and sends "no". Either way the busy flag is cleared.
	 */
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



	/**
	 * Disconnects the gateway and all cameras and deinitialises P2PDev before finishing the
	 * activity.
	 */
	public void fullExitApp() {
		log("fullExitApp()");
	   
		if(mP2PGwRunning != null) {
			p2p_gateway_disconnect_by_myself(mP2PGwRunning.mGatewayDID);
			mP2PGwRunning = null;
		}
		
		disconnAllIPCams();
		P2PDev.deinitAll();

		finish();
	}

	
	
	/**
	 * Unregisters this activity from each camera before stopping it, so late callbacks are not
	 * delivered here, then empties ms_devs.
	 */
	public void disconnAllIPCams() {
		log("disconnAllIPCams");
		
		if(ms_devs == null || ms_devs.size() == 0) {
			return;
		}
		
		P2PDev cam;
		for(int i = 0; i < ms_devs.size(); i++) {
			cam = ms_devs.get(i);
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
     * Static so static methods can toast; it needs main_global_context, which onCreate sets.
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


	
	/**
	 * Maps the item id in {"t":...,"id":...} to a camera DID through mItemsList; an unknown id is
	 * only logged.
	 */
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
	 * Expects {"event_del":[{"utctime":...,"id":"...","did":"..."}]}. A missing field throws, and
	 * the caller then clears the state again.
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



    /**
     * Only one batch runs at a time, and nothing happens when there are no cameras. The requests
     * are sent from DelCamsEventListRunnable.
     */
    private void beginDeleteCameraEventList(Message msg) {
		log("beginDeleteCameraEventList()");

		if(msg == null) {
			toast(org.apache.cordova.R.string.parameter_error);
			return;
		}
        
		log("params = " + (String)msg.obj);		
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
	
    

	/**
	 * Ends the batch once every queued event has had its request sent; earlier replies leave the
	 * state in place.
	 */
	private void handleDelEventlistResp() {
		log("handleDelEventlistResp(). total = " + mCamEventDelTotal + ", currIndex = " + mCamEventDelIndex);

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

		System.gc();		
	}
    /**
     * Only cameras connected at this moment are queried.
     */
    private void initGetamEventData(long start, long end) {
    	bIsGettingCamEvent = true;
        mCamEventDateStart = new Date(start);
        mCamEventDateStop = new Date(end);
    	mCamEventDIDList.clear();
    	mCamEventList.clear();
        if (null != ms_devs) {
            int num = ms_devs.size();
            for( int i = 0; i < num; i++ ) {
                P2PDev cam = ms_devs.get(i);
                if(cam.isConnected()) {
                	mCamEventDIDList.add(cam);
                }
            }
        }
    }

    /**
     * True when the DID starts with AH in any case; a DID shorter than two characters throws.
     */
    public boolean checkDidIsDWH(String did) {
    	String temp = did.subSequence(0, 2).toString();
    	if(temp.toUpperCase().equals("AH")) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * A zero start or end returns an error string, as do no cameras. Otherwise it returns
     * "waiting", and the events reach the page through native_ipc_eventlist.
     */
    public String beginGetAllCamEventlist(long start, long end) {
    	String res = null;
    	if(0 == start || 0 == end) {
			res = "paramter error";
		} else if(null == ms_devs || ms_devs.size() == 0) {
            Log.e("beginAllCamEventlist()", "no cameras");
            res = "no cameras";
        } else {
            mCurrentSearchEventCameraIndex = 0;
            mCurrentSearchEventCameraChannel = 0;
            
            clearGetCamEventsData();       
	        initGetamEventData(start, end);
	        getNextCamEventlist();
	        res = "waiting";
	   }
    	return res;
    }

    /**
     * Finishes when the position equals the number of cameras, so with no connected cameras the
     * walk ends at once. buildCamEventlist2JsonStr then returns null for an empty list and the
     * page is not called.
     */
    private void getNextCamEventlist() {
    	Log.e("getNextCamEventlist()", "mCurrentSearchEventCameraIndex = " + mCurrentSearchEventCameraIndex);
    	if(mCurrentSearchEventCameraIndex == mCamEventDIDList.size()) {
    		log("get all cameras event list finished!");

    		printAllCamEventList();
			
    		try {
    			// Send data to JavaScript: CameraEventList
				String jsonStr = buildCamEventlist2JsonStr();
				log("jsonStr = " + jsonStr);
				if(null != jsonStr) {
					callJSFunction("native_ipc_eventlist", "CameraEventList", jsonStr);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    		bIsGettingCamEvent = false;
    	} else if(mCurrentSearchEventCameraIndex <= mCamEventDIDList.size()) {
    		eventTotalCount = 0;
    		eventHasSendCount = 0;
			new Thread( new GetCamsEventListRunnable(mCamEventDIDList.get(mCurrentSearchEventCameraIndex))).start();
    	}
    }
    
    /**
     * Header: camera index (int, bytes 0 to 3), total events (int, bytes 4 to 7), count in this
     * reply (byte 10) and a UTC flag (byte 11). Records follow in 12-byte steps: 8 time bytes, an
     * event byte and a status byte. A 36-byte reply has room for (36-12)/12 = 2 records.
     */
    private void handleGetEventlistResp(P2PDev camera, byte[] data) {
    	final int camIndex;
    	int nLEN_HEAD = 12;
    	int pos = 12;
    	String did = camera.dev_id1;
    	String id = getCameraIdFromDid(camera.dev_id1);
    	String name = getCameraNameFromDid(camera.dev_id1);
    	
    	if(null == data || data.length < nLEN_HEAD) {
    		log("date length error. ");
    	} else {
    		camIndex = Packet.byteArrayToInt_Little(data, 0);
	    	int totalEvent = Packet.byteArrayToInt_Little(data, 4);
	        int m_utcEnable = data[9];
	        // The count is a signed byte, so values above 127 read as negative and no records are
	        // parsed.
	        int cnt = data[10];
	        boolean bUTC = ((data[11] & 0xFF) == 1);
	    	eventTotalCount = totalEvent;
	    	eventHasSendCount += cnt;
	    	
	    	if(cnt > 0) {							// at least one event.
	    		int maxCnt = (data.length - pos) / nLEN_HEAD;
	    		if(cnt > maxCnt) {
	    			log("event count " + cnt + " exceeds data length, parsing " + maxCnt + " events.");
	    		}
	    		for(int i = 0; i < cnt && i < maxCnt; i++) {
	    			byte[] t = new byte[8];
	    			System.arraycopy(data, i*nLEN_HEAD + pos, t, 0, 8);
	    			Ex_DayTime_t time = new Ex_DayTime_t(t);
	    			// The month is decremented before the time is converted to milliseconds.
	    			time.month--;
	    			byte event = data[i*nLEN_HEAD + pos + 8];
	    			byte status = data[i*nLEN_HEAD + pos + 9];
	    			String dateTime = (time.year + "/" + time.month + "/" + time.day + " " + time.hour + ":" +  time.minute + ":" + time.second);
	    			log("======> cam:" + camIndex + ", event:" + event + ", status: " + status + " -> " + dateTime+") ");
	    			CamEventInfo evt = new CamEventInfo(camIndex, event, time.getTimeInMillis(bUTC), status, id, did, name);
	    			mCamEventList.add(evt);
	    		}
	    	}
    	}
    	// A camera is done once the counts reported add up to its total; a short or missing reply
    	// leaves both at 0, which also counts as done. DWH cameras are asked on channels 0 to 3,
    	// four requests, before the walk moves on.
    	if(eventTotalCount == eventHasSendCount ) {
    		// DWH devices: query channels 0..3 before moving to the next camera
    		if(checkDidIsDWH(camera.dev_id1)) {
    			if(mCurrentSearchEventCameraChannel == 3) {
    				mCurrentSearchEventCameraIndex++;
    				mCurrentSearchEventCameraChannel = 0;
    			} else {
    				mCurrentSearchEventCameraChannel++;
    			}
    		} else {
    			mCurrentSearchEventCameraIndex++;
    		}
    		getNextCamEventlist();
    	}
    }

    //handle errored did 
    private void handleP2PCamEventlistErrorDid( Message msg ) {
        log("handleP2PCamEventlistErrorDid()");
        String did = (String)msg.obj;
        log("did = " + did);
        // the errored camera is skipped: the walk goes on with the next one
        mCurrentSearchEventCameraIndex++;
        mCurrentSearchEventCameraChannel = 0;
        getNextCamEventlist();
    }
    
    //build camera eventlist
    private String buildCamEventlist2JsonStr() throws JSONException {
        // Builds [{"t":seconds,"source":{"id","did","name","utctime"}}]. t is the millisecond time
        // divided by 1000, so 1500 ms gives 1. An empty list returns null.
        String res = null;
        
        log("buildCamEventlist2JsonStr");
        
        if(null != mCamEventList && mCamEventList.size() > 0) {
            JSONArray jArray = new JSONArray();
            int size =  mCamEventList.size();
            for(int i = 0; i < size; i++) {
                CamEventInfo evt = mCamEventList.get(i);
                
                        //build JSON format
                        JSONObject objSrc = new JSONObject();
                        objSrc.put("id", evt.id);
                        objSrc.put("did", evt.did);
                        objSrc.put("name", evt.name);
                        objSrc.put("utctime", evt.utcTime);

                        JSONObject objEvent = new JSONObject();
                        objEvent.put("t", evt.utcTime / 1000);          // sec. for js.
                        objEvent.put("source", objSrc);

                        //save to JsonArray
                        jArray.put(objEvent);
            }

            res = jArray.toString();
        }

        return res;
    }
    
    private void printAllCamEventList() {
        log("printAllCamEventList");
        
        if(null != mCamEventList && mCamEventList.size() >= 1) {
            int size =  mCamEventList.size();
            for(int i = 0; i < size; i++) {
                CamEventInfo evt = mCamEventList.get(i);
                log(i + ":" + evt.toString());
            }
        }
    }
    
	/**
	 * Called by a camera with a connection state. A known camera whose state text is not null is
	 * reported to the page about 10 ms later through the handler. A closed session is marked
	 * abnormal and, while the status page is open, reconnected.
	 */
	@Override
	public void updateAVInfo(int codeInfo, Object obj, int errCode, int intValue) {
		log("WHS - updateAVInfo(). codeInfo = " + codeInfo + ", errCode = " + errCode + ", intValue = " + intValue);
		P2PDev devTmp = (P2PDev)obj;
		final P2PDev cam = getP2PDevFromDid(devTmp.dev_id1);
        if(cam != null) {
        	String state = cam.getP2PDevStateStr(codeInfo, errCode);
        	log(cam.dev_id1 + " state = " + state);
        	if(null != state) {
        		log(getCameraNameFromDid(cam.dev_id1) + ":" + state);
        		String camId = getCameraIdFromDid(cam.dev_id1);
        		if(camId == null) {
        			log("something is error!");
        			return;
        		}
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_P2P_CAMERA_STATE_CHAGNE; 
                msg.obj = String.format("{\"id\":\"%s\",\"did\":\"%s\",\"state\":\"%s\",\"code\":\"%s\"}", (camId + ""), cam.dev_id1, state, String.valueOf(codeInfo));
                mHandler.sendMessageDelayed(msg, 10);
            } else {
        		log(getCameraNameFromDid(cam.dev_id1) + ": ignore");
            }
            
            if(P2PDev.CONN_INFO_SESSION_CLOSED == codeInfo) {
                cam.abnormalDisconn();
                if(isEnteringStatusPage) {
                	cam.startConn(0);
                }
            }
        }
	}

	/**
	 * Copies the IO-control reply into a handler message, data in a Bundle under "data", so it is
	 * handled on the handler's thread.
	 */
	@Override
	public void onRecvIOCtrlData(int codeInfo, Object obj, byte[] data) {
		log("WHS - onRecvIOCtrlData(). codeInfo = " + codeInfo);
		
		P2PDev dev = (P2PDev)obj;
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_P2P_CAMERA_IOCTRL_DATA;
        msg.arg1 = codeInfo;
        msg.obj = obj;
        
        if(data != null) {
	        Bundle bundle = new Bundle();
	        bundle.putByteArray("data", data);
	        msg.setData(bundle);
        }
        
        mHandler.sendMessage(msg);
	}

    public void handleP2PCamAVInfoData( Message msg ){
    	log ( "handleP2PCamAVInfoData()" );
	}

    public void handleP2PCamAVInfo2Data( Message msg ){
    	log ( "handleP2PCamAVInfo2Data()" );
	}
    
    /**
     * Dispatches by reply type: event list pages feed the event walk, remove replies feed the
     * delete batch, and an admin-password reply opens advanced settings when data[0] is 0.
     */
    private void handleP2PCamIOCtrlData( Message msg ){
    	log ( "handleP2PCamIOCtrlData()" );
    	
    	int  codeInfo = msg.arg1;
    	log ( "codeInfo = " + codeInfo );
    	P2PDev devTmp = (P2PDev)msg.obj;
    	int i = 0;
    	
    	Bundle bundle = msg.getData();
    	byte[] data = null;
    	if( null != bundle ) {
        	data = bundle.getByteArray("data");
    	}
    	
    	switch (codeInfo) {
    	case AUTH_AV_IO_Proto.IOCTRL_TYPE_SETPASSWORD_RESP:
			bundle = msg.getData();
    		if(null != bundle) {
	        	data = bundle.getByteArray("data");
    		}
    		log("IOCTRL_TYPE_SETPASSWORD_RESP");
    		
    		for(i = 0; i < data.length; i++) {
    			log("data["+i+"] = " + data[i]);
    		}
	         break;
	         
    	case AUTH_AV_IO_Proto.IOCTRL_TYPE_LISTEVENT_RESP:
    		try {
    			// Exceptions while parsing a page are swallowed, so the walk does not move on from
    			// a reply that fails.
    			handleGetEventlistResp(devTmp, data);
    		} catch(Exception e) {
	        }
	        break;
	        
    	case AUTH_AV_IO_Proto.IOCTRL_TYPE_REMOVE_EVENT_RESP:
			handleDelEventlistResp();
	         break;
	         
    	case AUTH_AV_IO_Proto.IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP:
    		bundle = msg.getData();
    		if(null != bundle) {
	        	data = bundle.getByteArray("data");
    		}
    		if (data[0] == 0) {
                /* Pwd correct. */
                if ( null != mDlg_auth_admin_pwd ) {
                    mDlg_auth_admin_pwd.dismiss();
                    mDlg_auth_admin_pwd = null;
                }
                if( !m_bEnterAdvanced ) {
                    m_bEnterAdvanced = true;
                    isEnteringStatusPage = false;
                    b_onRegistered = true;
                    Intent intent = new Intent();
                    intent.putExtra("P2PDev_index", curIndex );
                    intent.setClass( this , ActivitySettingAdvanced.class );
                    startActivityForResult(intent , REQ_CODE_ADV_SETTING );
                }
            } else {
                /* Wrong admin pwd! */
                Alert.showToast( this , getText(org.apache.cordova.R.string.toast_wrong_admin_passwd).toString() );
            }
            break;
	         
    	case AUTH_AV_IO_Proto.IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP:
    		bundle = msg.getData();
    		if(null != bundle) {
	        	data = bundle.getByteArray("data");
    		}
    		log("IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP");
	         break;
        }
    }
    
    /**
     * Passes the new code to the page and shows it in a toast.
     */
    private void handleP2PCamNewSecurityCode( Message msg ) {
        log("handleP2PCamNewSecurityCode()");
        
        String newPw = (String)msg.obj;
        log("newPw = " + newPw);
        
        // notify JavaScript of the updated security code
        String info = String.format("{\"password\":\"%s\"}", newPw);
        callJSFunction("native_ipc_security_code", "CameraSecurityCode", info);
        
        toast(getString(org.apache.cordova.R.string.save_new_password) + newPw);
    }
    
    /**
     * Returns null when no item has that id; needs mItemsList to be loaded.
     */
    private String getCameraDidFromId(String id) {
    	String did = null;
    	
    	int size = mItemsList.size();
    	for(int i = 0; i < size; i++) {
			ItemModel item = mItemsList.get(i);
			if(id.equals(item.id)) {
				did = item.did;
				break;
			}
    	}
    	
    	return did;
    }
    
    private String getCameraIdFromDid(String did) {
    	String id = null;
    	
    	int size = mItemsList.size();
    	for(int i = 0; i < size; i++) {
			ItemModel item = mItemsList.get(i);
			if(did.equals(item.did)) {
				id = item.id;
				break;
			}
    	}
    	
    	return id;
    }
    
    /**
     * First camera whose DID matches exactly, or null; the DID must not be null.
     */
    public static P2PDev getP2PDevFromDid( String did ){
        int size = ms_devs.size();
        P2PDev result = null;
		for( int i=0 ; i<size ; i++ ){
			if( did.equals( ms_devs.get(i).dev_id1 ) ){
				result = ms_devs.get(i);
				break;
			}
		}
		
		return result;
    }

    /**
     * Removes only the first camera with that DID; an unknown DID changes nothing.
     */
    public static void deleteP2PDevFromDid(String did) {
    	int i = 0;
    	int size = ms_devs.size();
    	
    	for( i=0 ; i<size ; i++ ) {
    		if( did.equals(ms_devs.get(i).dev_id1) ) {
    			break;
    		}
    	}
    	
    	if(i != size) {
    		ms_devs.remove(i);
    	}
    }
    
    public static boolean isP2PDevExistFromDid(String did) {
    	int i = 0;
    	int size = ms_devs.size();
    	for(i = 0; i < size; i++) {
    		if(did.equals(ms_devs.get(i).dev_id1)) {
    			break;
    		}
    	}
    	
    	if(i == size) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Returns the camera's position in ms_devs or -1. That position is what ActivityLiveView
     * receives as index, so the list's order matters.
     */
    public static int getCameraIndexFromDid(String did) {
    	int index = -1;
    	
    	int size = ms_devs.size();
    	for(int i = 0; i < size; i++) {
    		P2PDev cam = ms_devs.get(i);
    		if(did.equals(cam.dev_id1)) {
    			index = i;
    			break;
    		}
    	}
    	
    	return index;
    }
    
    public static String getCameraNameFromDid(String did) {
    	String name = null;
    	
    	int size = ms_devs.size();
    	for(int i = 0; i < size; i++) {
    		P2PDev cam = ms_devs.get(i);
    		if(did.equals(cam.dev_id1)) {
    			name = cam.cam_name;
    			break;
    		}
    	}
    	
    	return name;
    }

	/**
	 * Refreshes the shared metrics from SELF; portrait means narrower than tall, so a square
	 * screen counts as landscape.
	 */
	public static boolean isPortrait(){
		SELF.getWindowManager().getDefaultDisplay().getMetrics(ms_displayM);
		int nWidth = ms_displayM.widthPixels;
		int nHeight = ms_displayM.heightPixels;
	    return nWidth < nHeight;
	}
	
    /**
     * Codes other than the five listed give "".
     */
    public static String infoCode2Str( Context context,int infoCode ){
        String str = "";

        switch( infoCode ) {
        case  P2PDev.CONN_INFO_CONNECTING:
            str = context.getString(org.apache.cordova.R.string.info_connecting);
            break;
        case  P2PDev.CONN_INFO_CONNECTED:
            str = context.getString(org.apache.cordova.R.string.info_connected);
            break;
        case  P2PDev.CONN_INFO_CONNECT_WRONG_PWD:
            str = context.getString(org.apache.cordova.R.string.info_connect_wrong_pwd);
            break;
        case  P2PDev.CONN_INFO_CONNECT_FAIL:
            str = context.getString(org.apache.cordova.R.string.info_connect_fail);
            break;
        case  P2PDev.CONN_INFO_CONNECT_WRONG_DID:
            str = context.getString(org.apache.cordova.R.string.info_connect_wrong_did);
            break;
        }
        
        return str;
    }
    
    /**
    *
    * invoke JavaScript function.
    * 
    */
    public void confirmToDeleteItem(final String functionName, final String functionParameter) {
    	// The parameter is placed in the call as it is, so callers must pass a valid JavaScript
    	// expression, quoted if it is a string.
    	this.mHandler.post(new Runnable(){

         @Override
         public void run() {
         	Log.e("confirmToDeleteItem", "javascript:" + functionName + "(" + functionParameter + ");");
         	WHS.this.appView.loadUrl("javascript:" + functionName + "(" + functionParameter + ");", null);
         }
        });
    }
    
    /**
     * Ends an event search and clears its data. A camera request not yet started then finds the
     * dates null and sends nothing.
     */
    public void releaseSourceAfterLeaveEventPage() {
    	bIsGettingCamEvent = false;
    	if(null != mCamEventDateStart) {
    		mCamEventDateStart = null;
    	}
    	if(null != mCamEventDateStop) {
    		mCamEventDateStop = null;
    	}
    	mCamEventDIDList.clear();
    	mCamEventList.clear();
    }
    
    /**
     * reset camera password in LocalStorage from IPC.
     */
    private void syncCameraPasswordToItemModel(final String password) {
    	// String.valueOf makes a null password the text null before escaping.
    	this.mHandler.post(new Runnable(){
    		@Override
    		public void run() {
    			// escape for a single-quoted JavaScript string literal
    			String safePassword = String.valueOf(password).replace("\\", "\\\\").replace("'", "\\'");
    			WHS.this.appView.loadUrl("javascript:update_ipc_password('" + safePassword + "');", null);
    		}
    	});
    }
    
    //callJSFunction
    private void callJSFunction(final String func, final String param1, final String param2) {
        // Both parameters are sent as quoted strings. A null becomes 'null', so
        // callJSFunction("f","a'b",null) loads javascript:f('a\'b', 'null'). Posting to mHandler
        // lets background threads call it.
        log("callJSFunction(). func = " + func + ", param1 = " + param1 + ", param2 = " + param2);
        this.mHandler.post(new Runnable() {
        	@Override
        	public void run() {
        		// escape for single-quoted JavaScript string literals
        		String safeParam1 = String.valueOf(param1).replace("\\", "\\\\").replace("'", "\\'");
        		String safeParam2 = String.valueOf(param2).replace("\\", "\\\\").replace("'", "\\'");
        		WHS.this.appView.loadUrl("javascript:" + func + "('" + safeParam1 + "', '" + safeParam2 + "');", null);
        	}
        });
    }
    
    /**
     * Check if Network is Available. 
     * @param int[] refNetType : return phone network state. refNetType[0] = type. if refNetType == null, don't return value.
     * @return return network is available or not.
     */
    private static boolean isNetworkAvailable0(int []refNetType) {
    	// Available means an active network exists, connected or not; its type is written to
    	// refNetType[0] when an array is given.
    	boolean boRet = false;
    	ConnectivityManager ms_cm
    		= (ConnectivityManager) main_global_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = ms_cm.getActiveNetworkInfo();
    	if(null!=activeNetwork) {
    		if(null!=refNetType) {
    			refNetType[0] = activeNetwork.getType();
    		}
    	}
    	boRet = (activeNetwork != null);
    	return boRet;
    }
    
    //network is available => reconnect device
    public static void reconnAllDevices0() {
        // With a network, each camera is re-registered with the activity and reconnected with a
        // start delay growing by 50 per position; connected cameras not in live view also fetch
        // one picture. Without one, only a toast is shown.
        P2PDev cam = null;

        P2PDev.ms_bNetworkAvailable = isNetworkAvailable0(null);
        if(P2PDev.ms_bNetworkAvailable) {
        	int val = 0;
        	for (Iterator<P2PDev> iterator = ms_devs.iterator(); iterator.hasNext();) {
        		cam = iterator.next();
        		cam.regAVListener((IAVListener)WHS.main_global_context);
                cam.regRecvIOCtrlListener((IRecvIOCtrlListener)WHS.main_global_context);
            	cam.startConn(val * 50);
            	if(cam.isConnected() && !cam.m_bEnterLiveView) {
            		cam.startGetOnePicFromRealStream();
            	}
            	val++;
            }
        } else {
        	Alert.showToast(main_global_context , main_global_context.getText(org.apache.cordova.R.string.tips_no_network).toString());
        }
    }

	/**
	 * Shows a six-second wait dialog closed from a background thread, and calls connect_save_SSID2
	 * at once, without waiting for it.
	 */
	public static void Wait() {
		final ProgressDialog dialog = ProgressDialog.show(main_global_context, "Wait", "waiting...", true);
		new Thread(new Runnable() {
    		public void run() {
    			try {
    				Thread.sleep(6000);
    			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				dialog.dismiss();
    			}
    		}
    	}).start();
		connect_save_SSID2();
	}
    
    private int getP2PGatewayIndexFromDid(String did) {
    	int index = -1;
    	
    	if(did != null && did.length() > 0) {
    		int size = mP2PGatewayList.size();
    		for(int i = 0; i < size; i++) {
    			P2PGateway gw = mP2PGatewayList.get(i);
    			if(did.equals(gw.mGatewayDID)) {
    				index = i;
    				break;
    			}
    		}
    	}
    	
    	return index;
    }
    
    private P2PGateway getP2PGatewayFromDid(String did) {
    	P2PGateway gw = null;
    	
    	if(did != null && did.length() > 0) {
    		int size = mP2PGatewayList.size();
    		for(int i = 0; i < size; i++) {
    			if(did.equals(mP2PGatewayList.get(i).mGatewayDID)) {
    				gw = mP2PGatewayList.get(i);
    				break;
    			}
    		}
    	}
    	
    	return gw;
    }



	/**
	 * Starts connections for cameras that are not connected, staggered by 100 per position, and
	 * sets the flag that makes updateAVInfo reconnect closed sessions.
	 */
	public void enterStatusPage() {
		isEnteringStatusPage = true;
		for (int i = 0; i < ms_devs.size(); i++) {
			P2PDev camera = ms_devs.get(i);
			if (!camera.isConnected())
				camera.startConn(i * 100);
		}
	}

	public void leaveStatusPage() {
		isEnteringStatusPage = false;
	}


	@Override
	public void updateAVInfo2(int codeInfo, Object obj,
			int errCode, int intValue) {

	}

	@Override
	public void disPlayWifiScanResult(List<ScanResult> wifiList) {
	}

	@Override
	public boolean disPlayWifiConResult(boolean isSucess, WifiInfo wifiInfo) {

		return false;
	}

	@Override
	public void operationByType(WifiHotManager.OpretionsType type, String wifiName,
			String enstr) {
	}

	/**
	 * Clears mP2PGwRunning first, then disconnects every gateway object ever created here.
	 */
	private void p2p_gateway_disconnect_all() {
		log("p2p_gateway_disconnect_all");
		int size = mP2PGatewayList.size();
		mP2PGwRunning = null;
		for (int i = 0; i < size; i++) {
			P2PGateway gw = mP2PGatewayList.get(i);
			p2p_gateway_disconnect_by_myself(gw.mGatewayDID);
		}
	}
	
	/**
	 * An unknown DID only shows a toast.
	 */
	protected void p2p_gateway_disconnect_by_myself(String did) {
		log("p2p_gateway_disconnect_by_myself. did = " + did);
		P2PGateway gw = getP2PGatewayFromDid(did);
		if (gw == null) {
			toast(org.apache.cordova.R.string.gateway_not_exist);
			return;
		}
		gw.disconnect();
	
	}

	/**
	 * arg1 = 1 is a user connect: it is refused during a reset, and the page is told "Connecting".
	 * arg1 = 0 comes from the reset walk. All gateways are disconnected, the object for this DID
	 * is reused with the new password or created, and its AES key is applied before it starts
	 * connecting.
	 */
	protected void p2p_gateway_connect_start(Message msg) {
        log("p2p_gateway_connect_start(). ");
        if (null == msg.obj)
        	return;

		// A missing network is only reported; the connection attempt still goes ahead.
		if (!StarxNetworkUtil.isNetworkAvailable(this)) {
			toast(org.apache.cordova.R.string.please_check_network);
		}

		int mode = msg.arg1;
		log("connect mode = " + mode);
		if (1 == mode) {
			if (WHS.mResetAllGatewayRunning) {
				toast(org.apache.cordova.R.string.reset_busy);
				return;
			}
			this.callJSFunction("native_p2p_connect_result", "Connecting", "");
		}
		JSONObject jo = (JSONObject) msg.obj;

		try {
			p2p_gateway_disconnect_all();
			String did = jo.getString("did");
			String password = jo.getString("password");
			log("did = " + did);
			
			P2PGateway gw = getP2PGatewayFromDid(did);
			
			if (gw == null) {
				gw = new P2PGateway(mHandler, mInitString, did, password);
				mP2PGatewayList.add(gw);
			} else {
				gw.mGatewayPassword = password;
			}
			setGatewayAESKey(gw.mGatewayDID);
			mP2PGwRunning = gw;
			mP2PGwRunning.start_to_connect();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses the gateway object for the DID, dropping and restarting its connection; an unknown
	 * DID leaves nothing running.
	 */
	protected void p2p_gateway_reconnect_start(Message msg) {
        log("p2p_gateway_reconnect_start");
		if (!StarxNetworkUtil.isNetworkAvailable(this)) {
			toast(org.apache.cordova.R.string.please_check_network);
		}

		this.callJSFunction("native_p2p_connect_result", "Connecting", "");
		if (null != msg.obj) {
			String did = (String) msg.obj;
			synchronized (this) {
				P2PGateway gw= getP2PGatewayFromDid(did);
				if (gw != null) {
					mP2PGwRunning = gw;
					mP2PGwRunning.disconnect();
					mP2PGwRunning.start_to_connect();
				}
			}
		}	
		
	}
	
	/**
	 * Hands control to the gateway's do_loop once its connection is up; a null DID is only logged.
	 */
	protected void p2p_gateway_connect_success(Message msg) {
		
		if(null != msg.obj)
		 {
			String did = (String) msg.obj;
			log("p2p_gateway_connect_success. did = " + did);
			P2PGateway gw = getP2PGatewayFromDid(did);
			if (gw != null)
				gw.do_loop();
		}
		else
		 {
			log("p2p_gateway_connect_success. did = null");
		}
	}

	/**
	 * During a reset, login triggers the reset command. Otherwise the page is told AuthOK and the
	 * check chain starts at step 1.
	 */
	private void p2p_gateway_auth_ok(Message msg) {
        log("p2p_gateway_auth_ok. mResetAllGatewayRunning = " + mResetAllGatewayRunning);
		if (mResetAllGatewayRunning) {
			String did = (String) msg.obj;
			resetSendRestfactoryCommand();
			
		} else {
			toast(org.apache.cordova.R.string.password_ok);
			this.callJSFunction("native_p2p_connect_result", "AuthOK", "");
			mStep = STEP_1;
			updateCheckStep();
			
		}
	}
	
	/**
	 * During a reset the gateway is marked Fail and the walk moves on; otherwise the page is told
	 * AuthNotOK and the gateway is marked not connected.
	 */
	private void p2p_gateway_auth_not_ok(Message msg) {
        log("p2p_gateway_auth_not_ok. mResetAllGatewayRunning = " + mResetAllGatewayRunning);		
		if (mResetAllGatewayRunning) {
			String did = (String) msg.obj;
			this.callJSFunction("native_gateway_reset_result", did, "Fail");
			
			resetNextGateway();
		} else {
			String did = (String) msg.obj;
	        log("p2p_gateway_auth_not_ok. did = " + did);		
			this.callJSFunction("native_p2p_connect_result", "AuthNotOK", "");
			P2PGateway gw = getP2PGatewayFromDid(did);
			if (gw != null) {
				gw.isConnected = false;	
			}
		}	
	}
	
	/**
	 * msg.obj is a JSONObject with did. All cameras are disconnected before the gateway.
	 */
	public void p2p_gateway_logout (Message msg) {
		
		if(null == msg.obj)
		{
			log("p2p_gateway_logout. did = null");
			return;
		}
	
		disconnAllIPCams();
		
		toast(org.apache.cordova.R.string.logout);
		
		JSONObject jo;
		jo = (JSONObject) msg.obj;
		
		Log.e("Gateway logout self", "json:" + msg.obj);

		String did;
		try {
			did = jo.getString("did");
			log("p2p_gateway_logout. did = " + did);
			p2p_gateway_disconnect_by_myself(did);
			mP2PGwRunning = null;
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}

	/**
	 * During a reset the gateway is marked Fail and the walk continues. Otherwise the page is told
	 * ConnectFailed, the running gateway is dropped, and a retry dialog is shown.
	 */
	private void p2p_gateway_connect_fail(Message msg) {
		log("p2p_gateway_connect_fail. mResetAllGatewayRunning = " + mResetAllGatewayRunning);		
		if (mResetAllGatewayRunning) {
			String did = (String)msg.obj;
			callJSFunction("native_gateway_reset_result", did, "Fail");
			
			resetNextGateway();
				
		} else {
	
			this.callJSFunction("native_p2p_connect_result", "ConnectFailed", "");
			
			String did = (String)msg.obj;
			
			String error = P2P_Error_Message.getErrorMsgFromErrorCode(msg.arg1);
					
			if (null == error) {			
				error = "Error code: " + msg.arg1;
			} else {			
				error = "Error message: " + error;
				
			}
			
			if (mP2PGwRunning != null) {
				mP2PGwRunning.disconnect();
				mP2PGwRunning = null;
			}

			retryConnectDialog(did);
		}
	}
	
	/**
	 * The page is told the link broke. A retry dialog follows only if a gateway was running and
	 * the camera wizard is not active; during a reset nothing happens here.
	 */
	private void p2p_gateway_disconnected(Message msg) {
		log("p2p_gateway_disconnected. mResetAllGatewayRunning = " + mResetAllGatewayRunning);		
		if (mResetAllGatewayRunning) {
			log("in Reset mode");
		} else {
			this.callJSFunction("native_p2p_gateway_broken","", "");		
			
			String did = (String)msg.obj;
			
			log("p2p_gateway_disconnected. did = " + did + ", bInIPCamWizrad = " + bInIPCamWizrad);
			
			if (mP2PGwRunning != null) {
				mP2PGwRunning.disconnect();
				mP2PGwRunning = null;
				if (bInIPCamWizrad == false) {
					retryConnectDialog(did);
				}
			}	
		}
	}
	
	/**
	 * Cancel, on the positive button, returns the page to the gateway list. Retry posts
	 * MSG_RECONNECT_TO with the DID. Failures to show the dialog are only logged.
	 */
	private void retryConnectDialog(final String did) {
		try {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
					getString(org.apache.cordova.R.string.Alert)).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
					getString(org.apache.cordova.R.string.Gateway_connect_failed)).setPositiveButton(
					getString(org.apache.cordova.R.string.Cancel),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							WHS.this.callJSFunction("native_show_gateway_list_page", "", "");
						}
					})
					.setNegativeButton(getString(org.apache.cordova.R.string.Retry),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									// 7: reconnect gateway
									Message msg = mHandler.obtainMessage();
									msg.what = MSG_RECONNECT_TO;
									msg.obj = did;
									msg.sendToTarget();
								}
							}).setCancelable(false).show();
			
		} catch (Exception e) {
			log("show connect failed dialog exception!");
		}
	}

	
	/**
	 * Saves the current SSID and network id for the wizard's return. A quoted SSID loses its first
	 * and last characters, so "\"Home\"" becomes Home.
	 */
	private void getWifiInfo() {
		log("getWifiInfo()");
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		if(mWifiManager != null) {			
			if(mWifiManager.isWifiEnabled()) {
					WifiInfo wi = mWifiManager.getConnectionInfo();
	    			if (null != wi) {
	    				mSavedSSID = wi.getSSID();
	    				save_getNetworkId = wi.getNetworkId();
	    				log("str_save_SSID = " + mSavedSSID);
	    				
	    				// strip surrounding quotes from the SSID
	    				char ch_temp = '"';
	    				String str_temp = String.valueOf(ch_temp);
	    				if(null != mSavedSSID && !mSavedSSID.isEmpty()
	    						&& mSavedSSID.subSequence(0, 1).equals(str_temp))
	    					mSavedSSID = (String) mSavedSSID.subSequence(1, mSavedSSID.length()-1);    			
	    			}
	    		}
    	}
	}
	
	/**
	 * Asks Wi-Fi to reconnect and, if no gateway is running, reconnects to the one saved before
	 * the wizard.
	 */
	private void connect_save_SSID() {
		log("connect_save_SSID. ");
		
		mWifiManager.reconnect();
		
		if(mP2PGwRunning == null && mSavedDID != null) {
	    	Message msg = mHandler.obtainMessage();
			msg.what = MSG_RECONNECT_TO;
        	msg.obj = mSavedDID;

        	msg.sendToTarget();
    	}
	}

	/**
	 * Needs getWifiInfo to have set mWifiManager and Live_View to have set wizard_curCamera. It
	 * reconnects the gateway, reports the wizard camera to the page with an empty name, and
	 * re-enables the saved network, which also disables the others.
	 */
	public static void connect_save_SSID2() {
		log("connect_save_SSID. ");

		mWifiManager.reconnect();

		Message msg;
		if(mP2PGwRunning == null && mSavedDID != null) {
			msg = mHandler.obtainMessage();
			msg.what = MSG_RECONNECT_TO;
			msg.obj = mSavedDID;

			msg.sendToTarget();
		}

		Log.v("WHS-Ceres", "exit");
		msg = mHandler.obtainMessage();
		msg.what = REQ_CODE_WIZARD_FINISH;
		msg.obj = "," + ActivityLiveView.wizard_curCamera.dev_id1  + "," + ActivityLiveView.wizard_curCamera.view_pwd;
		msg.sendToTarget();

		int NETWORKID = save_getNetworkId;
		Log.e("wizard", String.valueOf(NETWORKID));
		mWifiManager.enableNetwork(NETWORKID, true);
	}
	/**
	 * Adds the wizard's camera to ms_devs with a fixed view password, makes it the wizard camera,
	 * and opens it in ActivityLiveView at its index.
	 */
	public static void Live_View(){
		P2PDev came = new P2PDev();
		came.cam_name = ActivityWizard.str_did;
		came.dev_id1 = ActivityWizard.str_did;
		came.view_pwd = "123456";
		came.assembleUID();

		
		came.regAVListener((IAVListener) main_global_context);
		came.regRecvIOCtrlListener((IRecvIOCtrlListener) main_global_context);
		came.startConn(0x64);
		
		came.m_bEnterLiveView = false;
		
		ms_devs.add(came);

		log("new camera. name = " + came.cam_name + ", did = " + came.dev_id1 + ", pwd = " + came.view_pwd);
		ActivityLiveView.wizard_curCamera = came;

		String did = ActivityWizard.str_did;
		String passwd = "123456";
		
		Bundle b = new Bundle();
		b.putString("did", did);
		b.putString("passwd", passwd);
		
		
		P2PDev cam = getP2PDevFromDid(did);

		if (null != cam) {
            log("isVelvaLiaCanView = " + cam.isVelvaLiaCanView());
			Log.v("L2L2L2L2L2L2L2L2L2L2L2L2L2", "L2L2L2L2L2L2L2L2L2L2L2L2L2");
			m_LiveViewType = P2PDev.AV_TYPE_REALAV;

			Intent intent = new Intent();
			intent.putExtra("index", getCameraIndexFromDid(did));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(main_global_context, ActivityLiveView.class);
			
			isEnteringStatusPage = false;
			main_global_context.startActivity(intent);
		}
	}

	/**
	 * Parses a device tree reply on a background thread. The gateway's version is stored under its
	 * DID and in gatewayCurVersion, and each entry under result.item becomes an ItemModel. Missing
	 * fields keep their defaults, and the camera list is rebuilt at the end.
	 */
	class SaveDeviceItemsThread implements Runnable {
		
		String reply = null;
		
		public SaveDeviceItemsThread(String r) {
			reply = r;
		}

		@Override
		public void run() {
            log("run in SaveDeviceItemsThread...");

			try {
				JSONObject json = new JSONObject(reply);
				JSONObject result = json.getJSONObject("result");
               
				JSONObject gateway = result.getJSONObject("gateway");

					// The version is stored in the gateway preferences under the gateway's DID,
					// where checkStep4GatewayUpgrade reads it.
					String gwVer = gateway.getString("gateway_app_version");
					String gwDid = gateway.getString("did");
					SharedPreferences preferences2 = getSharedPreferences("gateway", MODE_PRIVATE);
					preferences2.edit().putString(gwDid, gwVer).commit();
					Log.e("gwVer:", "DID :" + gwDid + ",gwVer:"+gwVer);
					gatewayCurVersion = gwVer;

					JSONObject item = result.getJSONObject("item");


					@SuppressWarnings("unchecked")
					Iterator<String> iter = item.keys();


					while (iter.hasNext()) {
						String k = iter.next();
						JSONObject o = item.getJSONObject(k);

						ItemModel m = new ItemModel();
						String tmp_str = "0";

						try {
							tmp_str = o.getString("id");
							m.id = tmp_str;					
						} catch (JSONException e) {
						}

						try {
							tmp_str = o.getString("busname");
							m.busname = tmp_str;
						} catch (JSONException e) {
						}

						try {
							tmp_str = o.getString("bind");
							m.bind = tmp_str;
						} catch (JSONException e) {
						}

						try {

							tmp_str = o.getString("name");
							m.name = tmp_str;

						} catch (JSONException e) {

						}

						try {
							tmp_str = o.getString("fullmodelno");
							m.fullmodelno = tmp_str;

						} catch (JSONException e) {
						}

						try {
							m.parent = o.getString("parent");
						} catch (JSONException e) {
						}

						try {
							m.child = o.getString("child");
						} catch (JSONException e) {
						}
						
						try {							
							
							m.nodeid = o.getString("nodeid");
							
						} catch (JSONException e) {							
						}
						
						try {							
							
							m.did = o.getString("did");							
						} catch (JSONException e) {							
						}
						try {							
							m.password = o.getString("password");							
						} catch (JSONException e) {							
						}

						m.stateOnOff = false;

						mItemsList.add(m);
					}

                    log("total items = " + mItemsList.size());
					
					createP2PDevIfCamExist();
					
				
			} catch (JSONException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/* LAN Device Search Starts */
	class TCPReadDataRunnable implements Runnable {
		/**
		 * Reads one reply of up to 128 bytes within SEARCH_TCP_READ_TIMEOUT. It keeps the text
		 * only while the search window is open and not already listed, and always closes the
		 * socket, a failure aside.
		 */
		private Socket socket;

		public TCPReadDataRunnable(Socket s) {
			socket = s;
		}

		@Override
		public void run() {
			try {
				log("reading data from gateway...");
				InputStream inputStream = socket.getInputStream();

				byte[] data = new byte[128];

				int size = readWithTimeout(inputStream,
						data, SEARCH_TCP_READ_TIMEOUT);

				if (-1 != size) {

					String result = new String(data, 0, size);
					if (mSearchResultValid) {
				        Log.e("gateway lan search", "result:" + result);
						if(!mSearchResult.contains(result)){
							mSearchResult.add(result);
						}	
					}
				}
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
