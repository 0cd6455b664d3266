/*
 * Single-app entry: unlike its parent, a finished download starts the app only when it is the one
 * recorded in mCurrentStartAppid, and that mark is cleared first.
 */
package io.dcloud.appstream;

/**
 * 单应用入口（快捷方式、链接、scheme）：不显示列表，下载所指应用后启动
 */
public class StreamAppListFakeActivity extends StreamAppMainActivity {

	@Override
	public void downloadApplicationSucessed(String appid) {
		mServiceOperator.start_download_app_time = mServiceOperator.UNSTART;
		if (appid.equals(StreamAppManager.mCurrentStartAppid)) {
			StreamAppManager.mCurrentStartAppid = null;
			mStreamAppManager.startStreamAppByID(appid, true, false);
		}
	}
}
