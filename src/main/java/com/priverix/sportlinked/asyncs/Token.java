package com.priverix.sportlinked.asyncs;

import android.content.Context;

/**
 * The sign-in token the server hands out at login. It has its own preference file, apart from
 * "GLOBAL" and the files dir, so clearing application data while staying logged in keeps it.
 */
public class Token {

	private static final String PREFERENCES = "TOKEN";
	private static final String KEY = "token";

	/**
	 * Null when no token is stored.
	 */
	static String get(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null);
	}

	/**
	 * Written synchronously; it is called on the request's worker thread.
	 */
	static void store(Context context, String token) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, token).commit();
	}

	/**
	 * Called on the UI thread, so the file is written in the background.
	 */
	public static void destroy(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
	}
}
