/*
 * Shared runtime flags; sLoadingLaunchePage is volatile so a change made on one thread is seen on
 * others, and useStreamAppStatistic always returns true.
 */
package io.dcloud.common.util;

import android.content.Context;

public class BaseInfo {
	/** wgtu 更新包中描述更新内容的文件 */
	public static final String WGTU_UPDATE_XML = "update.xml";

	/** 运行时加载启动页期间为 true，此时下载任务暂缓 */
	public static volatile boolean sLoadingLaunchePage = false;

	public static boolean isLoadingLaunchePage() {
		return sLoadingLaunchePage;
	}

	/** 是否提交流应用启动统计 */
	public static boolean useStreamAppStatistic(Context context) {
		return true;
	}
}
