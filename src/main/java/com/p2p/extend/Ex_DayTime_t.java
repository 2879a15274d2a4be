package com.p2p.extend;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A date and time as the devices send it, 8 bytes: 0..1 year, little-endian; 2 month (1..12);
 * 3 day of month; 4 day of week (1 Sunday .. 7 Saturday, as Calendar.DAY_OF_WEEK); 5 hour (0..23);
 * 6 minute; 7 second.
 */
public class Ex_DayTime_t {
	public static final int LEN_HEAD = 8;

	public int year;
	public int month;
	public int day;
	public int wday;
	public int hour;
	public int minute;
	public int second;

	public Ex_DayTime_t(byte[] byts) {
		// Each byte is masked to 0..255 first, or a byte above 127 would sign-extend over the high
		// bits. For example, bytes E8 07 give 0x07E8 = 2024.
		year = ((0xFF & byts[1]) << 8) | (0xFF & byts[0]);
		month = 0xFF & byts[2];
		day = 0xFF & byts[3];
		wday = 0xFF & byts[4];
		hour = 0xFF & byts[5];
		minute = 0xFF & byts[6];
		second = 0xFF & byts[7];
	}

	public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
		byte[] result = new byte[LEN_HEAD];
		// The (byte) cast keeps only the low 8 bits, so 2024 goes out as E8 07. A year above 65535
		// loses its high bits.
		result[0] = (byte) year;
		result[1] = (byte) (year >>> 8);
		result[2] = (byte) month;
		result[3] = (byte) day;
		result[4] = (byte) wday;
		result[5] = (byte) hour;
		result[6] = (byte) minute;
		result[7] = (byte) second;
		return result;
	}

	/**
	 * The 8 bytes of a time in ms since 1970, written in UTC as the requests send it.
	 */
	static byte[] parseContent(long timeUTC) {
		// The fields must be UTC to match request times; the phone's zone would shift them by its
		// offset.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal.setTimeInMillis(timeUTC);
		// Calendar counts months from 0 and the device from 1, hence the +1. DAY_OF_WEEK already
		// runs 1 Sunday .. 7.
		return parseContent(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * The fields as a time in ms since 1970, read in UTC when bUTC, else in the phone's zone. month
	 * is taken as Calendar takes it, from 0: the caller lowers it by one first.
	 */
	public long getTimeInMillis(boolean bUTC) {
		Calendar cal = bUTC ? Calendar.getInstance(TimeZone.getTimeZone("gmt")) : Calendar.getInstance();
		// Without clear() the current time's milliseconds would stay in the result.
		cal.clear();
		cal.set(year, month, day, hour, minute, second);
		return cal.getTimeInMillis();
	}
}
