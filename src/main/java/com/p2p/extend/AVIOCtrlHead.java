package com.p2p.extend;

/**
 * Head of an IOCtrl packet (stream IO type 4), 16 bytes, little-endian:
 * 0..1 IOCtrl type (AUTH_AV_IO_Proto.IOCTRL_TYPE_*); 2..3 size of the data after the head;
 * 4 XOR key of the data; 5..15 reserved (0).
 * With AES on, the 16 head bytes travel AES-128 encrypted with the session key and each data byte
 * is XORed with the key byte.
 */
public class AVIOCtrlHead {
	public static final int LEN_HEAD = 16;

	int nIOCtrlType = 0;
	int nDataSize = 0;
	byte bytXorKey = 0;

	public void setData(final byte[] byts, int beginPos) {
		// A short or null buffer zeroes all three fields.
		if (null == byts || byts.length < beginPos + LEN_HEAD) {
			nIOCtrlType = 0;
			nDataSize = 0;
			bytXorKey = 0;
			return;
		}
		nIOCtrlType = ((0xFF & byts[beginPos + 1]) << 8) | (0xFF & byts[beginPos + 0]);
		// Two bytes, so the data after the head is at most 65535 bytes.
		nDataSize = ((0xFF & byts[beginPos + 3]) << 8) | (0xFF & byts[beginPos + 2]);
		bytXorKey = byts[beginPos + 4];
	}

	public int getIOCtrlType() {
		return nIOCtrlType;
	}

	public int getDataSize() {
		return nDataSize;
	}

	public byte getXorKey() {
		return bytXorKey;
	}
}
