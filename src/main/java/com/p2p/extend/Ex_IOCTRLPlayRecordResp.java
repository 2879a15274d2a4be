/*
 * Parses a playback reply starting at beginPos through Packet's little-endian helpers. The four
 * values are kept as ints for the getters. Null or short input sets cmd to -1 and the rest to 0.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Playback reply: cmd and percentage as shorts, then result and the file size as ints.
 */
public class Ex_IOCTRLPlayRecordResp {
	public static final int LEN_HEAD=3*4;
	
	/**
	 * cmd stays -1 until a reply has been parsed.
	 */
	int cmd = -1;
	int percentage;
	int result;
	int file_packet;
	
	private void reset() {
		cmd = -1;
		percentage = 0;
		result = 0;
		file_packet = 0;
	}
	
	public Ex_IOCTRLPlayRecordResp(final byte[] data, int beginPos) {
		setData(data, beginPos);
	}
	
	public Ex_IOCTRLPlayRecordResp() {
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
		
		// The offsets 0, 2, 4 and 8 cover 12 bytes, which is LEN_HEAD.
		cmd = Packet.byteArrayToShort_Little(byts, beginPos + 0);
		percentage = Packet.byteArrayToShort_Little(byts, beginPos + 2);
		result = Packet.byteArrayToInt_Little(byts, beginPos + 4);
		file_packet = Packet.byteArrayToInt_Little(byts, beginPos + 8);
		
	}
	
	public int getCmd() {
		return cmd;
	}
	
	public int getPercentage() {
		return percentage;
	}
	
	public int getResult() {
		return result;
	}
	
	public int getFileSize() {
		return file_packet;
	}
}
