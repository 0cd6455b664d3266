/*
 * Reaches the process Application without a Context argument, and stores strings in private
 * SharedPreferences files named by bundle.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以 SharedPreferences 保存的数据包（bundle），使用当前进程的 Application
 */
public class PlatformUtil {

	/**
	 * 当前进程的 Application，任何调用者都可取得
	 */
	public static Context getApplicationContext() {
		try {
			// ActivityThread.currentApplication is a hidden framework method, reached by
			// reflection; any failure becomes an IllegalStateException.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static SharedPreferences getOrCreateBundle(String bundleName) {
		return getApplicationContext().getSharedPreferences(bundleName, Context.MODE_PRIVATE);
	}

	public static void setBundleData(SharedPreferences bundle, String key, String value) {
		// commit writes synchronously, blocking the caller until the file is written.
		bundle.edit().putString(key, value).commit();
	}

	public static void removeBundleData(String bundleName, String key) {
		getOrCreateBundle(bundleName).edit().remove(key).commit();
	}
}
