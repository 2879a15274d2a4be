package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations,
		IRecvIOCtrlListener {

	private CamObjForWizard camObjForWizard = null;
	private static int ONE_SEARCH_TIME = 10000;// 10秒
	public static Handler mHandler = null;
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	private boolean mSearchResultValid = false;
	private TCPServerRunnable mSearchThread = null;
	// Search Gateway; (devId,checkSum,password)
	CountDownTimer mSearchTimer;
	private boolean stopGatewaySearch;
	private ArrayList<String> mSearchResult = null;// Store devId,checkSum,password
	private AlertDialog cameraWizardSearchingDialog;
	private boolean stopToFindCamera = false;
	private Handler cameraWizardLanSearchHandler;
	private Runnable cameraWizardLanSearchRunnable;
	private ArrayList<String> wizardPage2CameraLanSearchResult = new ArrayList<String>();
	private ArrayList<String> cameraLanSearchResult = new ArrayList<String>();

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
		msg.what = 55;
		msg.sendToTarget();
		return "waiting";
	}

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

	private boolean checkWizardPageCameraIsExisting(String fromPage, String cameraDid) {
		return (cameraLanSearchObjectIsExisting(cameraDid, ms_devs)
				|| cameraLanSearchStringIsExisting(cameraDid, cameraLanSearchResult)
				|| (fromPage.equalsIgnoreCase("WizardPage4") && cameraLanSearchStringIsExisting(cameraDid,
						wizardPage2CameraLanSearchResult)));
	}

	private boolean cameraLanSearchObjectIsExisting(String camreaDid, ArrayList<P2PDev> existingCameraArray) {
		for (int i = 0; i < existingCameraArray.size(); ++i) {
			P2PDev cameraObj = (P2PDev) existingCameraArray.get(i);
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

	private String uniformDidFormat(String cameraDid) {
		String newCameraDid = new String(cameraDid);
		if (cameraDid.length() == 15) {
			newCameraDid = cameraDid.substring(0, 4) + "-" + cameraDid.substring(4, 10) + "-" + cameraDid.substring(10);
		}
		return newCameraDid.toUpperCase();
	}

	private void cameraLanSearchWizard(final String fromPage) {
		Log.e("cameraLanSearchWizard", "fromPage:" + fromPage);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int[] nNum = { 0 };
					SearchLAN_Result[] result = SearchDID.searchLAN(nNum, 2);

					for (int i = 0; i < SearchDID.i_lan_search_number; i++) {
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

					for (int i = 0; i < SearchDID.i_lan_search_number; i++) {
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
					msg.what = 56;
					msg.obj = m_listSearch;
					msg.sendToTarget();
				}
			}
		}).start();
	}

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
					msg.what = 52;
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

	public void searchCameraLanWizard(final String wizardPage) {
		if (wizardPage.equalsIgnoreCase("wizardPage2")) {
			Message msg = mHandler.obtainMessage();
			msg.what = 57;
			msg.obj = "WizardPage2";
			msg.sendToTarget();
		} else if (wizardPage.equalsIgnoreCase("wizardPage4")) {
			Message msg = mHandler.obtainMessage();
			msg.what = 57;
			msg.obj = "WizardPage4";
			msg.sendToTarget();
		}
	}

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

	class TCPServerRunnable implements Runnable {
		@Override
		public void run() {
			try {
				ServerSocket serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT);
				while (true) {
					Socket socket = serverSocket.accept();
					log("get one gateway tcp connect");
					if (mSearchResultValid) {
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
		String ip = intToIp(ipAddress);
		return ip;
	}
}
