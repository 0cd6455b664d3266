/*
 * Contract for updating a web app; SmartUpdateCallbackParams carries a check's result: whether to
 * update, package type, url, and old and new versions.
 */
package io.dcloud.common.DHInterface;

/**
 * web应用智能更新
 */
public interface ISmartUpdate {
	void checkUpdate();

	void update(SmartUpdateCallbackParams params);

	void reload();

	class SmartUpdateCallbackParams {
		public boolean needUpdate;
		/** 0 wgt, 1 wgtu */
		public int type;
		public String url;
		public String oldVersion;
		public String updateVersion;
	}
}
