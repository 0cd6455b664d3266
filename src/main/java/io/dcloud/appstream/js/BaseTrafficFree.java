/*
 * Provides a do-nothing base for the free-traffic JS feature module. Each freetraffic call and
 * hook has an empty body, and no JSON description is produced. Subclasses override only the
 * methods they need.
 */
package io.dcloud.appstream.js;

import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTrafficFree extends BaseFeature.BaseModule implements IReflectAble{

	public void freetrafficRequest(IWebview pWebview, JSONArray array) {
	}
	public void freetrafficBind(IWebview pWebview, JSONArray array) {
	}
	public void freetrafficRelease(IWebview pWebview, JSONArray array) {
	}
	public void freetrafficInfo(IWebview pWebview, JSONArray array) {
	}
	/**
	 * Reports valid whatever webview or arguments are passed in.
	 */
	public boolean freetrafficIsValid(IWebview pWebview, JSONArray array) {
		return true;
	}

	public void onStateChange(int state) {
	}
	
	public void checkTrafficFreeInterface(){}
	
	@Override
	public JSONObject toJSONObject() throws JSONException {
		return null;
	}
}
