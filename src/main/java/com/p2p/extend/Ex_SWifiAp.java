package com.p2p.extend;

/**
 * One Wi-Fi network a camera sees, 36 bytes: 0..31 SSID, NUL-terminated; 32 mode
 * (AUTH_AV_IO_Proto.IOCTRL_WIFIAPMODE_*); 33 encryption (IOCTRL_WIFIAPENC_*); 34 signal (0..100);
 * 35 status (1 = the camera is joined to it).
 * The Wi-Fi list reply (IOCtrl 28) is a count, little-endian int, then that many of these.
 */
public class Ex_SWifiAp {
	public static final int LEN_HEAD = 36;

	public byte[] ssid;
	public byte mode;
	public byte enctype;
	public byte signal;
	public byte status;

	public Ex_SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
		// The array itself is kept, not copied; later changes to it show here.
		this.ssid = ssid;
		this.mode = mode;
		this.enctype = enctype;
		this.signal = signal;
		this.status = status;
	}

	/**
	 * This is the size of one record. After the 4-byte count, record i starts at 4 + i * 36.
	 */
	public static int getTotalSize() {
		return LEN_HEAD;
	}
}
