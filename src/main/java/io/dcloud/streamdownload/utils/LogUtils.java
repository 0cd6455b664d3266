/*
 * Debug logging under two fixed tags, one for downloads and one for stream apps.
 */
package io.dcloud.streamdownload.utils;

import android.util.Log;

public class LogUtils {
	public static void debugDownloadMsg(String msg) {
		Log.d("download_manager", msg);
	}

	public static void debugStreamMsg(String msg) {
		Log.d("stream_app", msg);
	}
}
