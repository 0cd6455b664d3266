/*
 * Contract a runtime-created web app fulfils: its id, name and version, its activity and launch
 * intent, a screen metric through getInt, and splash and smart-update hooks.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Intent;

/**
 * 运行时中的web应用，由运行时创建并传入
 */
public interface IApp {
	Activity getActivity();

	String obtainAppId();

	String obtainAppName();

	String obtainAppVersionName();

	Intent obtainWebAppIntent();

	/**
	 * @param type 1 为屏幕高度
	 */
	int getInt(int type);

	void showSplash();

	void applySmartUpdate();
}
