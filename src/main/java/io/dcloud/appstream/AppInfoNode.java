/*
 * Mutable record for one app in the list; StreamAppMainActivity reads its name, icon path and
 * install state, and sets nInstallState to 2 while downloading.
 */
package io.dcloud.appstream;

/**
 * 应用列表中的一个应用
 */
public class AppInfoNode {
	public String sAppid;
	public String sAppName;
	public String sAppSummary;
	public String sVersion;
	public String sLocalVersion;
	public String sAppUrl;
	public String sIconPath;
	/** 0 未安装，2 下载中，3 已安装 */
	public int nInstallState;
	public String sInstallData;
	public long lAppRunTimes;
	public boolean bIsStoreUp;
	public String slastRunData;
	public String sSortIndexes;
	public long lApplicationSize;
}
