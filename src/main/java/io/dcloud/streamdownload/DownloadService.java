/*
 * An Android Service exposing four download operations through IDownloadService. Plain file
 * downloads go straight to the shared DownloadTaskListManager. Stream-app and wgt tasks go to
 * managers built in onCreate, which use this service as their Context.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.dcloud.streamdownload.utils.AppStreamUtils;

/**
 * 下载服务：普通文件、整包（wgt）与流应用下载，结果以广播通知
 */
public class DownloadService extends Service {
	private WgtFileTaskManager mWgtFileTaskManager;
	private AppStreamTaskManager mAppStreamTaskManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mWgtFileTaskManager = new WgtFileTaskManager(this);
		mAppStreamTaskManager = new AppStreamTaskManager(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new Stub, but every Stub delegates to the same two managers created
		// in onCreate.
		return new IDownloadService.Stub() {
			@Override
			public void addSimpleFileTask(final String url, int priority, String filePath, String flag) {
				DownloadTaskListManager.getInstance().scheduleTask(DownloadService.this,
						new DownloadTaskListManager.DownloadTaskInfo(url, filePath, priority, flag, new DownloadTaskCallback() {
							@Override
							public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
								// The broadcast carries a null appid and passes the task's status
								// through unchanged, so 1 reports success and 2 or 3 report
								// failure.
								AppStreamUtils.sendDownloadFinishBroadcast(DownloadService.this, url, filePath, null, flag,
										AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, status);
							}
						}));
			}

			@Override
			public void scheduleAppTask(String appid) {
				mAppStreamTaskManager.scheduleTask(appid);
			}

			@Override
			public void removeAppTask(String appid) {
				mAppStreamTaskManager.removeTask(appid);
			}

			@Override
			public void addWgtFileTask(String appid, String url, int priority, String flag) {
				mWgtFileTaskManager.scheduleTask(appid, url, priority, flag);
			}
		};
	}
}
