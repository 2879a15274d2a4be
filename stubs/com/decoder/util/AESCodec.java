/*
 * Stand-in for the native AES library com.decoder.util.AESCodec: AES in ECB mode, no padding, done
 * with javax.crypto.
 */
package com.decoder.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCodec {

	/** The native library kept tables; javax.crypto needs no set-up. */
	public static void AES_Init() {
	}

	public static void AES_Deinit() {
	}

	/**
	 * Encrypts the first inLen bytes of in (whole 16-byte blocks) into out with a key of keyBits
	 * bits made of the first keyLen bytes of key, zero-filled or cut to size (a password may be of
	 * any length). Gives the bytes written, or -1.
	 */
	public static int AES_Encrypt(int keyBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return doCipher(Cipher.ENCRYPT_MODE, keyBits, in, inLen, key, keyLen, out);
	}

	/** As AES_Encrypt, the other way. */
	public static int AES_Decrypt(int keyBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return doCipher(Cipher.DECRYPT_MODE, keyBits, in, inLen, key, keyLen, out);
	}

	private static int doCipher(int mode, int keyBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		byte[] keyBytes = new byte[keyBits / 8];
		System.arraycopy(key, 0, keyBytes, 0, Math.min(Math.min(keyLen, key.length), keyBytes.length));
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
			return cipher.doFinal(in, 0, inLen, out, 0);
		} catch (Exception e) {
			return -1;
		}
	}
}
