package com.sollera.unidenhome;

import android.content.Context;

// Shell: its issue posts the registration to the push server.
public final class ServerUtilities {
	public static boolean register(Context context, String regId) { return false; }
}
