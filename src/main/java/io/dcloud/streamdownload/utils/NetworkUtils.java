/*
 * Uses the network type to decide whether a network is present and whether an app is fetched whole
 * or streamed.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;

import io.dcloud.common.util.NetworkTypeUtil;

public class NetworkUtils {
	/** 以整包方式下载的应用大小上限（字节） */
	private static final long WHOLE_PACKAGE_MAX_SIZE = 5 * 1024 * 1024;

	public static boolean isNetworkAvailable(Context context) {
		return NetworkTypeUtil.getNetworkType(context) != NetworkTypeUtil.NETWORK_TYPE_NONE;
	}

	/**
	 * 下载方式：1 整包（wifi 下且大小已知不超过上限），0 流式分块
	 */
	public static int getDownloadType(Context context, long size) {
		// Example: on wifi, a 3 MB app gives 1. A size of 0 or below, a size over 5242880 bytes,
		// or any non-wifi network gives 0.
		if (NetworkTypeUtil.getNetworkType(context) == NetworkTypeUtil.NETWORK_TYPE_WIFI
				&& size > 0 && size <= WHOLE_PACKAGE_MAX_SIZE) {
			return 1;
		}
		return 0;
	}
}
