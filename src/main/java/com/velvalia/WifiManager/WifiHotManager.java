package com.velvalia.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Scans for access points and joins one, reporting through WifiBroadCastOperations. When Wi-Fi is
 * off it is switched on first, and WifiStateBroadCast hands the pending operation back through
 * operationByType once it is on.
 */
public class WifiHotManager {

	public static enum OpretionsType {
		CONNECT, SCAN
	}

	public interface WifiBroadCastOperations {
		/** The access points a scan found. */
		public void disPlayWifiScanResult(List<ScanResult> wifiList);

		/** Whether the new connection is to the network asked for. */
		public boolean disPlayWifiConResult(boolean result, WifiInfo wifiInfo);

		/** Wi-Fi is on now: carry out the operation that waited for it. */
		public void operationByType(OpretionsType type, String SSID, String pWd);
	}

	private Context mContext;
	private WifiManager mWifimanager;
	private WifiBroadCastOperations operations;
	private WifiStateBroadCast wifiStateReceiver;
	private WifiConnectBroadCast wifiConnectReceiver;
	private BroadcastReceiver wifiScanReceiver;

	public WifiHotManager(Context context, WifiBroadCastOperations operations) {
		mContext = context;
		this.operations = operations;
		mWifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public void scanWifiHot() {
		if (!mWifimanager.isWifiEnabled()) {
			enableWifi(OpretionsType.SCAN, null, null);
			return;
		}
		unRegisterWifiStateBroadCast();
		if (wifiScanReceiver == null) {
			wifiScanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					unRegisterWifiScanBroadCast();
					operations.disPlayWifiScanResult(mWifimanager.getScanResults());
				}
			};
			mContext.registerReceiver(wifiScanReceiver,
					new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		mWifimanager.startScan();
	}

	/** Joins SSID; an empty or null password joins an open network. */
	public void connectToHotpot(String SSID, String pwd) {
		if (!mWifimanager.isWifiEnabled()) {
			enableWifi(OpretionsType.CONNECT, SSID, pwd);
			return;
		}
		unRegisterWifiStateBroadCast();
		Global.SSID = SSID;
		if (wifiConnectReceiver == null) {
			wifiConnectReceiver = new WifiConnectBroadCast(operations);
			mContext.registerReceiver(wifiConnectReceiver,
					new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		}
		int netId = mWifimanager.addNetwork(createWifiConfig(SSID, pwd));
		boolean enabled = mWifimanager.enableNetwork(netId, true);
		log("connectToHotpot " + SSID + ": netId = " + netId + ", enabled = " + enabled);
		mWifimanager.reconnect();
	}

	public void unRegisterAll() {
		unRegisterWifiStateBroadCast();
		unRegisterWifiScanBroadCast();
		if (wifiConnectReceiver != null) {
			mContext.unregisterReceiver(wifiConnectReceiver);
			wifiConnectReceiver = null;
		}
	}

	private void enableWifi(OpretionsType type, String SSID, String pwd) {
		unRegisterWifiStateBroadCast();
		wifiStateReceiver = new WifiStateBroadCast(operations, SSID, pwd);
		wifiStateReceiver.setOpType(type);
		mContext.registerReceiver(wifiStateReceiver,
				new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		mWifimanager.setWifiEnabled(true);
	}

	private void unRegisterWifiStateBroadCast() {
		if (wifiStateReceiver != null) {
			mContext.unregisterReceiver(wifiStateReceiver);
			wifiStateReceiver = null;
		}
	}

	private void unRegisterWifiScanBroadCast() {
		if (wifiScanReceiver != null) {
			mContext.unregisterReceiver(wifiScanReceiver);
			wifiScanReceiver = null;
		}
	}

	private WifiConfiguration createWifiConfig(String SSID, String pwd) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";
		config.status = WifiConfiguration.Status.ENABLED;
		if (pwd == null || pwd.length() == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (pwd.matches("[0-9A-Fa-f]{64}")) {
				config.preSharedKey = pwd;
			} else {
				config.preSharedKey = "\"" + pwd + "\"";
			}
		}
		return config;
	}

	protected void log(String text) {
		Log.i("WifiHotManager", text);
	}
}
