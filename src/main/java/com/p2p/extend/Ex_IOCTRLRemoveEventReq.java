package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

/**
 * Remove event request (IOCtrl 108), 16 bytes: 0..3 camera index, little-endian int; 4..11 the
 * event's time, Ex_DayTime_t in UTC; 12 flag, 1 = the time is UTC (as in Ex_IOCTRLPlayRecord);
 * 13 number of events to remove from that time; 14..15 reserved (0).
 * The reply (109) is Ex_IOCTRLRemoveEventResq.
 */
public class Ex_IOCTRLRemoveEventReq {
	public static final int LEN_HEAD = 16;

	public static byte[] parseConent(int camIndex, long timeUTC, byte flag, int count) {
		byte[] result = new byte[LEN_HEAD];
		Arrays.fill(result, (byte) 0);
		System.arraycopy(Packet.intToByteArray_Little(camIndex), 0, result, 0, 4);
		// The fields are always written in UTC, whatever flag says.
		System.arraycopy(Ex_DayTime_t.parseContent(timeUTC), 0, result, 4, 8);
		result[12] = flag;
		// Only the low byte of count is sent: 255 stays 255, but 256 becomes 0 and 300 becomes 44.
		result[13] = (byte) count;
		return result;
	}
}
