package com.velvalia.WifiManager;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * The Wi-Fi callbacks of WHS and ActivityWizard (and of WifiStateBroadCast, WifiConnectBroadCast).
 */
public class WifiHotManager {

	/**
	 * This is the operation that waits until Wi-Fi is on, then is run through operationByType.
	 */
	public static enum OpretionsType {
		CONNECT, SCAN
	}

	/**
	 * The broadcast receivers call these back on the screen that started the scan or connection.
	 */
	public interface WifiBroadCastOperations {
		/** The access points a scan found. */
		public void disPlayWifiScanResult(List<ScanResult> wifiList);

		/** Whether the new connection is to the network asked for. */
		public boolean disPlayWifiConResult(boolean result, WifiInfo wifiInfo);

		/** Wi-Fi is on now: carry out the operation that waited for it. */
		public void operationByType(OpretionsType type, String SSID, String pWd);
	}
}
