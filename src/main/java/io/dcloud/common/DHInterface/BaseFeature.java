/*
 * Holder for BaseModule, whose toJSONObject returns null unless a subclass overrides it.
 */
package io.dcloud.common.DHInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFeature {
	/**
	 * 扩展模块基类
	 */
	public static class BaseModule {
		public JSONObject toJSONObject() throws JSONException {
			return null;
		}
	}
}
