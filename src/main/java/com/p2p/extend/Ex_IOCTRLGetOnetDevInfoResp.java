/*
 * Decodes a 32-byte device status reply: user counts, CPU and IO bytes, 16-bit memory and SD
 * counters, a 32-bit reserve word, then LAN and WAN IPv4 addresses. The second constructor parses
 * at once through setData. Null or short input runs reset, which clears the user, SD, reserve and
 * IP fields but leaves the four device_ fields at their previous values.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLGetOnetDevInfoResp {
	public static final int LEN_HEAD = 32;

	int user_login;
	int user_active;
	byte[] user_reserve = new byte[6];

	int device_CPU_used;
	int device_IO_used;
	int device_mem_used;
	int device_mem_free;
	byte[] device_reserve = new byte[2];

	int SD_file_count;
	int SD_overwrite_count;
	int SD_reserve;

	byte[] net_lanIP = new byte[4];
	byte[] net_wanIP = new byte[4];

	public static String bytesToString(byte[] byts) {
		int iLen;
		for (iLen = 0; iLen < byts.length; iLen++) {
			if (byts[iLen] == 0) {
				break;
			}
		}

		return (iLen == 0 ? "" : new String(byts, 0, iLen));
	}

	public static String ipToString(byte[] byts) {
		String str = "";
		for (int iLen = byts.length - 1; iLen >= 0; iLen--) {
			int byt = 0xFF & byts[iLen];
			if (iLen >= 1) {
				str += byt;
				str += ".";
			} else {
				str += byt;
			}
		}

		return str;
	}

	private void reset() {
		user_login = 0;
		user_active = 0;
		Arrays.fill(user_reserve, (byte) 0);
		Arrays.fill(device_reserve, (byte) 0);
		SD_file_count = 0;
		SD_overwrite_count = 0;
		SD_reserve = 0;
		Arrays.fill(net_lanIP, (byte) 0);
		Arrays.fill(net_wanIP, (byte) 0);
	}

	public Ex_IOCTRLGetOnetDevInfoResp() {
		user_login = 0;
		user_active = 0;

		device_CPU_used = 0;
		device_IO_used = 0;
		device_mem_used = 0;
		device_mem_free = 0;

		SD_file_count = 0;
		SD_overwrite_count = 0;
		SD_reserve = 0;

		reset();
	}

	/**
	 * Fields start at Java's zero defaults, so a null array here still leaves everything at 0.
	 */
	public Ex_IOCTRLGetOnetDevInfoResp(final byte[] data, int beginPos) {
		setData(data, beginPos);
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

		// No 0xFF mask is applied, so these single bytes are sign-extended: a byte of 200 reads as
		// -56.
		user_login = byts[nPos];
		nPos += 1;

		user_active = byts[nPos];
		nPos += 1;

		System.arraycopy(byts, nPos, user_reserve, 0, user_reserve.length);
		nPos += 6;

		device_CPU_used = byts[nPos];
		nPos += 1;

		device_IO_used = byts[nPos];
		nPos += 1;

		// This is a 16-bit little-endian value, so 0x10 0x27 gives 10000.
		device_mem_used = ((0xFF & byts[nPos + 1]) << 8)
				| (0xFF & byts[nPos + 0]);
		nPos += 2;

		device_mem_free = ((0xFF & byts[nPos + 1]) << 8)
				| (0xFF & byts[nPos + 0]);
		nPos += 2;

		System.arraycopy(byts, nPos, device_reserve, 0, device_reserve.length);
		nPos += 2;

		SD_file_count = ((0xFF & byts[nPos + 1]) << 8)
				| (0xFF & byts[nPos + 0]);
		nPos += 2;

		SD_overwrite_count = ((0xFF & byts[nPos + 1]) << 8)
				| (0xFF & byts[nPos + 0]);
		nPos += 2;

		SD_reserve = ((0xFF & byts[nPos + 3]) << 24)
				| ((0xFF & byts[nPos + 2]) << 16)
				| ((0xFF & byts[nPos + 1]) << 8) | (0xFF & byts[nPos + 0]);
		nPos += 4;

		// Exactly 4 bytes are copied per address, ending at offset 32 from beginPos.
		System.arraycopy(byts, nPos, net_lanIP, 0, 4);
		nPos += 4;

		System.arraycopy(byts, nPos, net_wanIP, 0, 4);
	}

	public int getUser_login() {
		return user_login;
	}

	public int getUser_active() {
		return user_active;
	}

	public int getSD_file_count() {
		return SD_file_count;
	}

	public int getSD_overwrite_count() {
		return SD_overwrite_count;
	}

	public String getNetLanIP() {
		return ipToString(net_lanIP);
	}

	public String getNetWanIP() {
		return ipToString(net_wanIP);
	}
}
