package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.google.android.gcm.GCMRegistrar;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.garvivex.utils.StarxCheckGatewayUpgrade;
import com.garvivex.utils.StarxFileHandler;
import com.garvivex.utils.StarxNetworkUtil;
import com.sollera.unidenhome.R;
import com.sollera.unidenhome.ServerUtilities;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations,
		IRecvIOCtrlListener {

	public static String URL_SCALEAPP_INDEX = "file:///android_asset/www/"
			+ "index.html";
	public static String URL_HOMEPAGE = "file:///android_asset/www/"
			+ "index.html";
	public static String URL_GATEWAYLIST = "file:///android_asset/www/"
			+ "index.html#/gatewaylist";
	public static String URL_RECEIVERLIST = "file:///android_asset/www/"
			+ "index.html#/receiverlist";

	public static boolean AES_ENABLE = true;

	private static P2PGateway mP2PGwRunning = null;
	public static WHS SELF = null;
	public static volatile boolean mResetAllGatewayRunning = false;
	public static ArrayList<ItemModel> mItemsList = null;

	public static Handler mHandler;

	private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
	private int SEARCH_TCP_LISTEN_PORT = 13000;

	private String mWebviewUrl = null;

	private JSONArray mResetGatewayArray = null;
	private int mResetGatewayIndex = -1;

	private String mResetFileName = "/factoryreset";

	private StarxCheckGatewayUpgrade mGatewayUpgrade;
	private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;


	private Button event_startdate;
	private Button event_starttime;
	private Button event_enddate;
	private Button event_endtime;

	private Calendar calStart;
	private Calendar calStop;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;


	private void sendSearchGatewayBroadcast() {
		log("sendSearchGatewayBroadcast()");
		DatagramSocket sendSocket = null;

		String myIP = getWiFiIP(this);
		// Payload is "search_gateway:<wifi ip>:13000", telling gateways where to answer over TCP.
		String sendDate = "search_gateway:" + myIP + ":" + SEARCH_TCP_LISTEN_PORT;

		// The multicast lock is taken before the send and released after the socket closes, so it
		// is held only for this one broadcast.
		allowMulticast();

		try {
			// The socket binds to the same port it sends to, so a second broadcast while one is
			// open fails with a bind exception, which is only logged.
			sendSocket = new DatagramSocket(SEARCH_BROADCAST_GATEWAY_PORT);
			byte[] buffer = new byte[sendDate.length()];
			DatagramPacket sendPacket = new DatagramPacket(buffer,
					sendDate.length());

			byte[] data = sendDate.getBytes();
			sendPacket.setData(data);
			sendPacket.setLength(data.length);
			sendPacket.setPort(SEARCH_BROADCAST_GATEWAY_PORT);
			InetAddress broadcastAddr = InetAddress.getByName("255.255.255.255");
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
	 * Blocks the caller for at most miliseconds. Returns the byte count read, or -1 on timeout,
	 * interruption or read failure. The pending read is cancelled either way, so a late reply is
	 * not delivered into buffer.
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
	 * A null did is never found. Matching is exact and case-sensitive.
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
	 * Only the first entry whose did equals oldDid is rewritten, and the list is saved only when
	 * such an entry exists. The returned array is unchanged when oldDid is absent, and null when
	 * nothing is stored.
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
	 * Appends without checking for an existing did, so calling twice stores duplicates. Push
	 * registration is sent after the save, on a background thread, once per call.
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

			// An empty cached id falls back to the registrar; if that is also empty, no
			// registration is sent.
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

	/**
	 * Returns at once. Message 90 shows the dialog, and the chosen range reaches the web side
	 * later through respSearchFilter.
	 */
	public String showSearchFilter() {
		mHandler.sendEmptyMessage(90);
		return "waiting";
	}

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

		// The default range is the last hour up to now.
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
								// Changing the time zone does not change getTimeInMillis, so start
								// and end are always epoch milliseconds in UTC.
								calStart.setTimeZone(TimeZone.getTimeZone("gmt"));
								calStop.setTimeZone(TimeZone.getTimeZone("gmt"));

								log("====================> calStart = "
										+ calStart.getTime()
										+ ", calStop = " + calStop.getTime());

								log("========> start = "
										+ calStart.getTimeInMillis()
										+ ", end = " + calStop.getTimeInMillis());
								// Both values are sent as JSON strings, not numbers.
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
	public String getSimpleMode(){
		SharedPreferences mPref = getSharedPreferences("gateway",
				MODE_PRIVATE);
		// "empty" is returned when no gateway has been marked for simple mode.
		String did = mPref.getString("simple_mode", "empty");
		log("getSimpleMode(). did = " + did);
		return did;
	}
	public String setSimpleMode(String check,String did){
		log("setSimpleMode(). yesno = " + check + ", did = " + did);
		SharedPreferences mPref = getSharedPreferences("gateway",
				MODE_PRIVATE);
		SharedPreferences.Editor mEdit = mPref.edit();
		// Any value other than "yes" clears the setting.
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
	public boolean checkIfSensorExisting(String sensorBing){
		int itemListCount=mItemsList.size();
		for(int j = 0; j < itemListCount; j++){
			ItemModel tempItem = mItemsList.get(j);
			// Bind values are compared ignoring case.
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

	public void stopFirmwareUpgrade() {
		if (mGatewayUpgrade != null) {
			mGatewayUpgrade.stopUpgradeProgress();
		}

		// The listener is dropped before the user-cancel exit runs, so no further download
		// callbacks reach it.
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
	 * Always returns true, even when nothing starts for lack of network.
	 */
	public boolean resetAllGateway() {

		if (StarxNetworkUtil.isNetworkAvailable(this)) {
			startResetAllGateways();
		} else {
			toast(org.apache.cordova.R.string.please_check_network);
		}

		return true;
	}

	private void startResetAllGateways() {
		log("startResetAllGateways");
		// This flag prevents a second reset pass while one is running; it is cleared only in
		// stopResetAllGateways.
		if (!mResetAllGatewayRunning){
			mResetGatewayArray = getGatewayList();
			final int length = mResetGatewayArray.length();
			if (length >= 1) {
				mResetAllGatewayRunning = true;
				// The index starts at -1 because resetNextGateway increments before use, so the
				// first gateway handled is index 0.
				mResetGatewayIndex = -1;
				JSONObject obj;
				String did;
				for (int i = 0; i < length; i++) {
					try {
						obj = mResetGatewayArray.getJSONObject(i);
						did = obj.getString("did");
						// Every gateway is first marked "hidden" on the page; a malformed entry
						// stops the marking, but the reset pass still starts.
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
	 * One step of the reset sequence. Once the index passes the last entry it posts 902. Otherwise
	 * it posts message 1 with the next gateway object, and the reply returns via 901 to
	 * getResetCommandReply, which calls this again. Gateways are therefore reset strictly one
	 * after another.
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
					// Equality is checked rather than >=, because the index is advanced exactly
					// once per step.
					if(mResetGatewayIndex == mResetGatewayArray.length()){
						Message msg = mHandler.obtainMessage();
						msg.what = 902;
						msg.sendToTarget();
					}else{
						JSONObject obj = mResetGatewayArray
								.getJSONObject(mResetGatewayIndex);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = obj;
						msg.arg1 = 0;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void resetSendRestfactoryCommand() {
		log("resetSendRestfactoryCommand");
		new Thread(new Runnable() {

			@Override
			public void run() {
				String cmd = "{\"callid\":\"123\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}";
				String reply = request_command(cmd);
				Message msg = mHandler.obtainMessage();
				msg.what = 901;
				msg.obj = reply;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * An unparsable reply, or a missing "result" object, counts as "Fail". The sequence always
	 * moves on to the next gateway.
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
	 * Reports "OK" for the first stored gateway and "Fail" for the rest, without contacting any
	 * gateway. stopResetAllGateways runs immediately, without waiting for the thread.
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
	 * Returns null when the stored list cannot be parsed or loaded.
	 */
	public JSONArray getGatewayList() {
		JSONArray gwList = null;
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
			// The gateway list URL also contains index.html, so it is checked separately to force
			// a reload back to the home page. A null current URL lands in the catch, and nothing
			// is loaded.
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

	public String request_devicejsontree() {
		log("request_devicejsontree()");

		int length = 256;
		// Only the 4-byte header is sent (length argument 4); the rest of the 256-byte buffer is
		// unused capacity.
		ByteBuffer cmdBuffer = ByteBuffer.allocate(length);
		cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// command id 18 is carried in the top byte of the header word
		cmdBuffer.putInt(18 << 24);
		byte[] reply = mP2PGwRunning.sendAndWaitReply(cmdBuffer, 4);

		String replyStr;
		if (AES_ENABLE) {
			// AES replies are whole 16-byte blocks, so any other length cannot be decrypted and is
			// turned into a JSON error string instead.
			if (reply.length % 16 == 0) {
				replyStr = AESUtils.decryptAES(reply);
				// delTailString runs only on a successful decrypt; a null decrypt result is
				// returned to the caller as null.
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

}
