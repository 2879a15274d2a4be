/*
 * Decodes a format-storage reply: an unsigned storage index byte, then a result byte matching the
 * RESULT_ constants. Null or short input sets storage 0 and RESULT_FAIL.
 */
package com.p2p.extend;

public class Ex_IOCTRLFormatExtStorageResp {
	public static final int LEN_HEAD = 2 * 4;

	public static final byte RESULT_SUCC = 0x00;
	public static final byte RESULT_NO_SDCARD = 0x01;
	public static final byte RESULT_SDCARD_READ_ONLY = 0x02;
	public static final byte RESULT_HARDWARE_ERR = 0x03;
	public static final byte RESULT_FAIL = 0x04;
	public static final byte RESULT_REBOOT = 0x05;
	public static final byte RESULT_NO_SUPPORT = (byte) 0xFF;

	short storage = 0;
	byte result = RESULT_FAIL;

	public void setData(final byte[] byts, int beginPos) {
		if (null == byts) {
			storage = 0;
			result = RESULT_FAIL;
			return;
		}

		if (byts.length < LEN_HEAD) {
			storage = 0;
			result = RESULT_FAIL;
			return;
		}

		int nPos = beginPos;
		
		storage = (short) (0xFF & byts[nPos]);
		nPos += 1;
		
		result = byts[nPos];
	}

	public short getStorageIndex() {
		return storage;
	}

	/**
	 * The mask makes RESULT_NO_SUPPORT come back as 255, not -1.
	 */
	public int getResult() {
		return 0xFF & result;
	}

}
