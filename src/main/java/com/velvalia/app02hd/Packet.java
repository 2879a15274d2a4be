package com.velvalia.app02hd;

/**
 * Little-endian helpers for the byte structs the devices exchange (low byte first).
 */
public class Packet {

	/**
	 * Reads the 4 bytes at pos as a little-endian int.
	 */
	public static int byteArrayToInt_Little(byte[] byt, int pos) {
		// Each byte is masked to 0..255 first. For example, 01 00 00 80 reads as 0x80000001, a
		// negative int.
		return ((0xFF & byt[pos + 3]) << 24)
				| ((0xFF & byt[pos + 2]) << 16)
				| ((0xFF & byt[pos + 1]) << 8)
				| (0xFF & byt[pos + 0]);
	}

	/**
	 * Reads the 2 bytes at pos as a little-endian short (signed, as Java shorts are).
	 */
	public static short byteArrayToShort_Little(byte[] byt, int pos) {
		// FF 7F gives 0x7FFF = 32767, while 00 80 gives -32768.
		return (short) (((0xFF & byt[pos + 1]) << 8) | (0xFF & byt[pos + 0]));
	}

	/**
	 * Gives the 4 bytes of value, low byte first.
	 */
	public static byte[] intToByteArray_Little(int value) {
		byte[] byt = new byte[4];
		// The >>> shift fills with zeros and the cast keeps the low 8 bits, so -1 gives FF FF FF
		// FF.
		byt[0] = (byte) value;
		byt[1] = (byte) (value >>> 8);
		byt[2] = (byte) (value >>> 16);
		byt[3] = (byte) (value >>> 24);
		return byt;
	}
}
