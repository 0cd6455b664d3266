/*
 * Thin wrapper over android.util.Log; String.valueOf logs a null message as the text "null".
 */
package io.dcloud.common.adapter.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {
	private static final String TAG = "Logger";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
