package com.p2p.extend;

/**
 * Banner in front of every packet on a PPPP channel, 4 bytes:
 * 0..2 size of what follows, little-endian, 24 bits; 3 stream IO type (AUTH_AV_IO_Proto.SIO_TYPE_*:
 * 1 auth, 2 video, 3 audio, 4 IOCtrl, 5 file).
 * What follows is a 16-byte head (Ex_AuthHead, AVIOCtrlHead or AVFrameHead) and its data.
 */
public class AVStreamIOHead {
	public static final int LEN_HEAD = 4;

	int nDataSize = 0;
	int nStreamIOType = 0;

	public void setData(final byte[] byts) {
		// A short or null buffer gives size 0 and type 0.
		if (null == byts || byts.length < LEN_HEAD) {
			nDataSize = 0;
			nStreamIOType = 0;
			return;
		}
		// Three bytes, so at most 16777215: bytes 10 00 00 give 16.
		nDataSize = ((0xFF & byts[2]) << 16) | ((0xFF & byts[1]) << 8) | (0xFF & byts[0]);
		nStreamIOType = 0xFF & byts[3];
	}

	public int getDataSize() {
		return nDataSize;
	}

	public int getStreamIOType() {
		return nStreamIOType;
	}
}
