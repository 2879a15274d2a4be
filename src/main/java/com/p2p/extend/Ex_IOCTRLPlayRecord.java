/*
 * Builds a 24-byte playback request from a camera index, command, event channel and UTC time.
 * Camera index and command are little-endian ints at offsets 0 and 4. The date-time from
 * Ex_DayTime_t goes at offset 12, and a 0x01 flag and the event channel go at offsets 20 and 21.
 * Bytes 8-11 and 22-23 stay zero. The instance fields are not used by parseConent, and getHex is a
 * separate formatter for logging raw bytes.
 */
package com.p2p.extend;

import android.util.Log;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class Ex_IOCTRLPlayRecord {
	public static final int	LEN_HEAD = 6 * 4;
	
	int	camIndex;
	int	playbackCmd;
	int	playbackPara;
	byte[]	stUTCTime;
	
	public static byte[] parseConent(int camIndex, int event_channel, int playCmd, long timeUTC) {
		// A GMT calendar makes the fields below give the UTC date and time of timeUTC.
		Calendar calPlay = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		calPlay.setTimeInMillis(timeUTC);
		byte[] result = new byte[LEN_HEAD];
		Arrays.fill(result, (byte) 0);
		
		System.arraycopy(Packet.intToByteArray_Little(camIndex), 0, result, 0,4);
		System.arraycopy(Packet.intToByteArray_Little(playCmd), 0, result, 4,4);
		
		// Calendar.MONTH counts from 0, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to 7. The
		// first 8 bytes of the result are copied.
		System.arraycopy(Ex_DayTime_t.parseContent(
				calPlay.get(Calendar.YEAR), 
				calPlay.get(Calendar.MONTH) + 1, 
				calPlay.get(Calendar.DAY_OF_MONTH),
				calPlay.get(Calendar.DAY_OF_WEEK), 
				calPlay.get(Calendar.HOUR_OF_DAY), 
				calPlay.get(Calendar.MINUTE), 
				calPlay.get(Calendar.SECOND)), 
				0, 
				result, 
				4 * 3, 
				8);
		// flag byte followed by the event channel
		result[4 * 5] = 0x01;
		result[4 * 5 + 1] = (byte) event_channel;
		
		// The same summary goes both to the Android log and to standard output.
		Log.e("Ex_IOCTRLPlayRecord", "playCmd=" + playCmd + ", camIndex:" + camIndex + ", DayTime_t:" + 
				calPlay.get(Calendar.YEAR) + "/" + 
				(calPlay.get(Calendar.MONTH) + 1) + "/" + 
				(calPlay.get(Calendar.DAY_OF_MONTH)) + " " + 
				calPlay.get(Calendar.HOUR_OF_DAY) + ":" + 
				calPlay.get(Calendar.MINUTE) + ":" + 
				calPlay.get(Calendar.SECOND) + ") ");
		
		System.out.println("Ex_IOCTRLPlayRecord, playCmd=" + playCmd + 
				", camIndex:" + camIndex + 
				", DayTime_t:" + 
				calPlay.get(Calendar.YEAR) + "/" + 
				(calPlay.get(Calendar.MONTH) + 1) + "/" + 
				(calPlay.get(Calendar.DAY_OF_MONTH)) + " " + 
				calPlay.get(Calendar.HOUR_OF_DAY) + ":" + 
				calPlay.get(Calendar.MINUTE) + ":" + 
				calPlay.get(Calendar.SECOND) + ") ");
		return result;
	}
	
	private static final String HEXES = "0123456789ABCDEF"; 
	/**
	 * Writes each byte as two uppercase hex digits plus a space, stopping after size bytes, so
	 * {0x0A, 0xFF} with size 2 gives "0A FF ". The check runs after appending, so a size of 0
	 * still prints one byte.
	 */
	static String getHex(byte[] raw, int size) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);

		int len = 0;
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F))).append(" ");
			if (++len >= size) {
				break;
			}
		}
		return hex.toString();
	} 
	
	/**
	 * stUTCTime is sized to the 8-byte date-time field.
	 */
	public Ex_IOCTRLPlayRecord() {
		camIndex		= 0;
		playbackCmd		= 0;
		playbackPara	= 0;
		stUTCTime		= new byte[8];
	}
	
}
