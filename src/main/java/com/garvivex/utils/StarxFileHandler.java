package com.garvivex.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers of the upgrade checks: the SD card root, directories, existence, size and MD5.
 */
public class StarxFileHandler {

	/** The external storage root without a trailing slash, or null when no card is mounted. */
	public static String getSDRootPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		// True also when the directory already exists; false when path is a file.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean fileIsExists(String path) {
		return new File(path).isFile();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// Only regular files are deleted; a directory or a missing path gives false.
		return file.isFile() && file.delete();
	}

	/** The size of the file in bytes, 0 when it does not exist. */
	public static long getFileSizes(String path) {
		// File.length() gives 0 for a missing file.
		return new File(path).length();
	}

	/** The MD5 of the file's bytes as 32 lower-case hex digits, or null when it cannot be read. */
	public static String md5sum(String path) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buf = new byte[8192];
			int n;
			// Read in 8 KiB pieces, so a large file is never held whole.
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// "%02x" keeps the leading zero (byte 0x0a gives "0a"), so 16 bytes always make 32
				// digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			log("md5sum: " + e);
		} catch (NoSuchAlgorithmException e) {
			log("md5sum: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	protected static void log(String text) {
		Log.i("jdoe", "============> " + text);
	}
}
