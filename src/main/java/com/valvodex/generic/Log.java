/*
 * Formats each message with String.format under the US locale and sends it to Android's log at
 * info, debug or warning level, always under one fixed tag.
 */
package com.valvodex.generic;

import java.util.Locale;

/**
 * Logging with format strings, under one tag.
 */
public final class Log {
	private static final String TAG = "CrossaPix";

	private Log() {
	}

	public static void i(String format, Object... args) {
		android.util.Log.i(TAG, String.format(Locale.US, format, args));
	}

	public static void d(String format, Object... args) {
		android.util.Log.d(TAG, String.format(Locale.US, format, args));
	}

	public static void w(String format, Object... args) {
		android.util.Log.w(TAG, String.format(Locale.US, format, args));
	}
}
