/*
 * Collects stream-app launch timing and errors for statistics. PointTime objects are named timers
 * held in a static map: getPointTime creates one on first use, and point appends index_elapsed
 * pairs to it. Errors build up in a static list until getErrorInfoString drains them. Data that
 * could not be sent is kept per appid in a private preferences file. savePointData builds a
 * query-style string from the STREAM_APP_POINT timer and stores it there.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 流应用启动打点统计
 */
public class TestUtil {
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";
	private static final String POINT_DATA_BUNDLE = "stream_app_point_data";
	private static final String POINT_DATA_KEY = "point_data";

	/**
	 * 一次错误记录：错误号与类型
	 */
	public static class DCErrorInfo {
		final int mCode;
		final int mType;

		public DCErrorInfo(int code, int type) {
			mCode = code;
			mType = type;
		}
	}

	/**
	 * 一组打点：从创建时起，每个点记下序号与经过的毫秒数
	 */
	public static class PointTime {
		/**
		 * These static collections are shared by every caller; the static methods lock
		 * PointTime.class, while point and getPointsString lock the instance.
		 */
		private static final HashMap<String, PointTime> sPointTimes = new HashMap<String, PointTime>();
		private static final ArrayList<DCErrorInfo> sErrorInfos = new ArrayList<DCErrorInfo>();

		/**
		 * The clock starts when the timer is created, that is, on the first getPointTime for its
		 * name.
		 */
		private final long mStartTime = System.currentTimeMillis();
		private final StringBuilder mPoints = new StringBuilder();
		private int mIndex = 0;

		/**
		 * 取得名为 name 的打点，没有时新建
		 */
		public static synchronized PointTime getPointTime(String name) {
			PointTime pt = sPointTimes.get(name);
			if (pt == null) {
				pt = new PointTime();
				sPointTimes.put(name, pt);
			}
			return pt;
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPointTimes.containsKey(name);
		}

		public static synchronized void destroyPointTime(String name) {
			sPointTimes.remove(name);
		}

		public synchronized void point(int index) {
			if (mPoints.length() > 0) {
				mPoints.append(',');
			}
			// Example: point(1) at 120 ms and then point(2) at 450 ms give "1_120,2_450".
			mPoints.append(index).append('_').append(System.currentTimeMillis() - mStartTime);
			// Counts calls, whatever index values were passed.
			mIndex++;
		}

		public synchronized String getPointsString() {
			return mPoints.toString();
		}

		public long getStartTime() {
			return mStartTime;
		}

		/** 已记录的点数 */
		public synchronized int getIndex() {
			return mIndex;
		}

		public static synchronized void addErrorInfo(DCErrorInfo info) {
			sErrorInfos.add(info);
		}

		/**
		 * 未提交的错误，形如 "&e=14_1,15_2"；取出后清空，没有时为 ""
		 */
		public static synchronized String getErrorInfoString() {
			if (sErrorInfos.isEmpty()) {
				return "";
			}
			StringBuilder sb = new StringBuilder("&e=");
			for (int i = 0; i < sErrorInfos.size(); i++) {
				sb.append(i > 0 ? "," : "").append(sErrorInfos.get(i).mCode).append('_').append(sErrorInfos.get(i).mType);
			}
			// Draining means a second call straight afterwards returns "".
			sErrorInfos.clear();
			return sb.toString();
		}

		/** 基座版本 */
		public static String getBaseVer(Context context) {
			try {
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown package gives an empty version.
				return "";
			}
		}

		private static SharedPreferences getBundle(Context context) {
			return context.getSharedPreferences(POINT_DATA_BUNDLE, Context.MODE_PRIVATE);
		}

		public static void saveStreamAppStatus(Context context, String appid, String status) {
			// The key is appid + "_status_" + status, for example "app1_status_2"; only true is
			// ever stored.
			getBundle(context).edit().putBoolean(appid + "_status_" + status, true).commit();
		}

		public static boolean hasStreamAppStatus(Context context, String appid, String status) {
			return getBundle(context).getBoolean(appid + "_status_" + status, false);
		}

		/** 保存未提交成功的数据，以便下次提交 */
		public static void saveData(Context context, String appid, String name, String data) {
			getBundle(context).edit().putString(appid + "_" + name, data).commit();
		}

		public static void delData(Context context, String appid, String name) {
			getBundle(context).edit().remove(appid + "_" + name).commit();
		}

		/** 保存启动打点与错误信息，以便下次提交 */
		public static synchronized void savePointData(Context context, String appid, int cType, String errorInfo) {
			// Reads the map directly, so no timer is created here.
			PointTime pt = sPointTimes.get(STREAM_APP_POINT);
			// Example: no timer, cType 3 and null errorInfo give "&t=&d=0&c=3"; a string from
			// getErrorInfoString is appended as is.
			String data = "&t=" + (pt != null ? pt.getPointsString() : "") + "&d=" + (pt != null ? pt.getStartTime() : 0)
					+ "&c=" + cType + (errorInfo != null ? errorInfo : "");
			saveData(context, appid, POINT_DATA_KEY, data);
		}

		public static void delPointData(Context context, String appid) {
			delData(context, appid, POINT_DATA_KEY);
		}
	}
}
