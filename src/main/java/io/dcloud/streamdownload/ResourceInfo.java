/*
 * Tracks one resource URL of a stream app. Its local path is derived from the URL and appid on
 * each call. Its status is set by download callbacks or recomputed from the file on disk.
 */
package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

/**
 * 流应用中的一个资源文件
 */
public class ResourceInfo {
	private String mUrl;
	private String mAppid;
	private int mStatus;		//文件状态 0-下载中 1-完成 2-下载失败
	private PageInfo mPageInfo;

	public ResourceInfo(String url, String appid) {
		mUrl = url;
		mAppid = appid;
		mStatus = 0;
	}

	public String getUrl() { return mUrl; }

	public String getFilePath() {
		return AppidUtils.getFilePathByUrl(mUrl, mAppid);
	}

	public int getStatus() { return mStatus; }
	public void setStatus(int status) { this.mStatus = status; }

	public void setPageInfo(PageInfo pageInfo) { this.mPageInfo = pageInfo; }

	/**
	 * 文件存在即完成；已完成的文件不见了则回到下载中
	 */
	public void refreshStatus() {
		// A missing file leaves status 2 as it is, so a failure stays visible until the caller
		// resets it.
		if (StorageUtils.checkFileExist(getFilePath())) {
			mStatus = 1;
		} else if (mStatus == 1) {
			mStatus = 0;
		}
	}
}
