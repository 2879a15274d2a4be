/*
 * Reads the motion sensitivity as a little-endian 32-bit int from the second 4-byte word of the
 * reply. Null or short input gives 0.
 */
package com.p2p.extend;

public class Ex_IOCTRLGetMotionDetectResp {
	public static final int LEN_HEAD = 2 * 4;
	int sensitivity = 0;

	private void reset() {
		sensitivity = 0;
	}

	public Ex_IOCTRLGetMotionDetectResp() {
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

		// The first 4 bytes of the reply are skipped unread.
		int nPos = beginPos + 4;

		sensitivity = ((0xFF & byts[nPos + 3]) << 24)
				| ((0xFF & byts[nPos + 2]) << 16)
				| ((0xFF & byts[nPos + 1]) << 8) | (0xFF & byts[nPos + 0]);
	}

	public int getSensitivity() {
		return sensitivity;
	}
}
