package com.fenbevel.ceres.whs;

import java.nio.ByteBuffer;

import android.os.Handler;

// Shell: its issue makes it the real gateway session.
public class P2PGateway {
	public String mGatewayDID;
	public String mGatewayPassword;
	public boolean isConnected = false;
	public boolean isAuth = false;

	public P2PGateway(Handler handler, String initString, String did, String password) {
		mGatewayDID = did;
		mGatewayPassword = password;
	}

	public void start_to_connect() {}
	public void do_loop() {}
	public void disconnect() {}
	public byte[] sendAndWaitReply(ByteBuffer buf, int len) { return null; }
	public byte[] loopWaitReply(ByteBuffer buf, int len) { return null; }
	public void sendUserAesKey(String key) {}
	public void sendUpgradeRequest(long size, String md5, String version) {}
	public void sendUpgradeFirmware(String path) {}
	public void sendStartUpgradeCmd(String answer) {}
}
