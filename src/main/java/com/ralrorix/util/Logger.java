/*
 * Static helpers that send messages to Android's debug log, under the tag "ralrorix" unless
 * another tag is given.
 */
package com.ralrorix.util;

import android.util.Log;

/**
 * Writes the download library's messages to the Android log.
 */
public class Logger {
	private static final String TAG = "ralrorix";

	public static void log(String message) {
		log(TAG, message);
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
