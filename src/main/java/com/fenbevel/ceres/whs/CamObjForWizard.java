/*
 * Drives a camera setup wizard over a P2P connection: the caller stores the camera's DID, name,
 * password and location with setCameraInfo, then startConnect posts a connecting state and opens a
 * P2PDev with this object registered as its AV and IOCtrl listener. Connection callbacks come back
 * through updateAVInfo and onRecvIOCtrlData, filtered to the current camera, and either report
 * success directly or ask the camera for its Wi-Fi list. The parsed list is kept in a static list
 * and sent to the UI as a JSON string, and setWiFiList sends a chosen entry plus a password back
 * to the camera. Every UI update is one Message to the stored Handler, told apart by an arg1 code
 * from WIZARD_CAMERA_CONNECT_INFO_ARG1.
 */
package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.p2p.extend.Ex_IOCTRLSetWifiReq;
import com.p2p.extend.Ex_SWifiAp;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02hd.Packet;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 類別 CamObjForWizard 的單例：確保 CamObjForWizard 這個類別的實例在系統中有且僅有唯一一個。
 */
@SuppressLint("DefaultLocale")
public class CamObjForWizard implements IAVListener,IRecvIOCtrlListener {

	private static CamObjForWizard uniqInstance = null;	// 類別 CamObjForWizard 的單例
	/**
	 * Static and held by the single instance; handleWiFiListResp replaces its contents on each
	 * list reply, and setWiFiList and combineWiFiListToHtml read it by position.
	 */
	private static ArrayList<Ex_SWifiAp> m_wifiList = new ArrayList<Ex_SWifiAp>();	// 用來儲存 WiFi 列表的 ArrayList

	//*********************************投射物件**************************************************************
	private String wizardCameraObjDid = null;			// 攝影機的 DID (全球唯一識別碼)
	private String wizardCameraObjName = null;			// 攝影機的名稱 (使用者設備命名)
	private String wizardCameraObjPassword = null;		// 攝影機的密碼
	private String wizardCameraObjLocation = null;		// 攝影機的位置
	//********************************定義物件**************************************************************
	private P2PDev connectCamObj = null;				// 連線的攝影機物件
	/**
	 * Target of every UI message; a later getInstance call replaces it.
	 */
	private Handler whsHandler = null;					// Handler 用來跟主畫面溝通

	/**
	 * CamObjForWizard 的 建構子
	 * @param uiHandler
	 */
	private CamObjForWizard(Handler uiHandler)
	{
		whsHandler = uiHandler;
	}

	/**
	 * 取得 CamObjForWizard 物件實體
	 */
	public static synchronized CamObjForWizard getInstance(Handler uiHandler) {
		// Synchronized, so concurrent first calls still create one instance; later calls only swap
		// the handler.
		if (uniqInstance == null) {
			uniqInstance  = new CamObjForWizard(uiHandler); // 呼叫上方建構子初始化
		} else {
			// a main screen started again answers through its own handler
			uniqInstance.whsHandler = uiHandler;
		}
		return uniqInstance;
	}

	// 紀錄攝影機資訊
	public void setCameraInfo(String cameraConnectDid, String cameraConnectCameraName,
							  String cameraConnectPassword, String cameraConnectLocation)
	{
		wizardCameraObjDid = cameraConnectDid;
		wizardCameraObjName = cameraConnectCameraName;
		wizardCameraObjPassword = cameraConnectPassword;
		wizardCameraObjLocation = cameraConnectLocation;
	}

	/**
	 * 開始連線
	 */
	public void startConnect()
	{
		// The connecting state is queued on the handler before initCamObj, so it comes ahead of
		// any message the connection's callbacks post.
		showConnectingAlert();
		initCamObj();
	}

	/**
	 * 比較攝影機物件
	 */
	public boolean compareCameraObj(P2PDev compareCamera)
	{
		// Devices are matched by dev_id1 string equality only, and a camera from initCamObj must
		// already exist.
		return compareCamera.dev_id1.equals(connectCamObj.dev_id1);
	}

