/*
 * Waits for Wi-Fi to be switched on and then runs the pending operation through the WifiHotManager
 * callback, using the SSID and password given to the constructor.
 */
package com.velvalia.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStateBroadCast extends BroadcastReceiver {

	private WifiHotManager.WifiBroadCastOperations operations;
	private WifiHotManager.OpretionsType type;
	private String SSID, pWDString;

	public WifiStateBroadCast(WifiHotManager.WifiBroadCastOperations operation, String SSID,
			String pwd) {
		operations = operation;
		this.SSID = SSID;
		pWDString = pwd;
	}

	/**
	 * Must be called before Wi-Fi reaches the enabled state; otherwise that event runs nothing.
	 */
	public void setOpType(WifiHotManager.OpretionsType opType) {
		type = opType;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra reads as 0, which is not WIFI_STATE_ENABLED, so the broadcast is
			// ignored.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			Log.i("WIFI\ufffd\uf491\ufffd\ufffd", "wifiState" + wifiState);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_ENABLED:
				if (type != null) {
					operations.operationByType(type, SSID, pWDString);
				}

				break;

			}

		}

	}

}
