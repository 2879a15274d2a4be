package com.p2p.extend;

/**
 * Head of an authentication packet (stream IO type 1, never encrypted), 16 bytes, little-endian:
 * 0..1 auth type (AUTH_AV_IO_Proto.AUTH_TYPE_*); 2..3 size of the data after the head;
 * 4..15 reserved (0). The data is one 16-byte AES block:
 * REQ (1, device): a random challenge; RESP (2, app): the challenge AES-128 encrypted with the view
 * password; OK (3, device): the session key AES-128 encrypted with the view password;
 * FAILED (4, device): no data.
 */
public class Ex_AuthHead {
	public static final int LEN_HEAD = 16;

	int nAuthType = 0;
	int nDataSize = 0;

	/**
	 * Unlike the other heads, this one is always read from offset 0.
	 */
	public void setData(final byte[] byts) {
		if (null == byts || byts.length < LEN_HEAD) {
			nAuthType = 0;
			nDataSize = 0;
			return;
		}
		nAuthType = ((0xFF & byts[1]) << 8) | (0xFF & byts[0]);
		// The size of one AES block (16) for REQ, RESP and OK, and 0 for FAILED.
		nDataSize = ((0xFF & byts[3]) << 8) | (0xFF & byts[2]);
	}

	public int getAuthType() {
		return nAuthType;
	}

	public int getDataSize() {
		return nDataSize;
	}
}
