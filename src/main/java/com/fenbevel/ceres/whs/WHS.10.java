package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.p2p.pppp_api.P2P_Error_Message;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.garvivex.utils.StarxNetworkUtil;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements
		WifiHotManager.WifiBroadCastOperations, IAVListener,
		IRecvIOCtrlListener {

	public static boolean isEnteringStatusPage = false;

	public static Context main_global_context;


	protected ArrayList<P2PGateway> mP2PGatewayList = null;

	private static P2PGateway mP2PGwRunning = null;

	public static Handler mHandler;

	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();

	public static volatile int m_LiveViewType = 1;

	public static volatile boolean bInIPCamWizrad = false;

	private static WifiManager mWifiManager = null;

	public static String mSavedSSID = null;
	
	private static String mSavedDID = null;

	public static int save_getNetworkId = 0;

	public static volatile boolean mResetAllGatewayRunning = false;

	public static ArrayList<ItemModel> mItemsList = null;

	private String gatewayCurVersion = "";

	private ArrayList<CamEventInfo> mCamDelEventList = null;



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
	public void updateAVInfo2(int paramInt1, Object paramObject,
			int paramInt2, int paramInt3) {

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

	private void p2p_gateway_disconnect_all() {
		log("p2p_gateway_disconnect_all");
		int size = mP2PGatewayList.size();
		mP2PGwRunning = null;
		for (int i = 0; i < size; i++) {
			P2PGateway gw = mP2PGatewayList.get(i);
			p2p_gateway_disconnect_by_myself(gw.mGatewayDID);
		}
	}
	
	protected void p2p_gateway_disconnect_by_myself(String did) {
		log("p2p_gateway_disconnect_by_myself. did = " + did);
		P2PGateway gw = getP2PGatewayFromDid(did);
		if (gw == null) {
			toast(org.apache.cordova.R.string.gateway_not_exist);
			return;
		}
		gw.disconnect();
	
	}

	protected void p2p_gateway_connect_start(Message msg) {
        log("p2p_gateway_connect_start(). ");
        if (null == msg.obj)
        	return;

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

	private void p2p_gateway_auth_ok(Message msg) {
        log("p2p_gateway_auth_ok. mResetAllGatewayRunning = " + mResetAllGatewayRunning);
		if (mResetAllGatewayRunning) {
			String did = (String) msg.obj;
			resetSendRestfactoryCommand();
			
		} else {
			toast(org.apache.cordova.R.string.password_ok);
			this.callJSFunction("native_p2p_connect_result", "AuthOK", "");
			
		}
	}
	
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
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}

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
									msg.what = 7;
									msg.obj = did;
									msg.sendToTarget();
								}
							}).setCancelable(false).show();
			
		} catch (Exception e) {
			log("show connect failed dialog exception!");
		}
	}

	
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
	
	private void connect_save_SSID() {
		log("connect_save_SSID. ");
		
		mWifiManager.reconnect();
		
		if(mP2PGwRunning == null && mSavedDID != null) {
	    	Message msg = mHandler.obtainMessage();
			msg.what = 7;
        	msg.obj = mSavedDID;

        	msg.sendToTarget();
    	}
	}

	public static void connect_save_SSID2() {
		log("connect_save_SSID. ");

		mWifiManager.reconnect();

		Message msg;
		if(mP2PGwRunning == null && mSavedDID != null) {
			msg = mHandler.obtainMessage();
			msg.what = 7;
			msg.obj = mSavedDID;

			msg.sendToTarget();
		}

		Log.v("WHS-Ceres", "exit");
		msg = mHandler.obtainMessage();
		msg.what = 100000;
		msg.obj = "," + ActivityLiveView.wizard_curCamera.dev_id1  + "," + ActivityLiveView.wizard_curCamera.view_pwd;
		msg.sendToTarget();

		int NETWORKID = save_getNetworkId;
		Log.e("wizard", String.valueOf(NETWORKID));
		mWifiManager.enableNetwork(NETWORKID, true);
	}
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
			m_LiveViewType = 1;

			Intent intent = new Intent();
			intent.putExtra("index", getCameraIndexFromDid(did));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(main_global_context, ActivityLiveView.class);
			
			isEnteringStatusPage = false;
			main_global_context.startActivity(intent);
		}
	}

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

					String gwVer = gateway.getString("gateway_app_version");
					String gwDid = gateway.getString("did");
					SharedPreferences preferences2 = getSharedPreferences("gateway", 0);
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
	
	
	class CamEventInfo {
		private int camIndex = 0;
		private int EventType = 0;
		private long utcTime = 0L;
		private int EventStatus = 0;
		private boolean bSeled = false;
		private String id;
		private String did;
		private String name;
		
		public CamEventInfo (int cam_index, int event, long time, int status, String id, String did, String name) {
			this.camIndex = cam_index;
			this.EventType = event;
			this.utcTime = time;
			this.EventStatus = status;
			bSeled = false;
			this.id = id;
			this.did = did;
			this.name = name;
		}
		public CamEventInfo (long time, String id, String did) {
			this.utcTime = time;
			this.id = id;
			this.did = did;
		}
		@Override
		public String toString() {
			Date d = new Date(utcTime);
			String date_str = d.toString();
			return id + "," + did + "," + name + "," + date_str; 
		}
	}

	private int mCamEventDelIndex = -1;


	class DelCamsEventListRunnable implements Runnable {
		@Override
		public void run() {
			for (CamEventInfo  e: mCamDelEventList) {
				mCamEventDelIndex+=1;
				
				int index = getCameraIndexFromDid(e.did);
				
				if (-1 == index) {
                    log("invalid did: " + e.did);
					continue;
				}
				
				P2PDev cam = ms_devs.get(index);
	
				byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, e.utcTime, (byte)1, 1);
				// 108: remove event request
				cam.sendIOCtrl_outer(108, pIOData, 16);
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
		
	}
	
	
	private Date mCamEventDateStart = null;
	private Date mCamEventDateStop = null;
	private int mCurrentSearchEventCameraChannel = 0;
	
	class GetCamsEventListRunnable implements Runnable {

		private P2PDev searchCamera;
		public GetCamsEventListRunnable(P2PDev did) {
			searchCamera = did;
		}

		@Override
		public void run() {
            log("getting eventlist for camera: " + searchCamera.dev_id1);
            log("start = " + mCamEventDateStart.toString() + ", end = " + mCamEventDateStop.toString());
			
			byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(
					mCurrentSearchEventCameraChannel,
					mCamEventDateStart.getTime(),
					mCamEventDateStop.getTime(), (byte)0, (byte)0);
			
			// 10: list event request
			searchCamera.sendIOCtrl_outer(10, pIOData, 24);
		}
	}
	/* LAN Device Search Starts */
	private String mInitString;

	private boolean mSearchResultValid = false;
	private TCPServerRunnable mSearchThread = null;
	
	private int SEARCH_TCP_LISTEN_PORT = 13000;
	
	private int SEARCH_TCP_READ_TIMEOUT = 3000;

	class TCPServerRunnable implements Runnable {
		@Override
		public void run() {
			try {

				ServerSocket serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT);

				while (true) {
					Socket socket = serverSocket.accept();
					log("get one gateway tcp connect");

					if (mSearchResultValid) {
						/*Get from gateway*/
						new Thread(new TCPReadDataRunnable(socket)).start();
					}
				}
			} catch (Exception e) {
				log("TCPServerRunnable exception!");
				mSearchThread = null;
				log("exit TCP Listen thread");
			}
		}
	}
	
	private ArrayList <String> mSearchResult = null;
	
	class TCPReadDataRunnable implements Runnable {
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
