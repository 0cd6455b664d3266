/*
 * Sends app-startup statistics to a collection endpoint by HTTP GET, each report on its own new
 * thread. The commit methods build a query string from the app id, a cached device id, a status
 * type, base version, device model and SDK level. Depending on the method, they append recorded
 * point timings, extra parameters and error info. A non-null response clears the stored point
 * data; otherwise commit saves it for a later resend. A connect or socket timeout passes the built
 * URL to spareCommitActivate, which sends it once more to a spare host.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.TestUtil.PointTime;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.conn.ConnectTimeoutException;

public class CommitPointData {
	
	/**
	 * Device id read once from TelephonyManager and then reused by all three commit paths; it
	 * stays null until the first report builds a URL.
	 */
	private static String sIMEI = null;

	/**
	 * 后台提交启动打点数据，失败时保存以便下次提交
	 */
	public static void commit(final Context context, final String appid, final int sType,final int cType, final String extraParams) {
		// An app status of 0 skips reporting before any thread is started.
		if( AppStatus.getAppStatus(appid) == 0 ){
			return;
		}
		new Thread() {
			public void run() {
				// Stops when statistics are disabled, or when there are neither extra parameters
				// nor recorded stream-app points to send.
				if( !BaseInfo.useStreamAppStatistic(context) || (TextUtils.isEmpty(extraParams) && !TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) ){
					return;
				}
				String url = null;
				try {
					PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
					PointTime ptRetry = TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY);
					// Stays empty when no point time is recorded, and then the timing parameters
					// are left out of the URL.
					String points = "";
					if( pt != null ){
						points = pt.getPointsString();
					}
					if( sIMEI == null ){
						TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						sIMEI = telephonyManager.getDeviceId();
					}
					url = String.format("http://stream.vendor.example/collect/startup?appid=%s&imei=%s&s=%d&vb=%s&md=%s&os=%d", appid, sIMEI, sType, TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL,"utf-8"), Build.VERSION.SDK_INT);
					String params = null;
					if( !TextUtils.isEmpty(points) ){
						// r is the retry point's index, or 0 when no retry point is recorded; de
						// is the send time in milliseconds.
						params = String.format("&t=%s&d=%s&r=%d&c=%d&net=%d&de=%s", URLEncoder.encode(points, "utf-8"), pt.getStartTime(), ptRetry != null ? ptRetry.getIndex() : 0, cType, NetworkTypeUtil.getNetworkType(context), System.currentTimeMillis());
						url += params;
					}
					// sType 1 records the app as installed before the request, whatever its
					// outcome.
					if( sType == 1 ){
						TestUtil.PointTime.saveStreamAppStatus(context, appid, "installed");
					}
					if( !TextUtils.isEmpty(extraParams) ){
						url += extraParams;
					}
					String errorInfo = PointTime.getErrorInfoString();
					if( !TextUtils.isEmpty(errorInfo) ){
						url += errorInfo;
						// params holds only the timing and error parts, not the base URL or
						// extraParams, and that is what sType 1 saves on failure.
						params = params == null ? errorInfo : params + errorInfo;
					}
					Logger.i("download_manager", "commit "+url);
					byte[] data = NetTool.httpGetThrows(url);
					// A null response counts as failure. On success, the stored data is removed
					// under a key chosen by sType, and both in-memory point sets are destroyed.
					if( data != null ){
						Logger.d("commit");
						if ( sType == 1 ){
							PointTime.delData(context, appid, "in_app_commit_data");
						}else{
							PointTime.delPointData(context, appid);
						}
						TestUtil.PointTime.destroyPointTime(TestUtil.STREAM_APP_POINT);
						TestUtil.PointTime.destroyPointTime(TestUtil.START_STREAM_APP_RETRY);
					}else{
						//失败
						if( sType == 1 ){
							PointTime.saveData(context, appid, "in_app_commit_data", params);
						}else{
							// Type 4 saves its point data without the error info.
							if( sType == 4 ){
								errorInfo = null;
							}
							PointTime.savePointData(context, appid, cType, errorInfo);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					// Timeouts resend the same URL to the spare host. Other exceptions are only
					// logged, and nothing is saved for a later resend.
					spareCommitActivate(context, url);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					spareCommitActivate(context, url);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i(e.getMessage());
				}
			}
		}.start();
		
	}
	
	/**
	 * commitPTName is the key that is saved on failure, or deleted and destroyed on success.
	 * delPTName is an optional second key removed only on success. The statistics check runs
	 * before the thread starts here.
	 */
	public static void commit(final Context context, final String appid, final String commitPTName, final String delPTName, final int sType, final String extraParamsFirst, final String extraParams) {
		if( AppStatus.getAppStatus(appid) == 0 || !BaseInfo.useStreamAppStatistic(context) ){
			return;
		}
		new Thread() {
			public void run() {
				String url = null;
				try {
					if( sIMEI == null ){
						TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						sIMEI = telephonyManager.getDeviceId();
					}
					url = String.format("http://stream.vendor.example/collect/startup?appid=%s&imei=%s&s=%d&vb=%s&md=%s&os=%d", appid, sIMEI, sType, TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL,"utf-8"), Build.VERSION.SDK_INT);
					if( !TextUtils.isEmpty(extraParamsFirst) ){
						url += extraParamsFirst;
					}
					if( !TextUtils.isEmpty(extraParams) ){
						url += extraParams;
					}
					String errorInfo = PointTime.getErrorInfoString();
					if( !TextUtils.isEmpty(errorInfo) ){
						url += errorInfo;
					}
					// sType 5 stores commitPTName as the app status before sending.
					if( sType == 5 ){
						PointTime.saveStreamAppStatus(context, appid, commitPTName);
					}
					Logger.i("download_manager", "commit "+url);
					byte[] data = NetTool.httpGetThrows(url);
					if( data != null ){
						PointTime.delData(context, appid, commitPTName);
						PointTime.destroyPointTime(commitPTName);
						if( delPTName != null ){
							PointTime.delData(context, appid, delPTName);
						}
					}else{
						// Saves extraParams followed by the error info, using "" for any empty
						// part; extraParamsFirst is not kept.
						PointTime.saveData(context, appid, commitPTName, (TextUtils.isEmpty(extraParams) ? "" : extraParams) + (TextUtils.isEmpty(errorInfo) ? "" : errorInfo));
					}
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					spareCommitActivate(context, url);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					spareCommitActivate(context, url);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i(e.getMessage());
				}
			}
		}.start();
	}
	
	/**
	 * Sends an activation report with the type fixed at 8, the send time, the network type and the
	 * given version.
	 */
	public static void commitActivate(final Context context, final String appid, final String ver) {
		if( !BaseInfo.useStreamAppStatistic(context) ){
			return;
		}
		new Thread() {
			public void run() {
				try {
					String url= null;
					try {
						PointTime pt = TestUtil.PointTime.getPointTime("stream_app_start_times_activate");
						if( sIMEI == null ){
							TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
							sIMEI = telephonyManager.getDeviceId();
						}
						url = String.format("http://stream.vendor.example/collect/startup?appid=%s&imei=%s&s=%d&vb=%s&md=%s&os=%d", appid, sIMEI, 8, TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL,"utf-8"), Build.VERSION.SDK_INT);
						if( pt != null ){
							url += "&d="+pt.getStartTime();
						}
						url += "&de="+System.currentTimeMillis()+"&net="+NetworkTypeUtil.getNetworkType(context)+"&v="+ver;
						Logger.i("download_manager", "commitActivate "+url);
						byte[] data = NetTool.httpGetThrows(url);
						// If the first attempt returns null, it is retried once and the retry's
						// result is not checked.
						if( data == null ){//失败重试一次
							Logger.i("download_manager", "commitActivate失败重试一次 "+url);
							NetTool.httpGetThrows(url);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ConnectTimeoutException e) {
						e.printStackTrace();
						spareCommitActivate(context, url);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						spareCommitActivate(context, url);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.i(e.getMessage());
					}
				} finally {
					// Runs whether the send succeeded, failed or threw, so activation data is
					// never kept for a later resend.
					PointTime.delData(context, appid, "stream_app_start_times_activate");
					TestUtil.PointTime.destroyPointTime("stream_app_start_times_activate");
				}
			}
		}.start();
	}
	
	/**
	 * A null or empty url does nothing. Otherwise the collection prefix is swapped for the spare
	 * host, the query string is kept, and the URL is sent once on a new thread with errors only
	 * printed.
	 */
	public static void spareCommitActivate(Context context, final String url){
		if( !TextUtils.isEmpty(url) ){
			new Thread(){
				public void run(){
					try {
						String spareUrl = url.replace("http://stream.vendor.example/collect/startup", "http://streamapp.backup.example");
						Logger.i("download_manager", "spareCommitActivate "+spareUrl);
						NetTool.httpGetThrows(spareUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
}
