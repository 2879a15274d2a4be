package com.garvivex.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded app update read-only to the installer as a content:// URI
 * (content://<package>.apkprovider/<file name>), only from the update folder.
 */
public class StarxApkProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// the file name only, so that no path leaves the update folder
		String name = uri.getLastPathSegment();
		// Only a bare file name is served: null, any "/" and any leading dot (so also "..") are
		// refused.
		if (name == null || name.contains("/") || name.startsWith(".")) {
			throw new FileNotFoundException(uri.toString());
		}
		// Without a mounted card the root is null, giving "null/WHS/…", and open throws
		// FileNotFoundException.
		File file = new File(StarxFileHandler.getSDRootPath() + "/WHS/" + name);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// The APK type is given for every URI.
		return "application/vnd.android.package-archive";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Read-only: queries return null and inserts, deletes and updates change nothing.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
