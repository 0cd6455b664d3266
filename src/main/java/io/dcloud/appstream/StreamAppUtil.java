/*
 * Static helpers for the stream-app launcher. They read images and UTF-8 text from the APK assets,
 * turn display metrics into pixel values and size strings, check whether an app's files exist
 * under the stream root, read the package label and version, and log timestamped lines. They also
 * pull an app id out of a launch Intent. Both Intent parsers look for the "s/" marker that comes
 * before the app id. Both rewrite the Intent so that only what follows the id stays as its data.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.util.EncodingUtils;

public class StreamAppUtil {
	/**
	 * The four host suffixes that getAppidString accepts; a URL whose host ends with none of them
	 * yields no app id.
	 */
	private static final String MOBILE3W_COM = "vendor-four.example";
	private static final String DCLOUD_IO = "vendor-one.example";
	private static final String DCLOUD_NET_CN = "vendor-two.example";
	private static final String M3W_CN = "vendor-three.example";
	/**
	 * Marker that comes before the app id in a path; both parsers search for its first occurrence.
	 */
	private static final String PRE_APPID = "s/";
	
	/**
	 * Returns null when the asset cannot be opened; BitmapFactory also returns null for data it
	 * cannot decode.
	 */
	public static Bitmap getAssetsImage(String resPath, Context mActivity){
		Bitmap bmReturnVal= null;
		try {
			InputStream in = mActivity.getAssets().open(resPath);
			bmReturnVal =  BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmReturnVal;
	}
	/**
	 * Scales a density-independent value by the display density and truncates the result: 48 at
	 * density 2.0 gives 96, and 15 at density 1.5 gives 22 rather than 22.5.
	 */
	public static int getDeivceSuitablePixel(StreamAppMainActivity activity, int nInValue){
		 DisplayMetrics metric = new DisplayMetrics();    
		 activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		 return (int)(nInValue * metric.density);
	}
	
	
	/**
	 * An app counts as installed only when its www folder exists under the stream root and holds a
	 * manifest.json of at least one byte; an empty manifest counts as not installed.
	 */
	static boolean checkAppisInstalledByID(String sAppid){
		boolean bIsInstalled = false;
		String sAppPath = StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" +sAppid+ "/www/";
		File hFileHandle = new File(sAppPath);
		if(hFileHandle.exists()){
			File hJsonPath =new File(sAppPath+"/manifest.json");
			if(hJsonPath.exists() && hJsonPath.length()>0 ){
				bIsInstalled = true;
			}
		}
		return bIsInstalled;
	}

	/**
	 * Width in raw pixels, returned as a string; the icon request URL uses it.
	 */
	public static String getDeviceScreenWidth(StreamAppMainActivity actity){
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		actity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		return String.valueOf(mDisplayMetrics.widthPixels);
	}
	public static String getDeviceScreenHeight(StreamAppMainActivity actity){
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		actity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		return String.valueOf(mDisplayMetrics.heightPixels);
	}

	/**
	 * Reads as many bytes as available() reports for the asset and decodes them as UTF-8; returns
	 * null if opening or reading throws.
	 */
	public static String getAssetsHtmlString(String resPath, Context context){
		String sReturnVal= null;
		try {
			InputStream in = context.getAssets().open(resPath); 
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			sReturnVal = EncodingUtils.getString(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sReturnVal;
	}

	/**
	 * Appends whole seconds since the epoch, so all lines logged within one second share the same
	 * stamp.
	 */
	public static void printTimeLine(String sString){
		final String TIMELINE_TAG = "StreamApp_TimerLine";
		Long timestmp = System.currentTimeMillis()/1000;
		sString += " TMSTP: ";
		sString +=timestmp.toString();
		Logger.d(TIMELINE_TAG, sString);
	}
	
	public static String getAppName(Activity mActivity) {
	    PackageManager pm = mActivity.getPackageManager();
		return mActivity.getApplicationInfo().loadLabel(pm).toString();
	}
	/**
	 * Returns null when the package manager cannot find this package.
	 */
	public static String getPackageVersionName(Activity mActivity) {
        String pVersionName = null;
		try {
			pVersionName = mActivity.getPackageManager().getPackageInfo(
			        mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pVersionName;
	}
	
	public static String getPackageName(Activity mActivity) {
		return mActivity.getPackageName();
	}
	
	
	/**
	 * Encodes the text as UTF-8, passes the bytes through UnicodeInputStream with the platform
	 * default charset name, and rebuilds a String with the platform default charset. Returns null
	 * for null input, and an empty string if encoding or reading fails.
	 */
	public static String stringToUnicode(String sJson){
		if(sJson == null){
			return null;
		}else{
			String mDefaultApp = "";
			InputStream pConfigIs = null;
			try {
				pConfigIs = new ByteArrayInputStream(sJson.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if(pConfigIs!=null){
				try {
					pConfigIs = new UnicodeInputStream(pConfigIs, Charset.defaultCharset().name());
					mDefaultApp= new String(IOUtil.getBytes(pConfigIs));
				} catch (IOException e) {
					e.printStackTrace();
					Logger.e("parseConfig error="+e.getMessage());
				}
			}

			return mDefaultApp;
		}
	}

	/**
	 * Only the "url" extra is examined, and the text up to the first "//" is dropped. Example: for
	 * a remainder "H/s/abc?k=v", where H ends in an accepted suffix, the host is "H", the path is
	 * "/s/abc?k=v" and the app id is "abc". The leftover "?k=v" is trimmed to "k=v" and set as the
	 * Intent data.
	 */
	public static String getAppidString(Intent intent){
		String oriUrl = intent.getStringExtra("url");
		if(oriUrl == null){
			return null;
		}
		String appid = null;
		String url = oriUrl.substring(oriUrl.indexOf("//")+"//".length());
		int hostUrlPos = url.indexOf("/");

		// A remainder with no slash after the host, or one that starts with a slash, yields no app
		// id.
		if(hostUrlPos > 0){
			String hostUrl =url;
			if(hostUrlPos>0){
				hostUrl = url.substring(0, url.indexOf("/"));
			}
			String subUrl = url.substring(hostUrlPos);
			if(hostUrl.endsWith(DCLOUD_IO) || hostUrl.endsWith(DCLOUD_NET_CN) || hostUrl.endsWith(M3W_CN) || hostUrl.endsWith(MOBILE3W_COM)){
				try {
					appid = getAppidFromString(subUrl);
					// Cuts the path after the first occurrence of the id, then drops one leading
					// slash and one leading question mark, so "/s/abc/page" leaves "page".
					subUrl = subUrl.substring(subUrl.indexOf(appid)+appid.length());
					if(subUrl.startsWith("/")){
						subUrl = subUrl.substring(1);
					}
					if(subUrl.startsWith("?")){
						subUrl = subUrl.substring(1);
					}
					if(!TextUtils.isEmpty(subUrl)){
						intent.setData(Uri.parse(subUrl));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The url extra is removed only once an id was found, so a failed parse leaves the extra
		// in place.
		if(!TextUtils.isEmpty(appid)){
			intent.removeExtra("url");
		}
		return appid;
	}
	
	/**
	 * Takes the text between the first "s/" and the first "?", then cuts it at the first slash:
	 * "/s/abc/p?x" gives "abc/p" and then "abc". Without a "?" the slice runs to the end of the
	 * string.
	 */
	private static String getAppidFromString(String str){
		int p_end = str.indexOf("?");
		int p_start = str.indexOf(PRE_APPID);
		String appid;
			if(p_end >0){
				appid = str.substring(p_start+PRE_APPID.length(),p_end);
			}else{
				appid = str.substring(p_start+PRE_APPID.length());
			}
			int p = appid.indexOf("/");
			if(p>0){
				appid = appid.substring(0, p);
			}
			return appid;
	}
	
	/**
	 * Reads the Intent's data string rather than an extra. Example: "x:s/abc?k=v" gives id "abc"
	 * and new data "x:k=v". "x:s/abc/p" gives "abc" and "x:", because without a query everything
	 * from "s/" on is dropped. Returns null and leaves the data alone when no "s/" comes before
	 * the query.
	 */
	public static String getAppidFromScheme(Intent intent){
		String uri = intent.getDataString();
		int p_e = uri.indexOf("?");
		int p_s = uri.indexOf(PRE_APPID);
		String appid = null;
		// an app id stands in the path, before the query
		if(p_s >=0 && (p_e < 0 || p_s < p_e)){
			String queryUrl = "";
			if(p_e >0){
				queryUrl = uri.substring(p_e+1);
				// The slice ends with the "?" so that getAppidFromString stops at it.
				String subUrl = uri.substring(p_s,p_e+1);
				appid = getAppidFromString(subUrl);
			}else{
				appid = uri.substring(p_s+PRE_APPID.length());
				int p = appid.indexOf("/");
				if(p>0){
					appid = appid.substring(0, p);
				}
			}
			String n_uri = uri.substring(0, p_s)+queryUrl;
			intent.setData(Uri.parse(n_uri));
		}
		return appid;
	}
}