	/**
	 * 處理攝影機 AV 資訊更新
	 * @param codeInfo
	 * @param errCode
	 * @param intValue
	 */
	public void handleWizardCameraUpdateAVInfo(int codeInfo, int errCode, int intValue) {
		if (codeInfo == P2PDev.CONN_INFO_CONNECTED /* 連線成功 */) {
			// 判斷連接到網路線或 Wi-Fi
			if ( checkDidIsDWH(wizardCameraObjDid) || checkDidIsDWS(wizardCameraObjDid) )
			{
				sendConnectedMessage();
			} else {
				getWiFiRouterList();
			}
		} else if (codeInfo == P2PDev.CONN_INFO_CONNECT_WRONG_PWD /* 密碼錯誤 */) {
			// On each failure both listeners are removed, so no further callbacks from this camera
			// reach the wizard; a closed session also stops the connection but posts no UI
			// message.
			connectCamObj.unregAVListener(this);
			connectCamObj.unregRecvIOCtrlListener(this);
			showWrongSecurityCodeAlert();
		} else if (codeInfo == P2PDev.CONN_INFO_CONNECT_FAIL /* error */) {
			connectCamObj.unregAVListener(this);
			connectCamObj.unregRecvIOCtrlListener(this);
			showConnectFailedAlert();
		} else if (codeInfo == P2PDev.CONN_INFO_SESSION_CLOSED /* error */) {
			connectCamObj.unregAVListener(this);
			connectCamObj.unregRecvIOCtrlListener(this);
			cameraAbnormalDisconnect();
		}
	}

	/**
	 * 攝影機異常斷開連線
	 */
	public void cameraAbnormalDisconnect()
	{
		// Also called from initCamObj to drop the camera of an earlier start.
		connectCamObj.stopConn(true);
	}

