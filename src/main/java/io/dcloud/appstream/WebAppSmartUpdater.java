/*
 * Connects the app proxy to AppStreamUpdateManager for incremental app updates. checkUpdate asks
 * the manager whether a newer version exists. onCheckUpdate saves the result in the smart_update
 * preferences and, for stream-mode apps whose files are complete, starts the download through
 * update. When the manager reports back, onUpdateFileDownload marks the package as ready and shows
 * a restart dialog. Choosing the first button applies the update, reloads the app and clears both
 * stored keys.
 */
package io.dcloud.appstream;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.DHInterface.ViewHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

public class WebAppSmartUpdater implements ISmartUpdate, AppStreamUpdateManager.CheckUpdateCallback, AppStreamUpdateManager.UpdateFileDownloadCallback,IReflectAble{

	IApp mApp = null;

	private static final String UPDATE_MSG = "应用已更新，是否立即重启？";
	private static final String UPDATE_BTN_REBOOT = "重启";
	private static final String UPDATE_BTN_IGNORE = "忽略";
	private static final int UPDATE_QUTO_DIMMISS_TIME = 6000;

	public WebAppSmartUpdater(IApp appProxy) {
		mApp = appProxy;
	}


	@Override
	public void checkUpdate() {
		// This object is passed as the callback, so the answer arrives in onCheckUpdate.
		AppStreamUpdateManager.requestCheckUpdate(mApp.getActivity(), mApp.obtainAppId(), mApp.obtainAppVersionName(), this);
	}

	@Override
	public void update(SmartUpdateCallbackParams params) {
		// Uses the fields gathered in onCheckUpdate, and completion is reported back through
		// onUpdateFileDownload on this object.
		AppStreamUpdateManager.downloadUpdateFile(mApp.getActivity(), mApp.obtainAppId(), params.url, params.oldVersion, params.updateVersion, params.type, this);
	}

	@Override
	public void reload() {
		Logger.d("AppMgr", "reload mApp" + mApp);
		mApp.applySmartUpdate();
	}

	@Override
	public void onCheckUpdate(boolean needUpdate, int type, String url, String oldVersion, String updateVersion) {
		Logger.d("AppMgr","onCheckUpdate oldVersion="+oldVersion+";updateVersion="+updateVersion+";"+needUpdate);
		if (needUpdate) {
		    // The record is saved before the mode check, so it is kept even when no download
		    // starts. For example, type 1, url u and versions 1.0 to 1.1 are stored as
		    // true|1|u|1.0|1.1 under the app id followed by _need_update.
		    SharedPreferences sp = PlatformUtil.getOrCreateBundle("smart_update");
		    String saveValue = new StringBuffer().append(needUpdate).append("|").append(type).append("|").append(url).append("|")
		            .append(oldVersion).append("|").append(updateVersion).toString();
		    PlatformUtil.setBundleData(sp,(mApp.obtainAppId() + "_need_update"), saveValue);
			IActivityHandler activity = (IActivityHandler) mApp.getActivity();
			// A download starts only for stream-mode apps whose resource directory checks as
			// complete; in every other case the saved record is the only effect.
			if (activity.isStreamAppMode() && StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(mApp.obtainAppId()))) {
				Logger.d("AppMgr", "onCheckUpdate url = " + url);
				SmartUpdateCallbackParams params = new SmartUpdateCallbackParams();
				params.needUpdate = needUpdate;
				params.type = type;
				params.url = url;
				params.oldVersion = oldVersion;
				params.updateVersion = updateVersion;
				update(params);
			}
		}
	 }

	@Override
	public void onUpdateFileDownload(final boolean downloadSucceed, String updateFilePath) {
		String appid = mApp.obtainAppId();
		// The dialog depends only on the manager reporting a pending update for this app id.
		if (AppStreamUpdateManager.needImplementUpdate(appid)) { 
			try {
				Logger.d("AppMgr", "onUpdateFileDownload path = " + updateFilePath + ";" + downloadSucceed);
			    SharedPreferences sp = PlatformUtil.getOrCreateBundle("smart_update");
			    PlatformUtil.setBundleData(sp,(mApp.obtainAppId() + "_packge_success"), "true");
				// The value from getInt(1) is negated and then divided with integer division, so
				// 101 gives -50; the result is passed to createDefaultDialog.
				int dvisty = -mApp.getInt(1)/2;
				 final Dialog dialog = ViewHelper.createDefaultDialog(mApp.getActivity(), 0, dvisty);
				 View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						dialog.dismiss();
						// The order matters: the splash is shown first, the update is applied
						// before reload, and the two stored keys are cleared only afterwards. Any
						// other button just dismisses the dialog.
						if(id == RInformation.ID_DCLOUD_DIALOG_BTN1){
							mApp.showSplash();
							AppStreamUpdateManager.implementUpdate(mApp.obtainAppId());
							reload();
							PlatformUtil.removeBundleData("smart_update", (mApp.obtainAppId() + "_need_update"));
				    		PlatformUtil.removeBundleData("smart_update", (mApp.obtainAppId() + "_packge_success"));
						}else if(id == RInformation.ID_DCLOUD_DIALOG_BTN2){
						}
					}
				};
				Intent intent = mApp.obtainWebAppIntent();
				Bitmap bitmap = null;
				// The icon is optional; with no intent or no app_icon extra, the dialog gets a
				// null bitmap.
				if (intent != null) {
					String iconPath = intent.getStringExtra("app_icon");
					if (iconPath != null) {
						bitmap = BitmapFactory.decodeFile(iconPath);
					}
				}
				// The message, the two button labels and the 6000 value all come from the
				// constants above.
				ViewHelper.showDefaultDialog(dialog, listener, bitmap, mApp.obtainAppName(), UPDATE_MSG, UPDATE_BTN_REBOOT,
						UPDATE_BTN_IGNORE, UPDATE_QUTO_DIMMISS_TIME);

			} catch (Exception e) {
				// Any failure while building the dialog is only logged, and the _packge_success
				// key may already be set by then.
				e.printStackTrace();
			}
		}
	}

}
