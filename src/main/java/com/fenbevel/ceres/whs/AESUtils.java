/*
 * Encrypts strings and decrypts byte arrays with AESCodec, using the key held in the static
 * mAesKey. encryptAES pads the UTF-8 text to a multiple of 16 bytes with an entry of tailString.
 * It then encrypts each 16-byte block separately, between AES_Init and AES_Deinit. decryptAES runs
 * the same block loop in reverse, and delTailString strips the padding afterwards. setAesKey
 * changes the key for every later call in the process.
 */
package com.fenbevel.ceres.whs;

import android.util.Log;

import com.decoder.util.AESCodec;

import java.io.UnsupportedEncodingException;

public class AESUtils {
	public static String AES_KEY_DEFAULT = "0123456789ABCDEF";
	public static int AES_KEY_LENGTH = 16;
	public static int AES_BLOCK_SIZE = 16;
	public static String mAesKey = AES_KEY_DEFAULT;
	
	/**
	 * Entry n-1 holds n copies of one character, so getTailStr(n) gives exactly n padding
	 * characters for n from 1 to 15.
	 */
	public static String[] tailString = {
		"1","22","333","4444",
		"55555","666666","7777777","88888888",
		"999999999","AAAAAAAAAA","BBBBBBBBBBB","CCCCCCCCCCCC",
		"DDDDDDDDDDDDD","EEEEEEEEEEEEEE","FFFFFFFFFFFFFFF"
	};
	
	public AESUtils() {}
	
	public static void setAesKey(String key) {
		mAesKey = key;
	}
	
	public static byte[] encryptAES(String srcStr) {
		cjlog("encryptAES().");
		
		byte[] keyByte;
		byte[] enByte;
		// Null or empty input returns null before AESCodec is initialised.
		if(srcStr == null || srcStr.length() == 0) {
			return null;
		}
		AESCodec.AES_Init();
		keyByte = mAesKey.getBytes();
		
		int length = 0;
		try {
			// Measured in UTF-8 bytes, because the blocks are cut from the encoded bytes and not
			// from characters.
			length = srcStr.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int blockNum = length/AES_BLOCK_SIZE;
		int remainder = length%AES_BLOCK_SIZE;
		
		String allStr = null;
		// For example, 24 bytes gives blockNum 1 and remainder 8. Eight '8' characters are
		// appended and blockNum becomes 2, making 32 bytes. Input that is already a multiple of 16
		// gets no padding.
		if(remainder == 0) {
			allStr = srcStr;
		} else {
			blockNum++;
			allStr = srcStr + getTailStr(AES_BLOCK_SIZE - remainder);
		}
		
		enByte = new byte[AES_BLOCK_SIZE * blockNum];
		byte[] allData = null;
		try {
			allData = allStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] inByte = new byte[AES_BLOCK_SIZE];	
		byte[] outByte = new byte[AES_BLOCK_SIZE];
		
		for (int i=0; i<blockNum; i++) {
			System.arraycopy(allData, AES_BLOCK_SIZE*i, inByte, 0, AES_BLOCK_SIZE);
			// keyByte comes from mAesKey.getBytes() in the platform charset and is passed with the
			// 128 and AES_KEY_LENGTH arguments.
			AESCodec.AES_Encrypt(128, inByte, AES_BLOCK_SIZE, keyByte, AES_KEY_LENGTH, outByte);
			System.arraycopy(outByte, 0, enByte, AES_BLOCK_SIZE*i, AES_BLOCK_SIZE);
		}
		
		AESCodec.AES_Deinit();
		cjlog("encrypt finish!");
		return enByte;
	}
	
	public static String decryptAES(byte[] enByte) {
		byte[] keyByte;
		byte[] deByte;
		if(enByte == null || enByte.length == 0) {
			return null;
		}
		cjlog("decryptAES(). enByte.length = " + enByte.length);
		
		int blockNum = enByte.length/AES_BLOCK_SIZE;
		int remainder = enByte.length%AES_BLOCK_SIZE;
		// Input that is not whole 16-byte blocks returns null before AESCodec is initialised.
		if(remainder != 0) {
			cjlog("not valid data block!!");
			return null;
		}
		AESCodec.AES_Init();
		cjlog("blockSize = " + blockNum);
		keyByte = mAesKey.getBytes();
		
		byte[] inByte = new byte[AES_BLOCK_SIZE];	
		byte[] outByte = new byte[AES_BLOCK_SIZE];
		deByte = new byte[enByte.length];
		
		for (int i=0; i<blockNum; i++) {
			System.arraycopy(enByte, AES_BLOCK_SIZE*i, inByte, 0, AES_BLOCK_SIZE);
			AESCodec.AES_Decrypt(128, inByte, AES_BLOCK_SIZE, keyByte, AES_KEY_LENGTH, outByte);
			System.arraycopy(outByte, 0, deByte, AES_BLOCK_SIZE*i, AES_BLOCK_SIZE);
		}
		
		AESCodec.AES_Deinit();
		cjlog("decrypt finish!");
		// The result still carries the padding; delTailString removes it. Bytes are decoded with
		// the platform default charset.
		return new String(deByte);
	}
	
	public static String getTailStr(int size) {
		return tailString[size-1];
	}
	
	public static String delTailString(String decryptStr) {
		if(decryptStr == null || decryptStr.length() == 0) {
			return null;
		}
		cjlog("delTailString().");
		String planStr = decryptStr;
		int length = decryptStr.length();
		// Tries the one-character pad first and cuts i + 1 characters at the first match. For
		// example, text ending in "88888888" matches index 7 and loses eight characters.
		for (int i=0; i<tailString.length; i++) {
			if(decryptStr.endsWith(tailString[i])) {
				return decryptStr.substring(0, length - (i+1));
			}
		}
		// With no pad match, the input is returned unchanged.
		return planStr;
	}
	
	public static void testAES() {
		cjlog("testAES()");
	// Runs on a new thread, so the logged results appear after testAES has returned.
	new Thread(new Runnable(){
	public void run(){
		String srcStr = "0123456789abcDEFjdoeTEST";
		byte[] encryptByte = AESUtils.encryptAES(srcStr);
		cjlog("encryptByte.length = " + encryptByte.length);
		String decryptStr = AESUtils.decryptAES(encryptByte);
		cjlog("decryptStr = " + decryptStr);
		
		String planStr = AESUtils.delTailString(decryptStr);
		cjlog("planStr = " + planStr);
	}}).start();
	}
	
	public static void testDecryptFromC() {
		// 32 bytes, or two blocks, decrypted with the current mAesKey and logged.
		byte[] cByte = {-11,-60,-99,35,-81,8,93,-7,96,95,-78,-11,-51,117,-83,84,92,-127,-3,-93,-101,-80,93,-6,69,121,-6,86,7,103,12,-91};
		String cStr = AESUtils.decryptAES(cByte);
		cjlog("cStr = " + cStr);
	}
	
	public static void cjlog(String s) {
		Log.v("jdoe", "====>"+s);
	}
}
