/*
 * Decodes an email-settings reply. The layout is a 64-byte server name, a little-endian port, an
 * SSL flag with three skipped bytes, an 80-byte username, a 32-byte password and an 80-byte
 * receiver, which totals the 264 bytes of LEN_HEAD. Null or short input restores empty strings,
 * port 25 and SSL off.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

public class Ex_IOCTRLGetEmailResp {
	public static final int LEN_HEAD = 264;
	String smtp_svr;
	int smtp_port;
	byte bSSL;
	String username;
	String password;
	String receiver_email;

	/**
	 * Scans at most nMaxLen bytes from nBegin and stops at a zero. A 64-byte field holding "smtp"
	 * and then zero gives "smtp"; a field with no zero gives all nMaxLen bytes.
	 */
	public static String bytesToString(byte[] byts, int nBegin, int nMaxLen) {
		int iLen = nBegin;
		while (iLen < nBegin + nMaxLen) {
			if (byts[iLen] == 0) {
				break;
			}
			iLen++;
		}

		return (iLen == nBegin ? "" : new String(byts, nBegin, iLen - nBegin));
	}

	public void reset() {
		smtp_svr = "";
		smtp_port = 25;
		bSSL = 0;
		username = "";
		password = "";
		receiver_email = "";
	}

	public Ex_IOCTRLGetEmailResp() {
		reset();
	}

	public void setData(final byte[] byts, int beginPos) {
		if (null == byts) {
			reset();
			return;
		}

		if (byts.length < LEN_HEAD) {
			reset();
			return;
		}

		int nPos = beginPos;
		smtp_svr = bytesToString(byts, nPos, 16 * 4);
		nPos += 16 * 4;

		smtp_port = Packet.byteArrayToInt_Little(byts, nPos);
		nPos += 4;

		// The port is fixed but bSSL is kept as sent.
		if (smtp_port == 0) {
			// port err, reset to 25
			smtp_port = 25;
		}

		bSSL = byts[nPos];
		nPos += 1;
		// The three bytes after the SSL flag are skipped, so username starts at offset 72 from
		// beginPos (64 + 4 + 4).
		nPos += 3;

		username = bytesToString(byts, nPos, 20 * 4);
		nPos += 20 * 4;

		password = bytesToString(byts, nPos, 8 * 4);
		nPos += 8 * 4;

		receiver_email = bytesToString(byts, nPos, 20 * 4);
		nPos += 20 * 4;

	}

	public String getEmailSvr() {
		return smtp_svr;
	}

	public int getEmailSvrPort() {
		return smtp_port;
	}

	public boolean isSSL() {
		return (bSSL != 0);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getRecverMail() {
		return receiver_email;
	}

}
