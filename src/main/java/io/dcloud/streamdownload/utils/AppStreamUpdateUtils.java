/*
 * Builds the server URL that asks whether an app has an update, sending appid, version, device
 * IMEI and network type as query parameters.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;

import io.dcloud.common.util.NetworkTypeUtil;

public class AppStreamUpdateUtils {
	/**
	 * 流应用服务器上检查 web 应用更新的地址
	 */
	public static String getCheckUpdateUrl(Context context, String appid, String version) {
		return AppStreamUtils.URL_ROOT + "/check/update?appid=" + appid + "&version=" + version
				+ "&imei=" + TelephonyUtil.getIMEI(context) + "&net=" + NetworkTypeUtil.getNetworkType(context);
	}
}
