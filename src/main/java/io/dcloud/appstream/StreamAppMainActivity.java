/*
 * Launcher activity that lists stream apps and opens them, downloading any that are not installed
 * first. onCreate picks list or single-app mode from the instance's class. It builds a
 * StreamAppManager and a StreamApp_ServiceOperator, then binds the download service with that
 * operator as the connection. The operator is registered with this activity only between onResume
 * and onPause. An app requested before its info or the service is ready is held in mPendingAppid
 * and retried on each list rebuild. The static StreamAppManager.mCurrentStartAppid marks which app
 * to launch when its download completes.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.dcloud.common.constant.StringConst;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.util.ArrayList;

/**
 * 流应用列表（启动界面）：显示应用列表，点击打开应用，未安装的先下载
 */
public class StreamAppMainActivity extends Activity {

	/** 有应用列表时为 true；单应用入口（StreamAppListFakeActivity）为 false */
	public static boolean bHasAppList = true;
	public StreamAppManager mStreamAppManager;
	protected StreamApp_ServiceOperator mServiceOperator;
	/**
	 * Appids waiting for icons, guarded by their own lock; entries are never removed here, so each
	 * call hands the whole list to the operator again.
	 */
	private final ArrayList<String> mDownloadIconAppids = new ArrayList<String>();
	private LinearLayout mAppListView;
	/** 等待列表或下载服务就绪后打开的应用 */
	private String mPendingAppid;
	/**
	 * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
	 */
	private boolean mBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This static flag is shared process-wide; each onCreate overwrites it from its own class,
		// so a subclass instance sets it to false for everyone.
		bHasAppList = !(this instanceof StreamAppListFakeActivity);
		// The root path must be set before StreamAppManager is built from
		// StringConst.STREAMAPP_KEY_ROOTPATH.
		StorageUtils.initFILE_ROOT();
		mServiceOperator = new StreamApp_ServiceOperator();
		mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH);
		String appid = getAppidFromIntent(getIntent());
		if (bHasAppList) {
			setContentView(R.layout.stream_app_main);
			mAppListView = findViewById(R.id.app_list);
			// In list mode, an app named by the launch intent is opened once the list has been
			// built.
			mPendingAppid = appid;
			updataEmptyAppList();
		} else {
			if (appid == null) {
				// Single-app mode with no appid has nothing to show, so the activity ends.
				finish();
				return;
			}
			mServiceOperator.msSingleAppID = appid;
			if (StreamAppUtil.checkAppisInstalledByID(appid)) {
				// An installed app starts at once; the early return skips bindService, because
				// nothing needs downloading.
				mStreamAppManager.startStreamAppByID(appid, false, false);
				finish();
				return;
			}
			// Not installed: mark it so that a successful download starts it.
			StreamAppManager.mCurrentStartAppid = appid;
		}
		// BIND_AUTO_CREATE creates the service if it is not running.
		mBound = bindService(new Intent(this, DownloadService.class), mServiceOperator, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mServiceOperator.regServiceOperator(this);
	}

	@Override
	protected void onPause() {
		mServiceOperator.unregServiceOperator();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unbinding without a live binding would throw, so it depends on mBound.
		if (mBound) {
			unbindService(mServiceOperator);
		}
		super.onDestroy();
	}

	/** 应用 id：appid 参数、链接（url 参数）或 scheme 地址 */
	private static String getAppidFromIntent(Intent intent) {
		// Sources are tried in order: the "appid" extra, then the intent via StreamAppUtil, then
		// the scheme data; the first non-null result wins.
		String appid = intent.getStringExtra("appid");
		if (appid == null) {
			appid = StreamAppUtil.getAppidString(intent);
		}
		if (appid == null && intent.getData() != null) {
			appid = StreamAppUtil.getAppidFromScheme(intent);
		}
		return appid;
	}

	/** 重新显示应用列表：收藏在前，其余按排序索引 */
	public void updataEmptyAppList() {
		// The rebuild runs on the UI thread, so callers on any thread can ask for it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Single-app mode never sets a list view, so there is nothing to draw.
				if (mAppListView == null) {
					return;
				}
				// Rows are rebuilt from scratch each time; all app state lives in the manager and
				// AppInfoNode, not in the views.
				mAppListView.removeAllViews();
				int count = mStreamAppManager.getAllApplicationCount();
				for (int i = 0; i < count; i++) {
					final String appid = mStreamAppManager.getAppIDByIndex(i);
					AppInfoNode appInfo = mStreamAppManager.getAppInfoByAppid(appid);
					View row = getLayoutInflater().inflate(R.layout.stream_app_item, mAppListView, false);
					row.setTag(appid);
					// Without an icon path, the image is left empty.
					if (appInfo.sIconPath != null) {
						((ImageView) row.findViewById(R.id.app_icon)).setImageBitmap(BitmapFactory.decodeFile(appInfo.sIconPath));
					}
					((TextView) row.findViewById(R.id.app_name)).setText(appInfo.sAppName);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openApp(appid);
						}
					});
					mAppListView.addView(row);
				}
				// The pending app is retried after every rebuild, so an open that failed earlier
				// for lack of info can succeed once the list reloads.
				if (mPendingAppid != null) {
					openApp(mPendingAppid);
				}
			}
		});
	}

	/**
	 * 打开应用：已安装的立即启动，否则开始下载，下载完成后启动
	 */
	private void openApp(String appid) {
		AppInfoNode appInfo = mStreamAppManager.getAppInfoByAppid(appid);
		boolean installed = StreamAppUtil.checkAppisInstalledByID(appid);
		// Example: unknown appid, or not installed while the service is not yet connected, means
		// the app is stored as pending and nothing happens. Installed apps never wait for the
		// service.
		if (appInfo == null || (!installed && mServiceOperator.getIDownloadService() == null)) {
			mPendingAppid = appid;
			return;
		}
		mPendingAppid = null;
		if (installed) {
			mStreamAppManager.startStreamApp(appInfo, false, false);
		} else {
			// State 2 marks downloading, which downloadApplicationFailed rolls back.
			appInfo.nInstallState = 2;
			StreamAppManager.mCurrentStartAppid = appid;
			mServiceOperator.startDownloadAppTaskByID(appid);
		}
	}

	/** 加入图标下载任务；下载服务未就绪时保留，下次一并交给服务 */
	public void AddDownLoadIconTask(String appid) {
		synchronized (mDownloadIconAppids) {
			// Duplicates are skipped, but the full list is passed on every call.
			if (!mDownloadIconAppids.contains(appid)) {
				mDownloadIconAppids.add(appid);
			}
			mServiceOperator.startDownloadAppIconTask(mDownloadIconAppids);
		}
	}

	/** 图标地址中的 appid */
	public String GetAppidFromeURL(String url) {
		return Uri.parse(url).getQueryParameter("appid");
	}

	public void UpdataApplistIcon(String appid) {
		AppInfoNode appInfo = mStreamAppManager.getAppInfoByAppid(appid);
		if (appInfo != null) {
			appInfo.sIconPath = StreamAppManager.getAppIconByAppid(appid);
		}
		// A rebuild redraws every row, so the new icon path takes effect.
		updataEmptyAppList();
	}

	public void downloadApplicationSucessed(String appid) {
		mServiceOperator.start_download_app_time = mServiceOperator.UNSTART;
		if (mStreamAppManager.getAppInfoByAppid(appid) != null) {
			// Only the app awaited in mCurrentStartAppid is started; any other finished app is
			// just saved.
			mStreamAppManager.saveAppInfoAndStart(appid, appid.equals(StreamAppManager.mCurrentStartAppid), false);
		}
	}

	public void downloadApplicationFailed(String appName, String appid) {
		AppInfoNode appInfo = mStreamAppManager.getAppInfoByAppid(appid);
		// Only a downloading state is rolled back to 0; an installed state is left as it is.
		if (appInfo != null && appInfo.nInstallState == 2) {
			appInfo.nInstallState = 0;
		}
		// Clearing the mark keeps a later success from starting the app on its own.
		StreamAppManager.mCurrentStartAppid = null;
		mServiceOperator.start_download_app_time = mServiceOperator.UNSTART;
		// Falls back to the appid when no name is known.
		Toast.makeText(this, getString(R.string.download_failed, appName != null ? appName : appid), Toast.LENGTH_LONG).show();
	}

	/** 重新下载当前等待启动的应用 */
	public void tryDownloadApp() {
		// Nothing is retried once a failure has cleared the mark.
		if (StreamAppManager.mCurrentStartAppid != null) {
			mServiceOperator.startDownloadAppTaskByID(StreamAppManager.mCurrentStartAppid);
		}
	}
}
