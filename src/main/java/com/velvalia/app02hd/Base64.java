package com.velvalia.app02hd;

/**
 * Base64 as DatabaseHelper calls it, handed on to android.util.Base64 (standard alphabet, with
 * padding, on one line).
 */
public class Base64 {

	public static String base64Encode(byte[] data) {
		// NO_WRAP puts no line breaks in the result.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] base64Decode(byte[] data, int offset, int len) {
		// Decodes len bytes from offset. Malformed input throws IllegalArgumentException.
		return android.util.Base64.decode(data, offset, len, android.util.Base64.DEFAULT);
	}
}
