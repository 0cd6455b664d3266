package io.dcloud.appstream.example;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;

/**
 * The web-app runtime's part, which the host program hands in: an activity running a stream app, and the
 * IApp of the app it runs. Only what WebAppSmartUpdater asks of them.
 */
public class WebAppRuntime extends Activity implements IActivityHandler {

	@Override
	public boolean isStreamAppMode() {
		return true;
	}

	/** The running web app */
	public static class App implements IApp {
		private final Activity activity;
		private final String appid;
		private final String name;
		private final String version;
		public int smartUpdatesApplied = 0;

		public App(Activity activity, String appid, String name, String version) {
			this.activity = activity;
			this.appid = appid;
			this.name = name;
			this.version = version;
		}

		public Activity getActivity() { return activity; }
		public String obtainAppId() { return appid; }
		public String obtainAppName() { return name; }
		public String obtainAppVersionName() { return version; }
		public Intent obtainWebAppIntent() { return activity.getIntent(); }
		public int getInt(int type) { return activity.getResources().getDisplayMetrics().heightPixels; }
		public void showSplash() { }
		public void applySmartUpdate() { smartUpdatesApplied++; }
	}
}
