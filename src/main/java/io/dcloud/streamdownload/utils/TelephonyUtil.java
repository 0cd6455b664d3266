/*
 * Returns the device IMEI from TelephonyManager, caching it in a static field after the first
 * read.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 电话模块工具类
 */
public class TelephonyUtil {
	private static String sImei = null;
	
	/**
	 * 获取imei
	 * @param context 上下文
	 */
	public static String getIMEI(Context context){
		try {
			// A null context returns "" without caching. An exception returns whatever is cached,
			// possibly null.
			if( context == null ){
				return "";
			}
			if( sImei != null ){
				return sImei;
			}
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			sImei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return sImei;
	}
}
