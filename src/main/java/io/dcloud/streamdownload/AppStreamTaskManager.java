/*
 * Drives a stream app's download in three stages over the shared DownloadTaskListManager: the
 * app's JSON description, then the main page (from a zip when one is given, then file by file),
 * then every other page. Each stage's callback starts the next stage, and each outcome is
 * broadcast. An appid present in mAppTasks marks an active run. removeTask or the end of a run
 * deletes the entry, and schedule refuses tasks for an appid that is absent, which is how
 * cancellation stops later stages.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 流应用下载：先 appstream.json，再主页（及其 zip），最后其他页面与空闲资源，各阶段以广播通知
 */
public class AppStreamTaskManager {
	private static final String FLAG_STREAM_JSON = "appstreamjson";
	private static final String FLAG_STREAM_APP = "appstream";
	private Context mContext;
	/** 正在下载的应用及其排入的下载任务 */
	private final HashMap<String, List<DownloadTaskListManager.DownloadTaskInfo>> mAppTasks = new HashMap<String, List<DownloadTaskListManager.DownloadTaskInfo>>();

	public AppStreamTaskManager(Context context){
		mContext = context;
	}

	public void scheduleTask(final String appid){
		// Within this class the flag is written only when the whole-app stage succeeds, so its
		// presence skips all network work.
		if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))){
			LogUtils.debugDownloadMsg("AppStreamTaskManager find complete flag : " + appid);
			// 已全部下载，直接回调主页与应用完成
			sendAppBroadcast(appid, AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			sendAppBroadcast(appid, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			return;
		}
		synchronized (mAppTasks) {
			// A fresh list replaces any list already registered for this appid. It must exist
			// before schedule runs, because schedule drops tasks for unregistered appids.
			mAppTasks.put(appid, new ArrayList<DownloadTaskListManager.DownloadTaskInfo>());
		}
		DownloadTaskListManager.DownloadTaskInfo jsonTask = new DownloadTaskListManager.DownloadTaskInfo(
				AppStreamUtils.getJsonUrl(appid, mContext), AppStreamUtils.getJsonFilePath(appid),
				AppStreamUtils.PRIORITY_MIN, FLAG_STREAM_JSON, new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
				// A failed download (status 2 or 3) and an unparsable file both end the run. When
				// the download succeeded but parsing did not, the broadcast reports
				// CONTRACT_STATUS_FAIL; otherwise the download's own status is passed on.
				AppInfo appInfo = status == 1 ? AppStreamUtils.parseAppJson(filePath, appid) : null;
				if(appInfo == null){
					finishApp(appid);
					AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, flag,
							AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, status == 1 ? AppStreamUtils.CONTRACT_STATUS_FAIL : status);
					return;
				}
				AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, flag,
						AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
				downloadMainPage(appInfo);
			}
		});
		schedule(appid, Collections.singletonList(jsonTask));
	}

	/**
	 * 取消该应用等待中的下载任务
	 */
	public void removeTask(String appid){
		List<DownloadTaskListManager.DownloadTaskInfo> infos;
		synchronized (mAppTasks) {
			infos = mAppTasks.remove(appid);
		}
		if(infos != null){
			DownloadTaskListManager.getInstance().removeTask(infos);
		}
	}

	private void downloadMainPage(final AppInfo appInfo){
		final PageInfo mainPage = appInfo.getMainPageInfo();
		// Third stage: every page except the main one, reported as CONTRACT_TYPE_STREAM_APP with
		// no further step, so finishPages ends the run there.
		final Runnable next = new Runnable() {
			@Override
			public void run() {
				List<PageInfo> pages = new ArrayList<PageInfo>(appInfo.getPageInfos());
				pages.remove(mainPage);
				downloadPages(appInfo, pages, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, null);
			}
		};
		// Without a main page, the stage runs over an empty list and finishPages judges the
		// result. Without a zip URL, the main page's files are fetched one by one.
		if(mainPage == null || mainPage.getZipUrl() == null){
			downloadPages(appInfo, mainPage == null ? new ArrayList<PageInfo>() : Collections.singletonList(mainPage),
					AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE, next);
			return;
		}
		DownloadTaskListManager.DownloadTaskInfo zipTask = new DownloadTaskListManager.DownloadTaskInfo(
				mainPage.getZipUrl(), AppStreamUtils.getIndexZipFilePath(appInfo.getAppid()), mainPage.getPriority(),
				FLAG_STREAM_APP, new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
				if(status == 1){
					// 解压主页文件，缺少的再逐个下载
					mainPage.checkDownloadFile();
				}
				// Runs whatever the zip download's status was, so a failed zip falls back to
				// fetching the main page's files individually. Files the zip already supplied
				// count as complete and are skipped.
				downloadPages(appInfo, Collections.singletonList(mainPage), AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE, next);
			}
		});
		schedule(appInfo.getAppid(), Collections.singletonList(zipTask));
	}

	/**
	 * 下载这些页面中尚未完成的资源；全部结束后广播 type 的结果，成功时执行 next，
	 * 应用完成（type 5）时写入完成标志
	 */
	private void downloadPages(final AppInfo appInfo, List<PageInfo> pages, final int type, final Runnable next){
		final String appid = appInfo.getAppid();
		final Map<String, List<ResourceInfo>> missing = new LinkedHashMap<String, List<ResourceInfo>>();
		List<PageInfo> sortedPages = new ArrayList<PageInfo>(pages);
		// Lower priority values come first, and each resource's task takes its page's priority.
		Collections.sort(sortedPages, (a, b) -> a.getPriority() - b.getPriority());
		List<DownloadTaskListManager.DownloadTaskInfo> infos = new ArrayList<DownloadTaskListManager.DownloadTaskInfo>();
		final AtomicInteger remaining = new AtomicInteger();
		for(PageInfo pageInfo : sortedPages){
			for(ResourceInfo resourceInfo : pageInfo.getResourceInfos()){
				resourceInfo.refreshStatus();
				if(resourceInfo.getStatus() == 1){
					continue;
				}
				// A missing resource is reset to 0, so one that failed in an earlier stage is
				// tried again.
				resourceInfo.setStatus(0);
				List<ResourceInfo> sameUrl = missing.get(resourceInfo.getUrl());
				// Resources that share a URL share one task: later ones join the first one's list,
				// and that task's callback sets the status of all of them.
				if(sameUrl != null){
					sameUrl.add(resourceInfo);
					continue;
				}
				final List<ResourceInfo> resources = new ArrayList<ResourceInfo>(Collections.singletonList(resourceInfo));
				missing.put(resourceInfo.getUrl(), resources);
				infos.add(new DownloadTaskListManager.DownloadTaskInfo(resourceInfo.getUrl(), resourceInfo.getFilePath(),
						pageInfo.getPriority(), FLAG_STREAM_APP, new DownloadTaskCallback() {
					@Override
					public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
						for(ResourceInfo item : resources){
							item.setStatus(status == 1 ? 1 : 2);
						}
						if(remaining.decrementAndGet() == 0){
							finishPages(appInfo, type, next);
						}
					}
				}));
			}
		}
		// The count is set before any task is scheduled, so no callback can decrement it first.
		// The last callback to finish calls finishPages exactly once. Example: three distinct URLs
		// give 3, and the third callback brings the count to 0.
		remaining.set(infos.size());
		if(infos.isEmpty()){
			finishPages(appInfo, type, next);
		}else{
			// If the app was cancelled, schedule drops these tasks, no callback fires and
			// finishPages is not reached.
			schedule(appid, infos);
		}
	}

	private void finishPages(AppInfo appInfo, int type, Runnable next){
		String appid = appInfo.getAppid();
		appInfo.refreshStatus(false);
		boolean succeed = true;
		for(PageInfo pageInfo : appInfo.getPageInfos()){
			// The main-page stage needs only pages whose isMainPage is true to be complete. The
			// app stage needs every page, the main one included.
			if((type == AppStreamUtils.CONTRACT_TYPE_STREAM_APP || pageInfo.isMainPage()) && pageInfo.getStatus() != 1){
				succeed = false;
			}
		}
		if(succeed && type == AppStreamUtils.CONTRACT_TYPE_STREAM_APP){
			StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
		}
		// A failure, or the last stage, ends the run. After a successful main-page stage the appid
		// stays registered, so next can still schedule its tasks.
		if(!succeed || next == null){
			finishApp(appid);
		}
		sendAppBroadcast(appid, type, succeed ? AppStreamUtils.CONTRACT_STATUS_SUCCESS : AppStreamUtils.CONTRACT_STATUS_FAIL);
		if(succeed && next != null){
			next.run();
		}
	}

	private void schedule(String appid, List<DownloadTaskListManager.DownloadTaskInfo> infos){
		synchronized (mAppTasks) {
			List<DownloadTaskListManager.DownloadTaskInfo> appTasks = mAppTasks.get(appid);
			if(appTasks == null){
				// 已被取消
				return;
			}
			appTasks.addAll(infos);
		}
		DownloadTaskListManager.getInstance().scheduleTasks(mContext, infos);
	}

	/**
	 * 结束该应用本次下载；在广播结果之前调用，广播引起的重试才能开始自己的任务列表
	 */
	private void finishApp(String appid){
		synchronized (mAppTasks) {
			mAppTasks.remove(appid);
		}
	}

	private void sendAppBroadcast(String appid, int type, int status){
		AppStreamUtils.sendDownloadFinishBroadcast(mContext, null, AppidUtils.getWWWFilePathByAppid(appid), appid,
				FLAG_STREAM_APP, type, status);
	}
}
