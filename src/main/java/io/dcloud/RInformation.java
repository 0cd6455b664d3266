/*
 * Resource ids of the dialog's two buttons, taken from R for use outside this package.
 */
package io.dcloud;

import io.dcloud.appstream.R;

/**
 * 运行时使用的资源编号
 */
public class RInformation {
	public static final int ID_DCLOUD_DIALOG_BTN1 = R.id.dcloud_dialog_btn1;
	public static final int ID_DCLOUD_DIALOG_BTN2 = R.id.dcloud_dialog_btn2;
}