	/**
	 * 處理攝影機 接收 IOCtrl 資料的函數
	 * @param codeInfo
	 * @param data
	 */
	public void handleWizardCameraRecvIOCtrlData(int codeInfo, byte[] data)
	{
		switch (codeInfo) {
			case 28 /* WiFi 列表回應 */:
				// The list is parsed before it is shown because displayWiFiList builds its JSON
				// from m_wifiList.
				handleWiFiListResp(data);
				displayWiFiList();   // 顯示 WiFi 列表
				break;
			case 30 /* 乙太網路拔除倒數 */: {
				showEthernetUnplugAlert();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 轉換到狀態頁面
	 */
	public String switchToStatusPage()
	{
		// Builds a one-element JSON array by hand; JSONObject.quote escapes each value, so a name
		// Door"1 becomes "Door\"1".
		String jsonString = "[{" +
				"\"name\":" + JSONObject.quote(wizardCameraObjName) + ", " +
				"\"password\":" + JSONObject.quote(wizardCameraObjPassword) + ", " +
				"\"did\":" + JSONObject.quote(wizardCameraObjDid) + ", " +
				"\"location\":" + JSONObject.quote(wizardCameraObjLocation) + "}]";

		return jsonString;
	}

	/**
	 * 設定 WiFi 列表
	 * @param wifiIndex 從 0 開始
	 * @param wifiPassword
	 */
	public void setWiFiList(String wifiIndex, String wifiPassword)
	{
		// The index is a position in m_wifiList as last sent by combineWiFiListToHtml; a
		// non-numeric string throws NumberFormatException, and an index outside 0 to size-1 sends
		// nothing.
		int wifiIndexInt = Integer.valueOf(wifiIndex);
		if (wifiIndexInt >= 0 && wifiIndexInt < m_wifiList.size()) {
			Ex_SWifiAp wifiItem = m_wifiList.get(wifiIndexInt);

			// SSID, mode and encryption type come from the parsed entry; the password is encoded
			// with the platform default charset.
			byte[] req = Ex_IOCTRLSetWifiReq.toBytes(wifiItem.ssid, wifiItem.mode, wifiItem.enctype, wifiPassword.getBytes());
			connectCamObj.sendIOCtrl_outer(0x1D /* 設定 WiFi 請求 */, req, req.length);
		}
	}

	/**
	 * 取得 Wi-Fi 的 router list
	 */
	private void getWiFiRouterList()
	{
		if (connectCamObj != null) {
			byte[] req = new byte[8];
			Arrays.fill(req, (byte)0);
			req[0] = 0;

			connectCamObj.sendIOCtrl_outer(0x1B /* WiFi 列表請求 */, req, req.length);
		}
	}

	public String combineWiFiListToHtml() {
		// An empty list gives null rather than an empty array, and displayWiFiList then posts a
		// null obj.
		if ( m_wifiList.size() != 0 ) {

			String jsonString = "[";

			for (int i=0; i<m_wifiList.size(); i++) {

				Ex_SWifiAp wifiItem = m_wifiList.get(i);

				// The comma is left off the last entry, so SSIDs A and B give
				// [{"ssid":"A"},{"ssid":"B"}].
				if (i < m_wifiList.size() - 1) {
					jsonString += "{\"ssid\":" + JSONObject.quote(convertByteArrayToString(wifiItem.ssid, 0)) + "},";
				} else {
					jsonString += "{\"ssid\":" + JSONObject.quote(convertByteArrayToString(wifiItem.ssid, 0)) + "}";
				}
			}

			jsonString += "]";

			return jsonString;

		} else {
			return null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//*********************************************************************************************************************//
	//***********************   Private Functions
	//*********************************************************************************************************************//
	/**
	 * 初始化攝影機物件的函數
	 */
	private void initCamObj()
	{
		// the camera of an earlier start is let go first
		if (connectCamObj != null) {
			connectCamObj.unregAVListener(this);
			connectCamObj.unregRecvIOCtrlListener(this);
			cameraAbnormalDisconnect();
		}
		P2PDev camera = new P2PDev();
		camera.cam_name = wizardCameraObjName;
		camera.dev_id1 = wizardCameraObjDid;
		camera.view_pwd = wizardCameraObjPassword;
		camera.assembleUID();
		// Both listeners are registered before startConn so the callbacks it raises reach this
		// object.
		camera.regAVListener(this);
		camera.regRecvIOCtrlListener(this);
		// set before the connection starts: its first state (connecting) comes back at once
		connectCamObj = camera;

		camera.startConn(0);
		camera.m_bEnterLiveView = false;
	}

	/**
	 * 顯示正在連接的提醒函數
	 */
	private void showConnectingAlert()
	{
		int arg1 = WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_CONNECTING.getValue();
		Object obj = null;
		int arg2 = -1;
		callBackToUiActivity(obj, arg1, arg2);
	}

	/**
	 * 發送已連線訊息函數
	 */
	private void sendConnectedMessage()
	{
		int arg1 = WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_CONNECTED.getValue();
		Object obj = null;
		int arg2 = -1;
		callBackToUiActivity(obj, arg1, arg2);
	}

	/**
	 * 顯示密碼錯誤提醒函數
	 */
	private void showWrongSecurityCodeAlert()
	{
		int arg1 = WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_WRONG_SECURITY_CODE.getValue();
		Object obj = null;
		int arg2 = -1;
		callBackToUiActivity(obj, arg1, arg2);
	}

	/**
	 * 顯示連線未知錯誤函數
	 */
	private void showConnectFailedAlert()
	{
		int arg1 = WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_DISCONNECT_UNKNOWN.getValue();
		Object obj = null;
		int arg2 = -1;
		callBackToUiActivity(obj, arg1, arg2);
	}

	/**
	 * 顯示 WiFi 列表函數
	 */
	private void displayWiFiList()
	{
		int arg1 = WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_GET_WIFI_LIST.getValue();
		String obj = combineWiFiListToHtml();
		int arg2 = -1;
		callBackToUiActivity(obj, arg1, arg2);
	}

	/**
	 * 顯示乙太網路拔除提醒函數
	 */
	private void showEthernetUnplugAlert()
	{
		int arg1 = WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_WIFI_ETHERNET_COUNTDOWN.getValue();
		Object obj = null;
		int arg2 = -1;
		callBackToUiActivity(obj, arg1, arg2);
	}

	/**
	 * 回朔UI上的活動函數
	 */
	private void callBackToUiActivity(Object obj, int arg1, int arg2)
	{
		// Message.obtain with the handler sets it as the target; every callback here shares one
		// what value, arg1 carries the enum code and each caller passes -1 as arg2.
		Message msg = Message.obtain(whsHandler);
		msg.what = WHS.MSG_SEARCH_WIZARD_CAMERA_CONNECT_INFO;
		msg.arg1 = arg1;
		msg.obj = obj;
		msg.arg2 = arg2;
		whsHandler.sendMessage(msg);
	}

	/**
	 * 處理WiFi列表回朔函數
	 */
	private void handleWiFiListResp(byte[] data)
	{
		// Reply layout as read here: a little-endian record count at offset 0, then records of
		// Ex_SWifiAp.getTotalSize() bytes from offset 4, so record i starts at 4 + i*size; if size
		// were 36, record 2 would start at 76.
		int cnt = Packet.byteArrayToInt_Little(data, 0);
		int size = Ex_SWifiAp.getTotalSize();
		int pos = 4;

		// Cleared first, so a reply that is too short or has no records leaves the list empty.
		m_wifiList.clear();

		if (cnt < 1 || data.length < 40)
			return;

		for (int i=0; i < cnt; i++) {
			// Stops once the 36 bytes read from a record would pass the end of data, so a count
			// larger than the payload yields fewer entries.
			if (i * size + pos + 36 > data.length)
				break;

			byte[] ssid = new byte[32];
			Arrays.fill(ssid, (byte)0);
			// Only 31 SSID bytes are copied, so ssid[31] stays zero and convertByteArrayToString
			// always finds a terminator.
			System.arraycopy(data, i * size + pos, ssid, 0, 31);

			// Bytes 32 to 35 of each record hold mode, encryption type, signal and status in that
			// order.
			byte mode = data[i * size + pos + 32];
			byte enctype = data[i * size + pos + 33];
			byte signal = data[i * size + pos + 34];
			byte status = data[i * size + pos + 35];
			m_wifiList.add(new Ex_SWifiAp(ssid, mode, enctype, signal, status));
		}

	}

	/**
	 * 檢查該 設備ID 是否以 AS 開頭
	 * @param did
	 * @return
	 */
	private boolean checkDidIsDWS(String did)
	{
		// The first two characters are upper-cased before comparing, so as, As and AS all match.
		return (did.subSequence(0, 2).toString().toUpperCase().equals("AS")) ? true : false;
	}

	/**
	 * 檢查該 設備ID 是否以 AH 開頭
	 * @param did
	 * @return
	 */
	private boolean checkDidIsDWH(String did)
	{
		return (did.subSequence(0, 2).toString().toUpperCase().equals("AH")) ? true : false;
	}

	//位元組轉換成字串
	private String convertByteArrayToString(byte[] data, int fromPosition)
	{
		// A negative start gives an empty string.
		if (fromPosition >= 0 ) {
			StringBuilder covertString = new StringBuilder("");

			for (int i=fromPosition; i<data.length; i++) {
				if (data[i] != 0) {
					// Each byte becomes one char with no charset decoding, and reading stops at
					// the first zero byte, so the bytes H, i, 0, x give Hi.
					covertString.append((char)data[i]);
				} else {
					break;
				}
			}

			return covertString.toString();
		}
		else
			return "";
	}

	//*********************************************************************************************************************//
	//*********************************************************************************************************************//
	//*********************************************************************************************************************//

	/**
	 * 傳給 UI 的訊息 arg1，UI 根據不同的值執行不同的操作
	 */
	public enum WIZARD_CAMERA_CONNECT_INFO_ARG1 {
		/**
		 * These values 0 to 5 are what callBackToUiActivity puts in Message.arg1.
		 */
		WIZARD_CAMERA_CONNECT_INFO_ARG1_CONNECTING(0),
		WIZARD_CAMERA_CONNECT_INFO_ARG1_CONNECTED(1),
		WIZARD_CAMERA_CONNECT_INFO_ARG1_WRONG_SECURITY_CODE(2),
		WIZARD_CAMERA_CONNECT_INFO_ARG1_DISCONNECT_UNKNOWN(3),
		WIZARD_CAMERA_CONNECT_INFO_ARG1_WIFI_ETHERNET_COUNTDOWN(4),
		WIZARD_CAMERA_CONNECT_INFO_ARG1_GET_WIFI_LIST(5);

		private final int value;

		private WIZARD_CAMERA_CONNECT_INFO_ARG1(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	 }

	public void onRecvIOCtrlData(int codeInfo, Object o, byte[] data) {
		P2PDev camera = (P2PDev) o;

		// Callbacks are acted on only for the camera whose dev_id1 matches the current one.
		if (compareCameraObj(camera)) {
			handleWizardCameraRecvIOCtrlData(codeInfo, data);
		}
	}

	/**
	 * Video frames and updateAVInfo2 events are not used by the wizard.
	 */
	public void updateVFrame(Bitmap bmp, Object o) {}

	public void updateAVInfo(int codeInfo, Object o, int errCode, int intValue) {

		P2PDev camera = (P2PDev) o;

		if (compareCameraObj(camera)) {
			handleWizardCameraUpdateAVInfo(codeInfo, errCode, intValue);
		}
	}

	public void updateAVInfo2(int codeInfo, Object o, int errCode, int intValue) {}
}
