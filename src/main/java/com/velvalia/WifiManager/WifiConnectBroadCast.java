/*
 * Listens for network state broadcasts and, once the state is CONNECTED, tells the WifiHotManager
 * callback whether the joined network is the expected one. The callback gets that result together
 * with the current WifiInfo. Every other state is only logged.
 */
package com.velvalia.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

public class WifiConnectBroadCast extends BroadcastReceiver {

	private WifiHotManager.WifiBroadCastOperations operations;

	public WifiConnectBroadCast(WifiHotManager.WifiBroadCastOperations operationdb) {
		operations = operationdb;
	}
	private WifiManager wifiManager;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			Parcelable parcelableExtra = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (null != parcelableExtra) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				NetworkInfo.State state = networkInfo.getState();
				// The manager is fetched again from the given context on each broadcast, so the
				// field holds only the most recent one.
				this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String cw_ssidName = wifiInfo.getSSID();
				switch (state) {
				case CONNECTED:
					Log.e("APActivity", "CONNECTED");
					// This is a substring test, so an SSID wrapped in quotes, as Android reports
					// it, or one with extra characters around it still matches Global.SSID.
					if (cw_ssidName.contains(Global.SSID)) {
					operations.disPlayWifiConResult(true, wifiInfo);
					}else {
						operations.disPlayWifiConResult(false, wifiInfo);
					}
					
					break;
				case CONNECTING:
					Log.e("APActivity", "CONNECTING");
					break;
				case DISCONNECTED:
					Log.e("APActivity", "DISCONNECTED");
					break;

				case DISCONNECTING:
					Log.e("APActivity", "DISCONNECTING");
					break;
				case SUSPENDED:
					Log.e("APActivity", "SUSPENDED");
					break;
				case UNKNOWN:
					Log.e("APActivity", "UNKNOWN");
					break;

				default:
					break;
				}

			}
		}
	}
	

}
