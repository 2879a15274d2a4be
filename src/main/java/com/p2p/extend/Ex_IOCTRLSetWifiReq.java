package com.p2p.extend;

import java.util.Arrays;

/**
 * Set Wi-Fi request (IOCtrl 29), 68 bytes: 0..31 SSID, NUL-terminated; 32..63 password,
 * NUL-terminated; 64 mode (AUTH_AV_IO_Proto.IOCTRL_WIFIAPMODE_*); 65 encryption
 * (IOCTRL_WIFIAPENC_*); 66..67 reserved (0). Longer SSIDs and passwords are cut to 31 bytes.
 */
public class Ex_IOCTRLSetWifiReq {
	public static final int LEN_HEAD = 68;

	public static byte[] toBytes(byte[] ssid, byte mode, byte enctype, byte[] password) {
		byte[] result = new byte[LEN_HEAD];
		Arrays.fill(result, (byte) 0);
		// Copying at most 31 bytes leaves byte 31 (and 63 for the password) at 0 as the
		// terminator. A null array throws.
		System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 31));
		System.arraycopy(password, 0, result, 32, Math.min(password.length, 31));
		result[64] = mode;
		result[65] = enctype;
		return result;
	}
}
