/*
 * Binds to the stream download service and reacts to its results. Once connected, it either
 * schedules the single app held in msSingleAppID or, when an app list is in use, queues the app
 * list and the base update check. Each queued task carries a flag that comes back in the result
 * broadcast. The receiver registered by regServiceOperator dispatches those broadcasts by flag to
 * the Process handlers, which pass results to the activity, the app manager or the updater.
 * regServiceOperator must run before the service connects, because the connection path reads
 * mActivity; start_download_app_time is shared by scheduling and failure handling to bound retries
 * to five seconds.
 */
package io.dcloud.appstream;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.TelephonyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StreamApp_ServiceOperator implements ServiceConnection {

    /**
     * App to schedule on connect when no app list is used.
     */
    public String msSingleAppID = null;//store appID
    /**
     * Both paths stay null until the first app-list connection sets them; a later connection
     * reuses them and skips deleting old files.
     */
    private String sAppListPath = null;
    private String sUpdataJson = null;
    private String sUpdataUrl = null;
    private StreamAppMainActivity mActivity = null;
    private IDownloadService mdownloadService = null;
    /**
     * Count of app-list retries after failures; it is only ever incremented and is capped at 10.
     */
    private int nListTimes = 0;
    private Streamapp_updataer mUpdReceiver = null;
    private BroadcastReceiver mMyBroadcastReceiver;

    /**
     * Sentinel meaning no download start has been recorded.
     */
    public final long UNSTART = -1;
    /**
     * Epoch milliseconds of the first scheduleAppTask since the last reset; failure handlers
     * measure the five-second retry window against it.
     */
    public long start_download_app_time = UNSTART;

    private final static String TAG = StreamApp_ServiceOperator.class.getSimpleName();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder in the AIDL proxy; every later call on it can throw RemoteException.
        mdownloadService = IDownloadService.Stub.asInterface(service);
        try {
            // A static flag on the activity chooses between single-app mode and app-list mode.
            if(!StreamAppMainActivity.bHasAppList){//download application
                startDownloadAppTaskByID(msSingleAppID);
            }else{
                if(sAppListPath == null){//if we never download AppList before, download now
                    // Deleting any leftover file before queuing keeps stale data from being read
                    // as the new download.
                    sAppListPath = StringConst.STREAMAPP_KEY_ROOTPATH + "applist.json";
                    File FileHandle = new File(sAppListPath);
                    if(FileHandle!=null&&FileHandle.exists()){
                        FileHandle.delete();
                    }
                }
                if(sUpdataJson == null){//updata stream_base here
                    String sVersionCode = null;
                    try {
                        sVersionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Update-check URL built from the package name, the version name and the
                    // device id; the version is null if the package lookup failed.
                    sUpdataUrl = "http://stream.vendor-two.example/check/update?appid="+mActivity.getPackageName()+"&version="+sVersionCode+"&type=native&imei="+TelephonyUtil.getIMEI(mActivity);
                    sUpdataJson = StringConst.STREAMAPP_KEY_ROOTPATH + "updata.json";

                    File FileHandle = new File(sUpdataJson);//!!!!!makesure updata json is overwrite
                    if(FileHandle!=null&&FileHandle.exists()){
                        FileHandle.delete();
                    }
                }
                // The flag "appList" routes this result to ProcessappListTask.
                mdownloadService.addSimpleFileTask("http://stream.vendor-two.example/apps/list",0,sAppListPath,"appList");

                if(mUpdReceiver==null){
                    mUpdReceiver = new Streamapp_updataer(mActivity);
                }

                // The update JSON is queued only when the updater reports no already downloaded
                // APK; its result comes back under the flag "BaseUpdata".
                if(!mUpdReceiver.checkLocakDownloadedAPK()){//Updater will also check is Apk dwondloaded
                    mdownloadService.addSimpleFileTask(sUpdataUrl,1,sUpdataJson,"BaseUpdata");//Updata Stream Base Json Task
                }
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {		
	}

    public IDownloadService getIDownloadService(){
        return mdownloadService;
    }

    /**
     * Call only after regServiceOperator; Android throws IllegalArgumentException when asked to
     * unregister a receiver that is not registered.
     */
    public void unregServiceOperator(){
        Log.d("download_manager", "download StreamApp_ServiceOperator unregServiceOperator");
        mActivity.unregisterReceiver(mMyBroadcastReceiver);
    }

    //Reg again while resume
    public void regServiceOperator(StreamAppMainActivity mActy){
        // Each call replaces the stored activity and receiver, so the previous receiver must be
        // unregistered first or it can no longer be reached.
        mActivity = mActy;
		// The action is prefixed with this package's name, so only broadcasts sent with that exact
		// action arrive.
		final IntentFilter filter = new IntentFilter(mActy.getPackageName()+AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		mMyBroadcastReceiver = new BroadcastReceiver() {
            
			@Override
			public void onReceive(Context arg0, Intent intent) {
				String flag = intent.getStringExtra("flag");
				// status is read here only for the timeline log; each handler reads it again.
				int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
				StreamAppUtil.printTimeLine("OnReceive Flag :" + flag + ";status="+status);
				// Flags not listed are ignored; "appstream" and "StreamAppWgt" share one handler.
				if(flag.compareTo("BaseUpdata")==0){
					ProcessBaseUpdata(intent);
				}else if(flag.compareTo("appList")==0){
					ProcessappListTask(intent);
				}else if(flag.compareTo("appstreamjson")==0){
					ProcessAppStreamJsonTask(intent);
                }else if(flag.compareTo("appstream")==0||flag.compareTo("StreamAppWgt")==0){
					ProcessAppStreamTask(intent);
				}else if(flag.compareTo("icon")==0){
					ProcessIconTask(intent);
				}else if(flag.compareTo("StreamAppUpdata")==0){//Stream app Updata
					ProcessWgtTask(intent);
				}
			}
		};

		mActivity.registerReceiver(mMyBroadcastReceiver , filter);  
    }

    //Enter download icon task here
    public void startDownloadAppIconTask(ArrayList<String> appids) {
        // Nothing is queued, and the list stays unchanged, when the service is not connected or
        // the list is empty.
        if(mdownloadService==null||appids == null||appids.size()<1){
            return;
        }
        String sAppid;
        int nLength = appids.size();
        // Walking from the end lets remove(index) drop each queued id without shifting entries not
        // yet visited: for [a, b, c] the tasks go out as c, b, a and the list ends empty. On a
        // RemoteException the loop stops, leaving the failed id and every id before it in the
        // list.
        for (int index = nLength-1;index>=0;--index){//!!!!! must reverse.decrease
            sAppid = appids.get(index);
            try {
                if(mdownloadService!=null){
                    mdownloadService.addSimpleFileTask(getIconImageUrl(sAppid), 1, getIconLoaclPath(sAppid),"icon");
                }
                appids.remove(index);
            }  catch (RemoteException e) {
				e.printStackTrace();
                break;
            }
        }
        return;
    }

    //Stop Download Task By AppID
    public void removeDownloadAppTaskByID(String sappid){
        // Does nothing when the service is not connected.
        try {
            if(mdownloadService!=null){
                mdownloadService.removeAppTask(sappid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startDownloadAppTaskByID(String sappid) {

        // Marks the app with status 2 before any task is queued.
        AppStatus.setAppStatus(sappid, 2);
        boolean isPackageDownload = false;
        StreamAppUtil.printTimeLine("Down load App: "+ sappid);
        if(StreamAppMainActivity.bHasAppList){
            // In app-list mode the app must be in the manager's list, because its size is read
            // from the returned node without a check.
            AppInfoNode pAppInfo = mActivity.mStreamAppManager.getAppInfoByAppid(sappid);
            // download type 1: fetch the whole app package
            int nDownloadType = NetworkUtils.getDownloadType(
                    mActivity, pAppInfo.lApplicationSize);
            // When the network helper answers 1 for this size, the whole package is requested
            // instead, and a successful request skips the stream scheduling below.
            if (nDownloadType == 1) {
                isPackageDownload = addAppUpdataTaskByID(sappid);
            }
        }
        try {
            if(!isPackageDownload&&mdownloadService!=null){
                Logger.d("download_manager", "start stream.json " + sappid);
                if(BaseInfo.useStreamAppStatistic(mActivity)) {
                    TestUtil.PointTime pt = TestUtil.PointTime
                            .getPointTime(TestUtil.STREAM_APP_POINT);
                    if (pt != null) {
                        pt.point(0);
                    }
                }
                // Only the first schedule after a reset records the time, so later schedules
                // before a reset keep the original start for the five-second window.
                if(start_download_app_time==UNSTART){
                    start_download_app_time = System.currentTimeMillis();
                }
                Logger.d("startDownloadAppTaskByID "+sappid);
                mdownloadService.scheduleAppTask(sappid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the whole package as a wgt task flagged "StreamAppUpdata", whose result reaches
     * ProcessWgtTask. Returns false only on a RemoteException, which makes
     * startDownloadAppTaskByID fall back to stream scheduling.
     */
    public boolean addAppUpdataTaskByID(String sAppid) {
        try {
            String imei = "";
            TelephonyManager telephonyMgr = (TelephonyManager)mActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The device id stays empty when no telephony service is available.
            if(null!=telephonyMgr){
                imei = telephonyMgr.getDeviceId();
            }
            String swgtUrl = "http://stream.vendor-two.example/resource/wgt?appid="+sAppid+"&imei="+imei+"&net="+NetworkTypeUtil.getNetworkType(mActivity);
            mdownloadService.addWgtFileTask(sAppid,swgtUrl,0,"StreamAppUpdata");
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    //Process Icon Task
    private void ProcessIconTask(Intent intent){

        // On success, the activity maps the url extra back to an app id so that only that entry's
        // icon is refreshed; failures are only logged.
        if(intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL)==AppStreamUtils.CONTRACT_STATUS_SUCCESS){
            String sAppID= mActivity.GetAppidFromeURL(intent.getStringExtra("url"));
            mActivity.UpdataApplistIcon(sAppID);
        }else{//failed
            Log.v("StreamApp","ICONDownLoad Failed");
        }
    }

    private void ProcessWgtTask(Intent intent){
        int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
        int type = intent.getIntExtra("type", -1);
        String sAppid = intent.getStringExtra("appid");
        // Success is reported for any app id and any task type.
        if(status == AppStreamUtils.CONTRACT_STATUS_SUCCESS){//successful!!
            StreamAppUtil.printTimeLine("Start App BY id:"+sAppid);
            mActivity.downloadApplicationSucessed(sAppid);
        }else{
            Log.v("StreamApp","Failed File URL"+intent.getStringExtra("url"));

            // Failures are surfaced only for the app currently being started, and only for the
            // zip-file type; other failures are just logged. The app name comes from the manager
            // when known and is null otherwise.
            if(StreamAppManager.mCurrentStartAppid != null && StreamAppManager.mCurrentStartAppid.compareTo(sAppid)==0){
                //Receive clicked app
                if(AppStreamUtils.CONTRACT_TYPE_ZIP_FILE ==type ){
                    Logger.d("StreamApp","ProcessWgtTask Failed File URL"+intent.getStringExtra("url"));
                    AppInfoNode appinfo = StreamAppManager.getInstance().getAppInfoByAppid(sAppid);
                    if(appinfo != null){
                        mActivity.downloadApplicationFailed(appinfo.sAppName,sAppid);
                    }else{
                        mActivity.downloadApplicationFailed(null,sAppid);
                    }
                }
            }
        }
    }

    private void ProcessAppStreamTask(Intent intent) {
        int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
        int type = intent.getIntExtra("type", -1);
        String sAppid = intent.getStringExtra("appid");

        // Success counts only for the main-page and whole-app types; a success of any other type
        // falls into the else branch.
        if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS && (type==AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE||type==AppStreamUtils.CONTRACT_TYPE_STREAM_APP)) {//successful!!
            StreamAppUtil.printTimeLine("Start App BY id:"+sAppid);
            Logger.d("download_manager","download MAIN_PAGE nAppid=" + sAppid);
            mActivity.downloadApplicationSucessed(sAppid);
        } else {
            Logger.d("StreamApp","Failed File URL"+intent.getStringExtra("url"));
            //Receive clicked app
            if(StreamAppManager.mCurrentStartAppid != null && StreamAppManager.mCurrentStartAppid.compareTo(sAppid)==0 && AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE ==type){
                	if(!TestUtil.PointTime.hasStreamAppStatus(mActivity ,StreamAppManager.mCurrentStartAppid, "installed")&&System.currentTimeMillis()- start_download_app_time<5000){
                        Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask "+(System.currentTimeMillis()- start_download_app_time) );
                		mActivity.tryDownloadApp();
                	}else{
                        Logger.d("StreamApp","ProcessAppStreamTask Failed File URL"+intent.getStringExtra("url"));
                        AppInfoNode appinfo = StreamAppManager.getInstance().getAppInfoByAppid(sAppid);
                        if(appinfo != null){
                            mActivity.downloadApplicationFailed(appinfo.sAppName,sAppid);
                        }else{
                            mActivity.downloadApplicationFailed(null,sAppid);
                        }
                	}
            }else{
            	// Any other outcome, including a success of an unrelated type, clears the start
            	// time so the next schedule records a new one.
            	start_download_app_time = UNSTART;
            }
        }
    }

    private void ProcessAppStreamJsonTask(Intent intent) {
        int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
        int type = intent.getIntExtra("type", -1);
        // Only the stream.json type is handled; other types under this flag are ignored.
        if (AppStreamUtils.CONTRACT_TYPE_STREAM_JSON == type) {
            String sAppid = intent.getStringExtra("appid");
            if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
            	// the clock runs on until the main page is there: a failed main page is retried within 5 s too
		    } else {
                // Uses the same rule as a main-page failure: retry within 5000 ms of the start for
                // the not-yet-installed app being started, otherwise report failure. Failures for
                // other apps are dropped without touching the start time.
                if(StreamAppManager.mCurrentStartAppid != null && StreamAppManager.mCurrentStartAppid.compareTo(sAppid)==0){
                    if(!TestUtil.PointTime.hasStreamAppStatus(mActivity, StreamAppManager.mCurrentStartAppid, "installed")&&System.currentTimeMillis()- start_download_app_time<5000){
                        Logger.d("ProcessAppStreamJsonTask tryDownloadApp "+(System.currentTimeMillis()- start_download_app_time) );
                		mActivity.tryDownloadApp();
                	}else{
                        Logger.d("StreamApp","ProcessAppStreamJsonTask Failed File URL"+intent.getStringExtra("url"));
                        AppInfoNode appinfo = StreamAppManager.getInstance().getAppInfoByAppid(sAppid);
                        if(appinfo != null){
                            mActivity.downloadApplicationFailed(appinfo.sAppName,sAppid);
                        }else{
                            mActivity.downloadApplicationFailed(null,sAppid);
                        }
                	}
                }
		    }
		}
    }

    private void ProcessBaseUpdata(Intent intent){
		// Only success is handled; a failed update check is neither retried nor reported.
		if(intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL)==AppStreamUtils.CONTRACT_STATUS_SUCCESS)
		{//successful!!
		    String filePath = intent.getStringExtra("filepath");
		    // Results for any file other than the one this object requested are ignored, even
		    // under the right flag.
		    if(isRequestedPath(filePath, sUpdataJson)){
		        ProcessUpdataStreamBaseJson(filePath);
		    }
		}

    }

    /**
     * File.equals compares abstract pathnames, not canonical paths, so two spellings of the same
     * file count as different; a null on either side gives false.
     */
    private static boolean isRequestedPath(String filePath, String requestedPath){
        return filePath != null && requestedPath != null
                && new File(filePath).equals(new File(requestedPath));
    }

    private void ProcessappListTask(Intent intent){
		if(intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL)==AppStreamUtils.CONTRACT_STATUS_SUCCESS)
		{//successful!!
	    	String filePath = intent.getStringExtra("filepath");
            if(isRequestedPath(filePath, sAppListPath)){
                ProcessUpdataAppListJson(filePath);
            }
		}else{//failed, retry... the max number is 10
			try {
				// Each failure queues the same list request again; since nListTimes is only
				// incremented, one object queues at most ten retries.
				if(nListTimes<10){//add querry times
					mdownloadService.addSimpleFileTask("http://stream.vendor-two.example/apps/list",0,sAppListPath,"appList");
					nListTimes++;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * The width is the screen width in pixels as text, so the icon is requested for this display.
     */
    private String getIconImageUrl(String sAppid){
        return "http://stream.vendor-two.example/resource/icon?appid="+sAppid+"&width="+StreamAppUtil.getDeviceScreenWidth(mActivity);
    }
    /**
     * Each app's icon has one fixed file name under the stream root's icons folder.
     */
    private String getIconLoaclPath(String sAppid){
        return StringConst.STREAMAPP_KEY_ROOTPATH + "icons/"+ sAppid + ".png";
    }

    /**
     * Reads the whole downloaded update JSON, deletes the file so the next check starts fresh, and
     * passes the UTF-8 text and the activity to the updater. A missing file or a null updater
     * means no check happens.
     */
    private void ProcessUpdataStreamBaseJson(String sFilePath){
        File hFileHandle = new File(sFilePath);
        byte[] readByte =null;
        if(hFileHandle.exists()){
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(hFileHandle);
                readByte = new byte[fin.available()];
                fin.read(readByte);
                fin.close();
                hFileHandle.delete();
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                String sUpdataJsonString = new String(readByte,"UTF-8");
                if(mUpdReceiver!=null){
                    mUpdReceiver.CheckStreamPlatformUpdata(sUpdataJsonString, mActivity);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same read, delete and decode steps as the update JSON, but without an existence
     * check; the text goes to the app manager singleton, which rebuilds the local app list from
     * it.
     */
    private void ProcessUpdataAppListJson(String sFilePath){
        File hFileHandle = new File(sFilePath);
        byte[] readByte =null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(hFileHandle);
            readByte = new byte[fin.available()];
            fin.read(readByte);
            fin.close();
            hFileHandle.delete();
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            String sAppListJson = new String(readByte,"UTF-8");
            StreamAppManager.getInstance().UpdataLoaclAppListByJson(sAppListJson);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
