/*
 * Reads three little-endian 32-bit ints from a remove-events reply: result, removed files and
 * removed directories. LEN_HEAD demands 16 bytes, so a fourth word must be present but is not
 * read.
 */
package com.p2p.extend;

public class Ex_IOCTRLRemoveEventResq {
	public static final int LEN_HEAD=4 * 4;
	
	/**
	 * Defaults to 1 and falls back to it on null or short input; nothing here says whether 1
	 * means failure.
	 */
	int result = 1;
	int RemovedFiles;
	int RemovedDirs;
	
	private void reset() {
		result = 1;
		RemovedFiles = 0;
		RemovedDirs = 0;
	}
	
	public void setData(final byte[] byts, int beginPos) {
		if(null == byts) {
			reset();
			return;
		}
		
		if(byts.length < LEN_HEAD) {
			reset();
			return;
		}
		
		int nPos = beginPos;
		// The byte at nPos is the lowest, so 03 00 00 00 gives 3.
		result = 	 	  ((0xFF & byts[nPos + 3]) << 24)
						| ((0xFF & byts[nPos + 2]) << 16)
						| ((0xFF & byts[nPos + 1]) << 8)
						 | (0xFF & byts[nPos + 0]);
		nPos += 4;
		
		RemovedFiles =    ((0xFF & byts[nPos + 3]) << 24)
						| ((0xFF & byts[nPos + 2]) << 16)
						| ((0xFF & byts[nPos + 1]) << 8)
						 | (0xFF & byts[nPos + 0]);
		nPos += 4;
		
		RemovedDirs =     ((0xFF & byts[nPos + 3]) << 24)
						| ((0xFF & byts[nPos + 2]) << 16)
						| ((0xFF & byts[nPos + 1]) << 8)
						 | (0xFF & byts[nPos + 0]);
	}
	
	public int getResult() {
		return result;
	}
	public int getRemovedFiles() {
		return RemovedFiles;
	}
	public int getRemovedDirs() {
		return RemovedDirs;
	}
}
