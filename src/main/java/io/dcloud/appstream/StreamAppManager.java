/*
 * Keeps the list of stream apps on the device and launches them. At construction it reads the JSON
 * file streamAppList.info under the root path and builds a sorted StreamApp_SortMap, keyed by
 * appid. Changes go back out by turning that map into JSON again (matchAppListAndLocalInfo) and
 * writing it to the file. Both steps do nothing unless StreamAppMainActivity.bHasAppList is set.
 * Static methods share mCurrentContext and the instance from getInstance, so the constructor must
 * run first; they also manage icon and splash PNGs under StringConst.STREAMAPP_KEY_ROOTPATH.
 * Launching builds intents for io.dcloud.WebAppActivity, and shortcut intents are broadcast to the
 * launcher.
 */
package io.dcloud.appstream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.constant.StringConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppManager {
	
	/**
	 * Public and static; startStreamApp clears it after each launch. Nothing in this class assigns
	 * it a non-null value.
	 */
	static public String mCurrentStartAppid = null;
	
	/**
	 * Timer for the delayed save in resortAppList. A newer call replaces it, so quick repeated
	 * resorts end in a single write.
	 */
	private Timer saveDataTimer;
	// 静态管理对象
	private static StreamAppManager mManagerHandle = null;
	/**
	 * Static so the static icon and splash helpers can reach the activity. It is assigned before
	 * the list is loaded because loading can queue icon downloads through it.
	 */
	private static StreamAppMainActivity mCurrentContext = null;
	
	
	/**
	 * Built by plain string concatenation, so the root path must end with a separator.
	 */
	private String mLocalAppInfofilePath = "";
	private String mAppRootPath;
	/**
	 * Stays null until sortAppInfoList runs with bHasAppList set. Until then, the accessors below
	 * return 0 or null.
	 */
	private StreamApp_SortMap mSortAppList = null;
	
	/**
	 * needUpdata adds ids here without checking, so an id checked twice is listed twice.
	 */
	private ArrayList<String> sUpdataAppidList = null;
	
	// 初始化程序列表
	StreamAppManager(StreamAppMainActivity AppContext, String sAppRootPath) {
		mAppRootPath = sAppRootPath;
		// Must be set before initLocalAppsInfo. Loading calls getAppIconByAppid, which needs the
		// context to queue downloads for missing icons.
		mCurrentContext = AppContext;
		mLocalAppInfofilePath = mAppRootPath + "streamAppList.info";
		initLocalAppsInfo();
		// Assigned last, so getInstance still returns null while the file is loading.
		mManagerHandle = this;
	}
	
	// 获取AppList管理对象
	public static StreamAppManager getInstance(){
		// Returns the most recently built manager, or null if none has been built.
		return mManagerHandle;
	}
	
	public int getAllApplicationCount(){
		return (mSortAppList!=null) ? mSortAppList.length() : 0;
	}
	
	public AppInfoNode getAppInfoByAppid(String sAppid){
		return (mSortAppList!=null) ? mSortAppList.getObjectByAppid(sAppid) : null;
	}
	
	public String getAppIDByIndex(int nIndex){
		return (mSortAppList!=null) ? mSortAppList.getAppidAtIndex(nIndex) : null;
	}
	// 图标不存在时加入下载任务
	static public String getAppIconByAppid(String sAppid){
		String sIconFilePath = CheckIconFileExist(sAppid);
		if( null == sIconFilePath ){
			addIconDownLoadTask(sAppid);
		}
		return sIconFilePath;
	}
	private static String CheckSplashFilePath(String sAppid){
		String sIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid + ".png";
		File hFileHandle = new File(sIconPath);
		if( !hFileHandle.exists() ){
			sIconPath = null;
		}
		return sIconPath;
	};
	
	
 
	
	public String getAppNameByAppid(String sAppid){
		AppInfoNode appinfo = getAppInfoByAppid(sAppid);
		return (appinfo!=null) ? appinfo.sAppName : null;
	}
	static public String getAppSplashByAppid(String sAppid){
		return CheckSplashFilePath(sAppid);
	}

	/**
	 * Moves a downloaded icon into icons/<appid>.png: copy, then delete the source. An existing
	 * destination is deleted first, even if the source then turns out to be missing. The node
	 * update requires a built manager and a listed appid; only IOException is caught.
	 */
	public static void savaAppIconFile(String appid,String iconPath){
		
		String sFolderPath = StringConst.STREAMAPP_KEY_ROOTPATH + "icons/";
		String sDestIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "icons/" + appid + ".png";
		
		File hFileHandle = new File(sDestIconPath);
		// The folder is created only when the destination is absent, because an existing
		// destination implies the folder already exists.
		if( hFileHandle.exists() ){
			hFileHandle.delete();
		}else{
			File hFoder = new File(sFolderPath);
			if( !hFoder.exists() ){
				hFoder.mkdirs();
			}
		}
		File hSrcFileHandle = new File(iconPath);
		if( hSrcFileHandle.exists() ){
			try {
				DHFile.copyFile(iconPath, sDestIconPath);
				DHFile.deleteFile(iconPath);
				getInstance().getAppInfoByAppid(appid).sIconPath = sDestIconPath;
				// Refreshes the activity's list so the new icon appears.
				mCurrentContext.updataEmptyAppList();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Public entry point to the private save, used by the delayed task in resortAppList.
	 */
	public void saveCurrentAppData(){
		SaveLoaclAppInfoStorage();
	}
	
	/**
	 * Same move as savaAppIconFile, but for splash images. No list entry or UI is updated
	 * afterwards.
	 */
	public static void SaveAppSplashFiles(String sAppid,String splashFile){
		String sFolderPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/";
		String sDestIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid + ".png";
				
		File hFileHandle = new File(sDestIconPath);
		if( hFileHandle.exists() ){
			hFileHandle.delete();
		}else{
			File hFoder = new File(sFolderPath);
			if( !hFoder.exists() ){
				hFoder.mkdirs();
			}
		}
		File hSrcFileHandle = new File(splashFile);
		if( hSrcFileHandle.exists() ){
			try {
				DHFile.copyFile(splashFile, sDestIconPath);
				DHFile.deleteFile(splashFile);
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	public static void removeAppSplash(String sAppid){
		String sDestIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid+ ".png";
		File hSplashFile = new File(sDestIconPath);
		if(hSplashFile.exists()){
			hSplashFile.delete();
		}
	}
	
	/**
	 * The appid must be in the list, or appInfo is null. Start comes before the state check, so
	 * the run count that startStreamApp increments is included in the save below. The method
	 * always returns true.
	 */
	public boolean saveAppInfoAndStart(final String appid,boolean StartNow,boolean justDownload) {
		AppInfoNode appInfo = getAppInfoByAppid(appid);
		if( StartNow ){
			startStreamApp(appInfo,false,justDownload);
		}
		// Install state 2 becomes 3 exactly once: the date stamp, local version and push
		// registration happen on that transition only.
		if(appInfo.nInstallState==2){
			appInfo.nInstallState=3;
			Date curDate=new Date(System.currentTimeMillis());
			// Pattern yyyy-MM-dd-HH.mm.ss. The same format is appended to folder names in
			// renameInstalledApplication.
			appInfo.sInstallData=new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(curDate);
			appInfo.sLocalVersion= appInfo.sVersion;
			SaveLoaclAppInfoStorage();
			//注册QH推送
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean isRegisterSucceed = ((Boolean)InvokeExecutorHelper.QHPushHelper.invoke("registerApp", appid ,false)).booleanValue();
				}
			}).start();
		}
		return true;
	}
	
	/**
	 * Does nothing when the appid or the context is null. It returns true in every case.
	 */
	private static boolean addIconDownLoadTask(String appid){
		if( appid != null && mCurrentContext != null ){
			mCurrentContext.AddDownLoadIconTask(appid);
		}
		return true;
	}
	
	/**
	 * Turns the sorted list back into JSON, one object per appid, with the field names that
	 * sortAppInfoList reads. It returns null when bHasAppList is false and an empty object when
	 * the list is null. Calling getAppIconByAppid per entry also queues downloads for icons still
	 * missing.
	 */
	private synchronized JSONObject matchAppListAndLocalInfo(){
		
		if( !StreamAppMainActivity.bHasAppList ){
			return null;
		}
		
		Log.v("StreamApp","matchAppListAndLocalInfo");
		JSONObject jObjectTmp = new JSONObject();
				
		if( null!=jObjectTmp && mSortAppList!=null){
			int nLength = mSortAppList.length();
			for(int index=0;index<nLength;index++){
				AppInfoNode appinfoNoe = mSortAppList.getObjectAtIndex(index);
				String pAppid=mSortAppList.getAppidAtIndex(index);
				JSONObject newItem = new JSONObject();
				try {
					// The item is attached before it is filled, so if a put throws, the partly
					// filled item still stays in the result.
					jObjectTmp.put(pAppid, newItem);
					newItem.put("id", appinfoNoe.sAppid);
					newItem.put("name", appinfoNoe.sAppName);
					newItem.put("summary", appinfoNoe.sAppSummary);
					newItem.put("version", appinfoNoe.sVersion);
					newItem.put("url", appinfoNoe.sAppUrl);
					newItem.put("icon", getAppIconByAppid(pAppid));
					newItem.put("InstallState", appinfoNoe.nInstallState);
					newItem.put("installdata", appinfoNoe.sInstallData);
					newItem.put("runtimes", appinfoNoe.lAppRunTimes);
					newItem.put("StoreUp", appinfoNoe.bIsStoreUp);
					newItem.put("LastRunDate", appinfoNoe.slastRunData);
					newItem.put("sortindex", appinfoNoe.sSortIndexes);
					newItem.put("size",appinfoNoe.lApplicationSize);
					if( appinfoNoe.sLocalVersion!=null )
					{
						newItem.put("localVersion",appinfoNoe.sLocalVersion);
					}else
					{
						// A null local version is written as "0" so the version comparison in
						// needUpdata has a value.
						newItem.put("localVersion","0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jObjectTmp;
	}
    
	/**
	 * Looks up the icon first, which also queues its download if it is missing. The method always
	 * returns true.
	 */
	public boolean startStreamappSplash(String sAppid,String sAppName,String sExtern,boolean isFromShortCut){
		String sBitPath = getAppIconByAppid(sAppid);
		startWebappSplash( sAppid, sAppName, sExtern, sBitPath,isFromShortCut );
		return true;
	}
	
	/**
	 * Unlike startStreamApp, this path does not count a run and passes isFromShortcut as true.
	 */
	public boolean startStreamAppByID(final String sAppid,boolean isfirstRun,boolean justDownload){
		if( isfirstRun ){
			StreamAppUtil.printTimeLine("Reg QH Push Th Start:"+sAppid);
			//注册QH推送
			new Thread(new Runnable() {
				@Override
				public void run() {
					StreamAppUtil.printTimeLine("Reg QH Push:"+sAppid);
					boolean isRegisterSucceed = ((Boolean)InvokeExecutorHelper.QHPushHelper.invoke("registerApp", sAppid ,false)).booleanValue();
					StreamAppUtil.printTimeLine("Reg QH Push Statue:"+isRegisterSucceed);
				}
			}).start();
		}
		startWebAppActivity( sAppid, true,justDownload );
		return true;
	}
	
	/**
	 * The run count rises only in memory. It reaches the file at the next save, for example the
	 * one in saveAppInfoAndStart.
	 */
	public boolean startStreamApp(AppInfoNode Appinfo,boolean isFromShortcut,boolean justDownload){
		Log.d("StreamApp","startStreamApp Appinfo="+Appinfo.sAppid);
		startWebAppActivity( Appinfo.sAppid, isFromShortcut,justDownload );
		Appinfo.lAppRunTimes++;
		mCurrentStartAppid = null;
		return true;
	}

	// 删除闪屏并重命名已安装应用的目录
	public String renameInstalledApplication( String sAppid ){
		String sNewName = null;
		String sSplashPath = mAppRootPath + "splash/"+sAppid+".png";
		DHFile.delete(sSplashPath);
		Date curDate=new Date(System.currentTimeMillis());
		String sData=new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(curDate);
		String	sAppPath=mAppRootPath + "apps/"+sAppid;
		String  sNewPath=mAppRootPath + "apps/"+sAppid+sData;
		File hFileHandle = new File( sAppPath );
		if( null != hFileHandle ){
			File hNewFileName = new File(sNewPath);
			if( hFileHandle.renameTo(hNewFileName) ){
				sNewName = sNewPath;
			}
		}
		return sNewName;
	}
	// 移出安装后的文件夹，包括全部子目录
	public boolean removeInstalledApplication( String sAppPath ){
			DHFile.delete(sAppPath);
		return true;
	}
	
	/**
	 * Rebuilds the list through JSON so every entry goes through sortInsert again, then saves 500
	 * ms later. For example, calls at 0 ms and 200 ms cancel the first timer, so a single save
	 * runs at about 700 ms.
	 */
	public void resortAppList(){
		JSONObject tmpObject = matchAppListAndLocalInfo();
		sortAppInfoList(tmpObject);
		if( saveDataTimer == null ){
			saveDataTimer = new Timer();
		}else{
			saveDataTimer.cancel();
			// 已取消的Timer不能再调度任务
			saveDataTimer = new Timer();
		}
		// Captured so the task can compare itself with whatever saveDataTimer holds when it runs.
		final Timer timer = saveDataTimer;
		saveDataTimer.schedule(new TimerTask(){
			public void run() {
				saveCurrentAppData();
				// The task drops its own timer once it has run, so the next resort goes through
				// the null branch and starts a fresh Timer; a newer timer is left to its own task.
				timer.cancel();
				if( saveDataTimer == timer ){
					saveDataTimer = null;
				}
			}}, 500);
	}
	
		
	// create intent
	private Intent createWebAppIntent( String activityName, String appid ,String splashPath,boolean isFromShortcut) {
		Intent action = new Intent(mCurrentContext.getIntent());
		action.setClassName( mCurrentContext, activityName );
		// A data URI carried over from the launch intent is kept. Only a missing one is replaced
		// with the app URL.
		if(action.getData()==null){
			Uri content_url = Uri.parse("http://update.example/apps/" + appid);
			action.setData(content_url);
		}
		action.putExtra( "appid", appid );
		action.putExtra("from_short_cut_start", isFromShortcut);
		String appName = getAppNameByAppid(appid);
		if( !TextUtils.isEmpty(appName) ){
			action.putExtra("name", appName);
		}
		action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		action.putExtra("app_splash_path", splashPath);			
		action.putExtra("app_icon", CheckIconFileExist( appid ) );
		return action;
	}
	
	
	// delete shortcut from desktop
	public boolean removeShortcutFromDeskTop( String mSAppid, String mSappname ){
		// Builds the same name and target intent as createShortcutToDeskTop and broadcasts it with
		// the uninstall action.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		// 快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,mSappname);
		//不允许重复创建
		shortcut.putExtra("duplicate", false);	
				
		Intent shortcutIntent=new Intent();
		// With an app list, the shortcut opens this activity class. Without one, it opens the
		// fixed StreamAppListFakeActivity class.
		if( StreamAppMainActivity.bHasAppList ){
			shortcutIntent.setClassName(mCurrentContext, mCurrentContext.getClass().getName() );
		}else{
			shortcutIntent.setClassName( "io.dcloud.appstream", "io.dcloud.appstream.StreamAppListFakeActivity" );
		}
		shortcutIntent.putExtra( "appid", mSAppid );
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		Uri content_url = Uri.parse("http://update.example/apps/"+mSAppid);
		shortcutIntent.setData(content_url);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        mCurrentContext.sendBroadcast(shortcut);
		return true;
	}
	
	// create shortcut to desk top
	public boolean createShortcutToDeskTop( String mSAppid, String mSAppname ) {
		// Uses the cached icon if there is one, else the bundled res/HBuilder.png asset. Looking
		// up the icon also queues its download for later.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		Bitmap bitmap = null;
		String iconPath = getAppIconByAppid(mSAppid);
		// 快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,mSAppname);
		//不允许重复创建
		shortcut.putExtra("duplicate", false);	
		// 指定这个快捷方式需要做的事情
		Intent shortcutIntent=new Intent();
		if( StreamAppMainActivity.bHasAppList ){
			shortcutIntent.setClassName(mCurrentContext, mCurrentContext.getClass().getName() );
		}else{
			shortcutIntent.setClassName( "io.dcloud.appstream", "io.dcloud.appstream.StreamAppListFakeActivity" );
		}
		shortcutIntent.putExtra( "appid", mSAppid );
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		Uri content_url = Uri.parse("http://update.example/apps/"+mSAppid);
		shortcutIntent.setData(content_url);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		if( iconPath == null ){
			bitmap = StreamAppUtil.getAssetsImage("res/HBuilder.png", mCurrentContext);
		}else{
			bitmap = BitmapFactory.decodeFile(iconPath);
		}
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap); 
		mCurrentContext.sendBroadcast(shortcut);
		
		return true;
	}
	
	/**
	 * Clears the list and refills it from JSON keyed by appid, inserting in sorted order. getInt
	 * and getLong throw when InstallState or size is missing or not numeric, and the catch then
	 * skips only that entry.
	 */
	private synchronized void sortAppInfoList( JSONObject jsonLocalAppinfo ){
		if( !StreamAppMainActivity.bHasAppList ){
			return;
		}
		
		if( mSortAppList == null ){
			mSortAppList = new StreamApp_SortMap();
		}
		if( mSortAppList.length()>0 ){
			mSortAppList.clear();
		}
		Iterator<String> AllKeys = jsonLocalAppinfo.keys();
		while( AllKeys.hasNext() ){
			String pAppid = AllKeys.next();
			try {
				JSONObject UpdataItem = jsonLocalAppinfo.getJSONObject(pAppid);
				if( null != UpdataItem ){
					AppInfoNode tmpInfoNode = new AppInfoNode();
					tmpInfoNode.sAppid = pAppid;
					tmpInfoNode.sAppName = UpdataItem.optString("name");
					tmpInfoNode.sAppSummary = UpdataItem.optString("summary");
					tmpInfoNode.sVersion = UpdataItem.optString("version");
					tmpInfoNode.sAppUrl = UpdataItem.optString("url");
					tmpInfoNode.sIconPath = getAppIconByAppid( pAppid );
					tmpInfoNode.nInstallState = UpdataItem.getInt("InstallState");
					tmpInfoNode.bIsStoreUp = UpdataItem.optBoolean("StoreUp");
					tmpInfoNode.sInstallData = UpdataItem.optString("installdata");
					tmpInfoNode.lAppRunTimes = UpdataItem.optLong("runtimes");
					tmpInfoNode.slastRunData = UpdataItem.optString("LastRunDate");
					tmpInfoNode.sSortIndexes = UpdataItem.optString("sortindex");
					// optString returns an empty string, not null, for a missing key, so entries
					// loaded here never have a null local version.
					tmpInfoNode.sLocalVersion = UpdataItem.optString("localVersion");
					tmpInfoNode.lApplicationSize = UpdataItem.getLong("size");
					mSortAppList.sortInsert(pAppid, tmpInfoNode);
				}
			}catch(Exception e){
				continue;
			}
		}	
		return;
	}
	
	/**
	 * Merges a catalog JSON into the local list. Catalog fields (name, summary, version, url,
	 * sortindex, size) are overwritten, while local fields such as install state and run count are
	 * kept. Apps missing from the catalog stay listed. A JSONException anywhere aborts before
	 * sortAppInfoList, so nothing changes and false is returned.
	 */
	public boolean UpdataLoaclAppListByJson( String pString ){
		
		if(!StreamAppMainActivity.bHasAppList){
			return false;
		}
		
		try {
			String pUpdataString = StreamAppUtil.stringToUnicode(pString);
			JSONObject updataJson = new JSONObject(pUpdataString);
			
		
		if( null!=updataJson ){
			Iterator<String> AllKeys = updataJson.keys();
			JSONObject mJsonFlag;
			if( mSortAppList==null ){
				mJsonFlag = new JSONObject(); 	
			}
			else
			{
				// Starting from the current list keeps each app's local state, which the catalog
				// fields below then overwrite.
				mJsonFlag = matchAppListAndLocalInfo();
			}
			while( AllKeys.hasNext() ){
				String pAppid = AllKeys.next();
				JSONObject UpdataItem = updataJson.getJSONObject(pAppid);
				JSONObject newItem;
				try {
					// getJSONObject throws for an unknown appid, and that throw is the test for a
					// new app.
					newItem = mJsonFlag.getJSONObject(pAppid);
				} catch (JSONException e) {
					// A new app starts uninstalled, with zero runs and local version "0", so
					// needUpdata reports any real version as newer.
					newItem = new JSONObject();
					mJsonFlag.put(pAppid, newItem);
					
					newItem.put("id", pAppid);
					newItem.put("InstallState", 0);
					newItem.put("StoreUp", false);
					newItem.put("installdata", "null");
					newItem.put("runtimes", 0);
					newItem.put("LastRunDate", "null");
					newItem.put("localVersion", "0");
				}
				newItem.put("name", UpdataItem.optString("name"));
				newItem.put("summary", UpdataItem.optString("summary"));
				newItem.put("version", UpdataItem.optString("version"));
				newItem.put("url", UpdataItem.optString("url"));
				newItem.put("icon", getAppIconByAppid(pAppid));
				newItem.put("sortindex", UpdataItem.optString("sortindex"));
				newItem.put("size", UpdataItem.optString("size"));
				}
			// Rebuild first, then save, because the save serializes the rebuilt list.
			sortAppInfoList(mJsonFlag);
			SaveLoaclAppInfoStorage();
			mCurrentContext.updataEmptyAppList();
			return true;
			}
		} catch (JSONException e) {
		}
		return false;

	}
	
	private static String CheckIconFileExist( String sAppid ) {
		String sIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "icons/" + sAppid + ".png";
		File hFileHandle = new File(sIconPath);
		if( !hFileHandle.exists() ){
			sIconPath = null;
		}
		return sIconPath;
	}

	
	/**
	 * Same launch as startWebAppActivity, but with has_stream_splash true and the optional
	 * app_name and app_extern extras.
	 */
	private void startWebappSplash(final String sAppID,final String sAppName,final String sAppExtern, final String sAppIconPath, boolean isFromShortCut){
		Intent action = createWebAppIntent("io.dcloud.WebAppActivity",sAppID,getAppSplashByAppid(sAppID),isFromShortCut);
		if( !TextUtils.isEmpty(sAppName) ){
			action.putExtra("app_name", sAppName);
			action.putExtra("name", sAppName);
		}
		if( sAppExtern != null ){
			action.putExtra("app_extern", sAppExtern);
		}
		
		
        action.putExtra("short_cut_class_name",mCurrentContext.getClass().getName());
        action.putExtra("has_stream_splash", true);
        action.putExtra( "is_stream_app", true);
        mCurrentContext.startActivity( action );
		// Zero resources turn off the transition animation between the two activities.
		mCurrentContext.overridePendingTransition(0, 0);
	}
	
	/**
	 * Normal launch: has_stream_splash is false and the just_download flag is passed through for
	 * WebAppActivity.
	 */
	private void startWebAppActivity(String mSAppid, boolean isFromShortcut,boolean justDownload){
		String className = "io.dcloud.WebAppActivity";
		Intent action = createWebAppIntent( className, mSAppid, getAppSplashByAppid(mSAppid),isFromShortcut);
		
		String appName = getAppNameByAppid(mSAppid);
		if( !TextUtils.isEmpty(appName) ){
			action.putExtra("name", appName);
		}
        action.putExtra("short_cut_class_name",mCurrentContext.getClass().getName());
        action.putExtra("just_download",justDownload);
        action.putExtra("has_stream_splash", false);
        action.putExtra( "is_stream_app", true);
        mCurrentContext.startActivity( action );
		mCurrentContext.overridePendingTransition(0, 0);
	}

	/**
	 * If the file is missing, the read gives null and the list stays null. A parse error is only
	 * logged, which also leaves the list unset.
	 */
	private void initLocalAppsInfo(){
		String AppInfo = StreamAppUtil.stringToUnicode( ReadLoaclAppInfoStoreage() );
		if( AppInfo!=null ){
			JSONObject mLocalAppinfo;
			try {
				mLocalAppinfo = new JSONObject(AppInfo);
				sortAppInfoList( mLocalAppinfo );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return;
	}
	

	/**
	 * Overwrites the file with the list's JSON. It returns false only when serializing gives null
	 * (no app list). I/O errors are logged but still return true.
	 */
	private boolean SaveLoaclAppInfoStorage(){
		JSONObject jsObj = matchAppListAndLocalInfo();
		if( jsObj!=null ){
			String pStorageJsonString = jsObj.toString();
			try {
				File hFileHandle = new File( mLocalAppInfofilePath );
				if( !hFileHandle.exists() ){
					File destDir = new File(mAppRootPath);  
					if (!destDir.exists()) {  
						destDir.mkdirs();
						}
					hFileHandle.createNewFile();
				}
				// Opening the stream truncates the old file, so the new JSON replaces it whole.
				FileOutputStream fsave  = new FileOutputStream( hFileHandle );
				if( fsave != null ){
					byte[] buffer = pStorageJsonString.getBytes();
					fsave.write(buffer);
					fsave.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the whole file at once, using available() as its size, and decodes it as UTF-8. It
	 * returns null when the file is missing or on any error.
	 */
	private String ReadLoaclAppInfoStoreage(){

		try {
			File f = new File(mLocalAppInfofilePath);
		    if (f.exists()) {
		        FileInputStream fin = new FileInputStream(mLocalAppInfofilePath);  
		        int length = fin.available();  
		        byte [] buffer = new byte[length];  
		        fin.read(buffer);
		        String str = EncodingUtils.getString(buffer, "UTF-8");  
		        fin.close();
		        return str;
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The appid must be listed. Example: local "1.9" against "1.10" compares 9 with 10, so the
	 * result is true and the id is recorded.
	 */
	public boolean needUpdata(String sAppid){
		AppInfoNode pAppinfo = getAppInfoByAppid(sAppid);
		// 本地版本低于最新版本时需要更新
		if( pAppinfo.sLocalVersion != null && compareVersion(pAppinfo.sLocalVersion, pAppinfo.sVersion)<0){
			if( sUpdataAppidList == null ){
				sUpdataAppidList = new ArrayList<String>();
			}
			sUpdataAppidList.add( sAppid );
			return true;
		}else{
			return false;
		}
	}

	// Compares dotted versions part by part, numeric parts by value, so 1.10 is above 1.9.
	private static int compareVersion(String a, String b){
		// Missing parts count as "0". For example, "1.2" against "1.2.1" compares 0 with 1 at the
		// third part and returns negative.
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for( int i = 0; i < Math.max(pa.length, pb.length); i++ ){
			String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
			// Only parts of up to 18 digits are parsed, so parseLong cannot overflow. Any other
			// part, such as "0beta", is compared as text.
			int c = x.matches("\\d{1,18}") && y.matches("\\d{1,18}") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if( c != 0 ){
				return c;
			}
		}
		return 0;
	}
	


	



}
