/*
 * Process-wide map from appid to status, synchronized on the class; an unknown appid reads as 0,
 * and a later set replaces an earlier one.
 */
package io.dcloud.common.util;

import java.util.HashMap;

/**
 * 各流应用的运行状态，未记录的应用为 0
 */
public class AppStatus {
	private static final HashMap<String, Integer> sStatus = new HashMap<String, Integer>();

	public static synchronized void setAppStatus(String appid, int status) {
		sStatus.put(appid, status);
	}

	public static synchronized int getAppStatus(String appid) {
		Integer status = sStatus.get(appid);
		return status != null ? status : 0;
	}
}
