/*
 * Holds one stream app's pages and derives the app's download state from them. The main page is
 * kept both in its own field and at the head of the page list. getResourceInfos flattens the
 * resources of every page. refreshStatus recomputes each page before rolling their states up into
 * the app's state.
 */
package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个流应用：主页、其他页面与空闲时下载的资源（appstream.json 所述）
 */
public class AppInfo {
	private String mAppid;
	private PageInfo mMainPageInfo;
	private List<PageInfo> mPageInfos;
	private int mStatus;		//应用状态 0-下载中 1-完成 2-下载失败

	public AppInfo(String rootUrl, String appid) {
		mAppid = appid;
		mPageInfos = new ArrayList<PageInfo>();
		mStatus = 0;
	}

	public String getAppid() { return mAppid; }
	public void setAppid(String appid) { this.mAppid = appid; }

	public int getStatus() { return mStatus; }

	public PageInfo getMainPageInfo() { return mMainPageInfo; }

	/** 主页也在 getPageInfos() 中 */
	public void setMainPageInfo(PageInfo pageInfo) {
		mMainPageInfo = pageInfo;
		mPageInfos.add(0, pageInfo);
	}

	public void addPageInfo(PageInfo pageInfo) { mPageInfos.add(pageInfo); }

	public List<PageInfo> getPageInfos() { return mPageInfos; }

	public List<ResourceInfo> getResourceInfos() {
		List<ResourceInfo> result = new ArrayList<ResourceInfo>();
		for (PageInfo pageInfo : mPageInfos) {
			result.addAll(pageInfo.getResourceInfos());
		}
		return result;
	}

	/**
	 * 由各页面状态得出：有失败的页面为 2，全部完成为 1，否则 0
	 */
	public boolean refreshStatus(boolean checkResource) {
		int oldStatus = mStatus;
		boolean finishFlag = true;
		boolean failedFlag = false;
		for (PageInfo pageInfo : mPageInfos) {
			pageInfo.refreshStatus(checkResource);
			if (pageInfo.getStatus() == 2) {
				failedFlag = true;
			} else if (pageInfo.getStatus() != 1) {
				finishFlag = false;
			}
		}
		// A failed page outranks unfinished ones: pages at 1, 0 and 2 give 2, and pages at 1 and 0
		// give 0. An empty page list leaves finishFlag true and gives 1.
		mStatus = failedFlag ? 2 : (finishFlag ? 1 : 0);
		return mStatus != oldStatus;
	}
}
