/*
 * Models one page of a streamed app: the resources it needs, the titles of the pages it refers to,
 * and a download status derived from those resources. refreshStatus folds the resource states into
 * the page state. getReferPages resolves the stored titles against the owning AppInfo's page list.
 * checkDownloadFile unpacks the app's index zip and reports which resources are still incomplete.
 * mAppInfo must be set through setAppInfo before getReferPages can find anything and before
 * checkDownloadFile is called.
 */
package io.dcloud.streamdownload;

import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class PageInfo {
	private List<ResourceInfo> mResourceInfos;
	/**
	 * Referred pages are kept by title, not by object, and getReferPages looks them up again on
	 * each call.
	 */
	private List<String> mReferPageTitles;
	private String mTitle;
	private String mUrl;
	private String mAppid;
	private String mZipUrl;		//zip链接地址
	private int mStatus;		//文件状态 0-下载中 1-完成 2-下载失败
	private int mPriority;
	/**
	 * Holds the page JSON's "priority" value, which parsePageJson stores here apart from
	 * mPriority.
	 */
	private int mReferPriority;
	private AppInfo mAppInfo;
	private boolean mMainPage;
	
	public PageInfo(String url , String appid) {
		mReferPageTitles = new ArrayList<String>();
		mResourceInfos = new ArrayList<ResourceInfo>();
		mTitle = "";
		mStatus = 0;
		mPriority = AppStreamUtils.PRIORITY_MIN;
		mReferPriority = 0;
		mMainPage = false;
		this.mUrl = url;
		mAppid = appid;
	}
	
	public String getAppid(){ return mAppid; }
	
	public String getFilePath(){
		// Computed from the URL each call: the part after "/www/" is placed under the app's local
		// www directory, and the result is empty when the URL has no such part.
		return AppidUtils.getFilePathByUrl(mUrl , mAppid);
	}

	public String getTitle() { return mTitle; }
	public void setTitle(String title) { this.mTitle = title;	}

	public boolean isMainPage() { return mMainPage; }
	public void setMainPage(boolean mainPage) { this.mMainPage = mainPage; }
	
	public int getReferPriority() { return mReferPriority; }
	public void setReferPriority(int referPriority) { this.mReferPriority = referPriority; }

	public int getStatus() { return mStatus; }
	public void setStatus(int status) {	this.mStatus = status;	}

	public void setPriority(int priority) { this.mPriority = priority; }
	public int getPriority() { return mPriority;	}
	
	public AppInfo getAppInfo() { return mAppInfo; }
	public void setAppInfo(AppInfo appTask) { this.mAppInfo = appTask;	}

	public String getUrl() { return mUrl; }
	
	public void addReferPage(String pageTitle){ mReferPageTitles.add(pageTitle); }
	public void removeReferPage(String pageTitle){ mReferPageTitles.remove(pageTitle); }
	public void clearReferPages(){ mReferPageTitles.clear(); } 
	
	public void addResourceInfo(ResourceInfo task){ mResourceInfos.add(task); }
	public void removeResourceInfo(ResourceInfo task){ mResourceInfos.remove(task); }
	public void clearResourceInfos(){ mResourceInfos.clear(); }
	public List<ResourceInfo> getResourceInfos() { return mResourceInfos; }
	/**
	 * Order follows mReferPageTitles. A title that matches several pages adds each of them, and
	 * with no AppInfo the list is empty.
	 */
	public List<PageInfo> getReferPages() {
		List<PageInfo> referPageInfos = new ArrayList<PageInfo>();
		if(mAppInfo != null){
			List<PageInfo> pageInfos = mAppInfo.getPageInfos();
			for(String title : mReferPageTitles){
				for(PageInfo pageInfo : pageInfos){
					if(pageInfo.getTitle().equals(title)){
						referPageInfos.add(pageInfo);
					}
				}
			}
		}
		return referPageInfos;
	}
	
	/**
	 * Returns true only when mStatus changed. Any resource at status 2 makes the page 2.
	 * Otherwise, all resources at 1 (or no resources at all) make it 1. A resource at 0 leaves
	 * mStatus as it was, so a page already at 2 stays 2 until every resource is complete.
	 */
	public boolean refreshStatus(boolean checkResource){
		boolean updateFlag = true;
		// With checkResource true, each resource re-checks itself first, so the fold below sees
		// fresh states.
		if(checkResource){
			for(ResourceInfo item : mResourceInfos){
				item.refreshStatus();
			}
		}
		int oldStatus = mStatus;
		
		boolean finishFlag = true;
		boolean failedFlag = false;
		for(ResourceInfo resourceInfo : mResourceInfos){
			if(resourceInfo.getStatus() == 2){
				finishFlag = false;
				failedFlag = true;
				// One failure decides the result, so the scan stops there.
				break;
			}
			else if(resourceInfo.getStatus() == 0){
				finishFlag = false;
			}
		}
		
		if(failedFlag){
			mStatus = 2; 
		}
		else if(finishFlag){
			mStatus = 1;
		}
		if(mStatus == oldStatus){
			updateFlag = false;
		}
		return updateFlag;
	}
	public String getZipUrl() {
		return mZipUrl;
	}
	public void setZipUrl(String mZipUrl) {
		this.mZipUrl = mZipUrl;
	}
	/**
	 * Unzips the app's index.zip into its www directory, then refreshes each resource and returns
	 * those not at status 1 afterwards.
	 */
	public List<ResourceInfo> checkDownloadFile(){
		List<ResourceInfo> result = new ArrayList<ResourceInfo>();
		String zipFilePath = AppStreamUtils.getIndexZipFilePath(mAppInfo.getAppid());
		try {
			ZipUtils.upZipFile(new File(zipFilePath), AppidUtils.getWWWFilePathByAppid(mAppInfo.getAppid())+"/");
			for(ResourceInfo item : mResourceInfos){
				item.refreshStatus();
				if(item.getStatus() != 1){
					result.add(item);
				}
			}
		} catch (ZipException e) {
			TestUtil.DCErrorInfo error = new TestUtil.DCErrorInfo(15, 2);
			TestUtil.PointTime.addErrorInfo(error);
			e.printStackTrace();
			// When the archive cannot be unpacked, every resource of the page is reported as still
			// needed.
			result.addAll(mResourceInfos);
		} catch (IOException e) {
			TestUtil.DCErrorInfo error = new TestUtil.DCErrorInfo(10, 2);
			TestUtil.PointTime.addErrorInfo(error);
			e.printStackTrace();
			result.addAll(mResourceInfos);
		}
		return result;
	}
}
