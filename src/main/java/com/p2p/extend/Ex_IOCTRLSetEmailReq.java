/*
 * Builds the fixed 264-byte request that carries an SMTP server, port, SSL flag, login and
 * receiver address. The setters update fields that start from the constructor defaults, and
 * getBytes writes them at fixed offsets into one zero-filled buffer.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

public class Ex_IOCTRLSetEmailReq
{
	String smtp_svr;
	int smtp_port;
	byte bSSL;
	String username;
	String password;
	String receiver_email;
	
	public Ex_IOCTRLSetEmailReq()
	{
		smtp_svr = "";
		smtp_port = 25;
		bSSL = 0;
		username = "";
		password = "";
		receiver_email = "";
	}
	/**
	 * A null server name keeps the earlier one, but the port is always replaced.
	 */
	public void setSmtpSvr(String smtpSvr, int smtpPort)
	{
		if(smtpSvr != null)
			smtp_svr = smtpSvr;
		smtp_port = smtpPort;
	}
	
	public void setUserPwd(String user, String userPwd)
	{
		if(user != null)
			username = user;
		if(userPwd != null)
			password = userPwd;
	}
	
	public void setSSL(boolean bSsl)
	{
		if(bSsl == true)
			bSSL = 1;
		else
			bSSL = 0;
	}
	
	public void setReceiver(String receiver)
	{
		if(receiver != null)
			receiver_email = receiver;
	}
	
	public byte[] getBytes()
	{
		int nPos = 0;
		byte mData[] = new byte[LEN_HEAD];
		Arrays.fill(mData, (byte)0);
		
		// Each string uses the platform default charset and is cut to one byte under its slot, so
		// a zero byte always ends it; a 70-byte server name keeps bytes 0..62.
		byte[] bs = smtp_svr.getBytes();
		int len = (bs.length > 63)? 63:bs.length;
		System.arraycopy(bs, 0, mData, nPos, len);
		nPos += 64;
		
		bs = Packet.intToByteArray_Little(smtp_port);
		System.arraycopy(bs, 0, mData, nPos, 4);
		nPos += 4;
		
		mData[nPos] = bSSL;
		// The flag sits at offset 68 with three zero bytes after it, so username starts at 72,
		// password at 152 and receiver at 184.
		nPos += 1+3;
		
		bs = username.getBytes();
		len = (bs.length > 79)? 79:bs.length;
		System.arraycopy(bs, 0, mData, nPos, len);
		nPos += 80;
		
		bs = password.getBytes();
		len = (bs.length > 31)? 31:bs.length;
		System.arraycopy(bs, 0, mData, nPos, len);
		nPos += 32;
		
		bs = receiver_email.getBytes();
		len = (bs.length > 79)? 79:bs.length;
		System.arraycopy(bs, 0, mData, nPos, len);
		
		return mData;
	}
	
	public static final int LEN_HEAD = 64+4+4+80+32+80;
}
