/*
 * Loads a stream app's description from its appstream.json into an AppInfo with PageInfo and
 * ResourceInfo children, and keeps the last loaded one in a one-entry static cache. It answers
 * status questions about the app, a page or a file by mapping the model's 0/1/2 states onto the
 * CONTRACT_STATUS constants. checkAppStatus and checkPageStatus first look for the complete marker
 * in the app directory and report success without loading the model when it is there. It also
 * sends the download-finish broadcast and builds the descriptor URL and the local paths of the
 * JSON and the index zip.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.ResourceInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStreamUtils implements IReflectAble {
	/**
	 * Not final; the action actually sent is the context package name followed by this suffix.
	 */
	public static String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";
	public static final String CONTRACT_INTENT_EXTRA_STATUS = "status";
	public static final String CONTRACT_INTENT_EXTRA_URL = "url";
	public static final String CONTRACT_INTENT_EXTRA_FILE = "filepath";
	public static final String CONTRACT_INTENT_EXTRA_APPID = "appid";
	public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag";
	public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";
	/**
	 * These values line up with the 0/1/2 model states, which the check methods map one to one;
	 * unknown states map to fail.
	 */
	public static final int CONTRACT_STATUS_UNFINISHED = 0;
	public static final int CONTRACT_STATUS_SUCCESS = 1;
	public static final int CONTRACT_STATUS_FAIL = 2;
	public static final int CONTRACT_STATUS_NOT_FOUND = 3;	//URL所对应的文件没有找到,需要确认URL是否符合规范
	public static final int CONTRACT_TYPE_SINGLE_FILE = 0;
	public static final int CONTRACT_TYPE_ZIP_FILE = 1;
	public static final int CONTRACT_TYPE_STREAM_JSON = 2;
	public static final int CONTRACT_TYPE_STREAM_PAGE = 3;
	public static final int CONTRACT_TYPE_STREAM_MAIN_PAGE = 4;
	public static final int CONTRACT_TYPE_STREAM_APP = 5;
	public static final String URL_ROOT = "http://stream.example";
	
	public static final int PRIORITY_MAX = 200;
	public static final int PRIORITY_NORMAL = 100;
	public static final int PRIORITY_MIN = 1;
	public static final int PRIORITY_APP_LIST = 0;

	/**
	 * Holds only the most recently requested app. A request for another appid replaces it, even
	 * with null when parsing fails.
	 */
	private static AppInfo sAppInfoCache;
	
	public static void sendDownloadFinishBroadcast(
			Context context , String url , String filePath , 
			String appid , String flag , int type , int status){
		// Receivers must listen for packageName + CONTRACT_BROADCAST_ACTION; the status and type
		// extras carry CONTRACT_STATUS and CONTRACT_TYPE values.
		Intent intent = new Intent(context.getPackageName() + CONTRACT_BROADCAST_ACTION);
		intent.putExtra(CONTRACT_INTENT_EXTRA_STATUS, status);
		intent.putExtra(CONTRACT_INTENT_EXTRA_URL, url);
		intent.putExtra(CONTRACT_INTENT_EXTRA_FILE, filePath);
		intent.putExtra(CONTRACT_INTENT_EXTRA_APPID, appid);
		intent.putExtra(CONTRACT_INTENT_EXTRA_FLAG, flag);
		intent.putExtra(CONTRACT_INTENT_EXTRA_TYPE, type);
		context.sendBroadcast(intent);
	}

	private static AppInfo getAppInfo(String appid){
		AppInfo appInfo = null;
		// On a hit, the cached model is refreshed with resource re-checks, so answers reflect
		// files that arrived since parsing. On a miss, the JSON is parsed again.
		if(sAppInfoCache != null && appid.equals(sAppInfoCache.getAppid())){
			sAppInfoCache.refreshStatus(true);
			appInfo = sAppInfoCache;
		}
		else{
			String jsonFilePath = getJsonFilePath(appid);
			sAppInfoCache = parseAppJson(jsonFilePath , appid);
			appInfo = sAppInfoCache;
		}
		return appInfo;
	}
	
	//检查流应用中是否存在该文件
	public static boolean checkFilepathValidity(String filepath){
		boolean flag = false;
		String appid = AppidUtils.getAppidByFilepath(filepath);
		AppInfo appInfo = getAppInfo(appid);
		if(appInfo != null){
			List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
			if(filepath.startsWith("file://")){
				filepath = filepath.substring("file://".length());
			}
			for(ResourceInfo info : resourceInfos){
				if(filepath.equals(info.getFilePath())){
					flag = true;
					break;
				}
			}
		}
		return flag;
	}
	
	
	public static int checkAppStatus(String appid){
		int status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		String appFilePath = AppidUtils.getAppFilePathByAppid(appid);
		// The complete marker short-circuits the check, so the model is loaded only for apps still
		// in progress.
		if(StorageUtils.checkDirResourceComplete(appFilePath)){
			status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		else{
			AppInfo appInfo = getAppInfo(appid);
			if(appInfo == null){
				status = AppStreamUtils.CONTRACT_STATUS_FAIL;
			}
			else{
				switch (appInfo.getStatus()) {
				case 2:
					status = AppStreamUtils.CONTRACT_STATUS_FAIL;
					break;
				case 1:
					status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
					break;
				case 0:
					status = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
					break;
				default:
					status = AppStreamUtils.CONTRACT_STATUS_FAIL;
					break;
				}
			}
		}
		return status;
	}
	
	
	public static int checkPageOrResourceStatus(String filePath , String appid){
		if(filePath.startsWith("file://")){
			filePath = filePath.substring("file://".length());
		}

		int status = CONTRACT_STATUS_FAIL;
		File file = new File(filePath);
		// A missing file fails at once, even when the app is marked complete.
		if(!file.exists()){
			LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : not exist " + filePath);
			status = AppStreamUtils.CONTRACT_STATUS_FAIL;
		}
		else if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))){
			status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		else{
			// A page found in the model decides the result. If it is unfinished or not a listed
			// page, the answer falls back to file existence, which is already known to be true
			// here. For example, a page at state 0 whose file exists yields
			// CONTRACT_STATUS_SUCCESS.
			status = checkPageStatus(filePath , appid);
			if((status == AppStreamUtils.CONTRACT_STATUS_NOT_FOUND)
					|| (status == AppStreamUtils.CONTRACT_STATUS_UNFINISHED)){
				LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : Not a page. Check resource status.");
				status = checkResourceStatus(filePath);
			}
		}
		return status;
	}
	
	/**
	 * Returns NOT_FOUND when the model loads but no page's file path equals the given path, and
	 * FAIL when the model cannot be loaded.
	 */
	public static int checkPageStatus(String filePath , String appid){
		int status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))){
			status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		else{
			AppInfo appInfo = getAppInfo(appid);
			if(appInfo == null){
				status = AppStreamUtils.CONTRACT_STATUS_FAIL;
			}
			else{
				if(filePath.startsWith("file://")){
					filePath = filePath.substring("file://".length());
				}
				
				List<PageInfo> pageInfos = appInfo.getPageInfos();
				PageInfo targetPageInfo = null;
				for(PageInfo pageInfo : pageInfos){
					// getFilePath is recomputed from the page URL and is empty for URLs without
					// "/www/", so such pages never match.
					if(pageInfo.getFilePath().equals(filePath)){
						targetPageInfo = pageInfo;
						break;
					}
				}
				
				if(targetPageInfo != null){
					switch (targetPageInfo.getStatus()) {
					case 2:
						status = AppStreamUtils.CONTRACT_STATUS_FAIL;
						break;
					case 1:
						status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
						break;
					case 0:
						status = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
						break;
					default:
						status = AppStreamUtils.CONTRACT_STATUS_FAIL;
						break;
					}
				}
				else{
					status = AppStreamUtils.CONTRACT_STATUS_NOT_FOUND;
				}
			}
		}
		return status;
	}

	/**
	 * Only file existence is checked; the model is not consulted.
	 */
	public static int checkResourceStatus(String filePath){
		int status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		if(filePath.startsWith("file://")){
			filePath = filePath.substring("file://".length());
		}
		File file = new File(filePath);
		if(file.exists()){
			status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		else{
			status = AppStreamUtils.CONTRACT_STATUS_FAIL;
		}
		return status;
	}

	/**
	 * Returns null when the file cannot be read, is not valid JSON, lacks "rooturl", or has any
	 * page without "href". Otherwise the whole model is built and then refreshed once at the end.
	 */
	public static AppInfo parseAppJson(String filePath , String appid){
		AppInfo result = null;
		String json = "";
		try {
			byte[] bt = DHFile.readAll(filePath);
			// A null read leaves json empty, which makes the JSONObject constructor below throw,
			// so the method still returns null.
			if(bt != null){
				// Decodes with the platform default charset.
				json = new String(bt);
			}else{
				//TODO 加入具体文件信息
				LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : FileNotFoundException.");
			}
		} catch (Exception e) {
			LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : IOException.");
			e.printStackTrace();
			TestUtil.DCErrorInfo error = new TestUtil.DCErrorInfo(14, 1);
			TestUtil.PointTime.addErrorInfo(error);
			return result;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Every page and resource URL below is rooturl concatenated with the relative entry,
			// with no separator added.
			String rootUrl = jsonObject.getString("rooturl");
			AppInfo appInfo = new AppInfo(rootUrl , appid);
			appInfo.setAppid(appid);
			result = appInfo;
			
			JSONObject jMain = jsonObject.optJSONObject("index");
			if(jMain != null){
				PageInfo pageInfo = parsePageJson(jMain, rootUrl , appid);
				appInfo.setMainPageInfo(pageInfo);
				pageInfo.setAppInfo(appInfo);
				pageInfo.setPriority(PRIORITY_MIN);//主页最高优先级
				pageInfo.setMainPage(true);
				// isNull covers both an absent key and a JSON null, and either leaves the zip URL
				// unset.
				if(!jMain.isNull("zip")){
					pageInfo.setZipUrl(jMain.optString("zip"));
				}
			}
			
			JSONObject jPages = jsonObject.optJSONObject("pages");
			if(jPages != null){
				// Each key of "pages" becomes the page title that other pages name in their
				// "refer" lists.
				Iterator<?> keys = jPages.keys();
				while(keys.hasNext()){
					String pageTitle = (String)keys.next();
					JSONObject jPage = jPages.getJSONObject(pageTitle);
					PageInfo pageInfo = parsePageJson(jPage, rootUrl , appid);
					pageInfo.setTitle(pageTitle);
					pageInfo.setAppInfo(appInfo);
					pageInfo.setPriority(PRIORITY_NORMAL);
					appInfo.addPageInfo(pageInfo);
				}
			}
			
			JSONObject jIdle = jsonObject.optJSONObject("idle");
			if(jIdle != null){
				// Idle resources form a synthetic page titled "idle", whose URL is rootUrl plus
				// "idle" and which has no HTML resource of its own.
				PageInfo pageInfo = new PageInfo(rootUrl + "idle" , appid);
				JSONArray jResources = jIdle.optJSONArray("resources");
				if(jResources != null){
					for(int i = 0 ; i < jResources.length() ; i++){
						String resourceUrl = jResources.optString(i);
						if(!resourceUrl.equals("")){
							resourceUrl = rootUrl + resourceUrl;
							ResourceInfo resourceInfo = new ResourceInfo(resourceUrl , appid);
							String filepath = AppidUtils.getFilePathByUrl(resourceUrl , appid);
							// Files already present start at status 1, so they do not count as
							// pending.
							if(StorageUtils.checkFileExist(filepath)){
								resourceInfo.setStatus(1);
							}
							pageInfo.addResourceInfo(resourceInfo);
							resourceInfo.setPageInfo(pageInfo);
						}
					}
				}
				pageInfo.setTitle("idle");
				pageInfo.setAppInfo(appInfo);
				pageInfo.setPriority(PRIORITY_MAX);
				appInfo.addPageInfo(pageInfo);
			}
			
			appInfo.refreshStatus(true);
		} catch (JSONException e) {
			LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : JSONException.");
			TestUtil.DCErrorInfo error = new TestUtil.DCErrorInfo(14, 1);
			TestUtil.PointTime.addErrorInfo(error);
			// A partly built model is discarded, so callers see either a full model or null.
			result = null;
		}
		return result;
	}
	
	/**
	 * Throws JSONException when href is missing or empty, which aborts the whole parseAppJson. The
	 * page's own URL becomes its first resource, marked done if the file exists. Listed resources
	 * keep their default status, and the refer titles and the "priority" value (default 1) are
	 * stored for later.
	 */
	private static PageInfo parsePageJson(JSONObject jPage , String rootUrl , String appid) throws JSONException{
		PageInfo result = null;
		String pageUrl = jPage.optString("href");
		if(pageUrl.equals("")){
			throw new JSONException("page without href");
		}
		else{
			pageUrl = rootUrl + pageUrl;
			PageInfo pageInfo = new PageInfo(pageUrl , appid);
			result = pageInfo;
			ResourceInfo resourceInfo = new ResourceInfo(pageUrl , appid);
			String filepath = AppidUtils.getFilePathByUrl(pageUrl , appid);
			if(StorageUtils.checkFileExist(filepath)){
				resourceInfo.setStatus(1);
			}
			pageInfo.addResourceInfo(resourceInfo);
			resourceInfo.setPageInfo(pageInfo);
			
			JSONArray jResources = jPage.optJSONArray("resources");
			if(jResources != null){
				for(int i = 0 ; i < jResources.length() ; i++){
					String resourceUrl = jResources.optString(i);
					// Empty entries are skipped rather than turned into a resource for rootUrl
					// alone.
					if(!resourceUrl.equals("")){
						resourceUrl = rootUrl + resourceUrl;
						resourceInfo = new ResourceInfo(resourceUrl, appid);
						pageInfo.addResourceInfo(resourceInfo);
						resourceInfo.setPageInfo(pageInfo);
					}
				}
			}
			
			JSONArray jRefers = jPage.optJSONArray("refer");
			if(jRefers != null){
				for(int i = 0 ; i < jRefers.length() ; i++){
					String refer = jRefers.optString(i);
					if(!refer.equals("")){
						pageInfo.addReferPage(refer);
					}
				}
			}
			
			int priority = jPage.optInt("priority", 1);
			pageInfo.setReferPriority(priority);
		}
		return result;
	}
	
	public static String getJsonUrl(String appid , Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = "";
		if(tm != null){
			imei = tm.getDeviceId();
		}
		String model = null;
		try {
			// If encoding fails, model stays null and the md parameter carries the text null.
			model = URLEncoder.encode(Build.MODEL , "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// For example, appid A gives URL_ROOT +
		// "/resource/stream?appid=A&imei=…&net=…&vb=…&md=…&os=<SDK level>". Only the model value
		// is URL-encoded.
		String url = URL_ROOT + "/resource/stream" + "?appid=" + appid 
				+ "&imei=" + imei + "&net=" + NetworkTypeUtil.getNetworkType(context)
				+ "&vb=" + TestUtil.PointTime.getBaseVer(context)
				+ "&md=" + model 
				+ "&os=" + android.os.Build.VERSION.SDK_INT; 

		return url;
	}
	
	public static String getJsonFilePath(String appid){
		String baseFilePath = AppidUtils.getAppFilePathByAppid(appid);
		// The descriptor lives in the app directory, beside www rather than inside it.
		String jsonFilePath = baseFilePath + "/" + "appstream.json";
		return jsonFilePath;
	}
	
	public static String getIndexZipFilePath(String appid){
		String baseFilePath = AppidUtils.getAppFilePathByAppid(appid);
		// PageInfo.checkDownloadFile unpacks this archive into the www directory.
		String indexZipFilePath = baseFilePath + "/" + "index.zip";
		return indexZipFilePath;
	}
}
