/*
 * Downloads an app's install.wgt package through the shared DownloadTaskListManager, unpacks it
 * into the app's www directory and reports the result by broadcast. scheduleTask skips the
 * download when the app directory already carries the complete marker. Otherwise, the callback
 * from generateWgtCallback unzips the file and writes that marker on success. On failure it
 * removes both the partial www directory and the downloaded archive, so a later call starts over.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class WgtFileTaskManager {
	/**
	 * The download target is placed in the app directory, beside www rather than inside it.
	 */
	private static final String WGT_FILE_NAME = "install.wgt";
	private Context mContext;
	
	public WgtFileTaskManager(Context context){
		mContext = context;
	}
	
	public void scheduleTask(String appid , String url , int priority , String flag){
		DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
		info.url = url;
		info.filePath = AppidUtils.getAppFilePathByAppid(appid) + "/" + WGT_FILE_NAME; 
		info.priority = priority;
		info.flag = flag;
		info.callback = generateWgtCallback(appid);
		String filePath = AppidUtils.getWWWFilePathByAppid(appid);
		// The marker is written only after a successful unzip, so its presence means the www tree
		// is already whole and the success broadcast can be sent at once.
		if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))){
			LogUtils.debugDownloadMsg("ZipFileTaskManager find zip dir complete flag. Don't schedule the task : " + url);
			// 如果解压完成会写入complete 标志 如果有这个标志直接回调
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, 
					url, filePath, appid, flag, 
					AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		}
		else{
			DownloadTaskListManager.getInstance().scheduleTask(mContext, info);
		}
	}
	
	public void resetTaskPriority(String url, int priority) {
		// Carries only the URL and the new priority; other task fields stay at their defaults.
		DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
		info.url = url;
		info.priority = priority;
		DownloadTaskListManager.getInstance().resetTaskPriority(info);
	}

	/**
	 * The appid is captured so the callback can rebuild the www and app paths. Every broadcast
	 * reports the www directory, not the downloaded file path.
	 */
	private DownloadTaskCallback generateWgtCallback(final String appid){
		return  new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String file_path, String flag , int status, int code) {
				LogUtils.debugDownloadMsg("ZipFileTaskManager#zip download finish callback");
				String broadcastFilePath = AppidUtils.getWWWFilePathByAppid(appid);
				// Any status other than CONTRACT_STATUS_FAIL is treated as a finished download and
				// goes on to unzip.
				if(status == AppStreamUtils.CONTRACT_STATUS_FAIL){
					AppStreamUtils.sendDownloadFinishBroadcast(mContext, 
							url, broadcastFilePath, appid, flag, 
							AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, status);
				}
				else{
					File zip = new File(file_path);
					File zipDir = new File(broadcastFilePath);
					try {
						ZipUtils.upZipFile(new File(file_path), broadcastFilePath + "/");
					} catch (ZipException e) {
						// Deleting both the half-unpacked tree and the archive leaves no partial
						// state and no marker behind.
						StorageUtils.delete(zipDir);
						zip.delete();
						AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, 
								broadcastFilePath, appid, flag, 
								AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
						LogUtils.debugDownloadMsg("upzip error : ZipException");
						return;
					} catch (IOException e) {
						StorageUtils.delete(zipDir);
						zip.delete();
						AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, 
								broadcastFilePath, appid, flag, 
								AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
						LogUtils.debugDownloadMsg("upzip error : IOException");
						return;
					}
					LogUtils.debugDownloadMsg("ZipFileTaskManager#callback unzip succeed and put a complete flag");
					// The marker is written before the success broadcast, so a receiver that
					// checks it already finds it.
					StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
					AppStreamUtils.sendDownloadFinishBroadcast(mContext, 
							url, broadcastFilePath, appid, flag, 
							AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
				}
			}
		};
	}
}
