package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

/**
 * Event list request (IOCtrl 10), 24 bytes: 0..3 camera channel, little-endian int; 4..11 start
 * time, Ex_DayTime_t in UTC; 12..19 end time, Ex_DayTime_t in UTC; 20 event kind
 * (AUTH_AV_IO_Proto.IOCTRL_EVENT_*, 0 all); 21 event status (0 all); 22..23 reserved (0).
 * The reply (11) is a 12-byte head (channel int, total count int, 9 UTC enabled, 10 records in
 * this packet, 11 1 when the times are UTC) and 12-byte records (Ex_DayTime_t, event, status,
 * 2 reserved).
 */
public class Ex_IOCTRLListEventReq {
	public static final int LEN_HEAD = 24;

	/**
	 * Both times are ms since 1970 and always go out as UTC fields. event and status are copied as
	 * given, 0 meaning all.
	 */
	public static byte[] parseConent(int channel, long startTimeUTC, long endTimeUTC, byte event, byte status) {
		byte[] result = new byte[LEN_HEAD];
		Arrays.fill(result, (byte) 0);
		System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
		// The end time sits 8 bytes after the start time (Ex_DayTime_t.LEN_HEAD); a change of that
		// size moves every later offset.
		System.arraycopy(Ex_DayTime_t.parseContent(startTimeUTC), 0, result, 4, 8);
		System.arraycopy(Ex_DayTime_t.parseContent(endTimeUTC), 0, result, 12, 8);
		result[20] = event;
		result[21] = status;
		return result;
	}
}
