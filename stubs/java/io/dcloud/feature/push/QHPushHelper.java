package io.dcloud.feature.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the push service module that InvokeExecutorHelper.QHPushHelper reaches by reflection.
 * The push service itself is not rebuilt: registration only records the app id and succeeds.
 */
public class QHPushHelper {
	public static final List<String> registered = Collections.synchronizedList(new ArrayList<String>());

	public static boolean registerApp(String appid, boolean flag) {
		registered.add(appid);
		return true;
	}
}
