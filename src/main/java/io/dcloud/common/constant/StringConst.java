package io.dcloud.common.constant;

public class StringConst {
	/**
	 * 流应用数据根目录，以 "/" 结尾；由 StorageUtils.initFILE_ROOT 设置
	 */
	public static String STREAMAPP_KEY_ROOTPATH = null;
}
