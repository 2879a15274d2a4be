package com.velvalia.WifiManager;

/**
 * State shared by the Wi-Fi helpers.
 */
public class Global {
	/** The SSID WifiHotManager is connecting to; WifiConnectBroadCast compares the new connection with it. */
	public static String SSID = null;
}
