/*
 * Builds and shows the default dialog from the dcloud_dialog layout. createDefaultDialog makes a
 * title-less Dialog placed with an offset from the screen centre. showDefaultDialog must be called
 * on that dialog afterwards, because it looks up the layout's views, fills them, shows the dialog
 * and schedules its dismissal.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.appstream.R;

public class ViewHelper {

	/**
	 * 创建默认对话框，显示位置相对屏幕中心偏移 (x, y)
	 */
	public static Dialog createDefaultDialog(Activity activity, int x, int y) {
		Dialog dialog = new Dialog(activity);
		// Window features must be requested before setContentView; in the other order Android
		// throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dcloud_dialog);
		Window window = dialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			// With CENTER gravity, x and y are pixel offsets from the centre; x = 0 and y = 100
			// place the dialog 100 px below it.
			lp.gravity = Gravity.CENTER;
			lp.x = x;
			lp.y = y;
			window.setAttributes(lp);
		}
		return dialog;
	}

	/**
	 * 显示默认对话框：图标、标题、内容、两个按钮，dismissTime 毫秒后自动关闭
	 */
	public static void showDefaultDialog(final Dialog dialog, View.OnClickListener listener, Bitmap icon, String title,
			String msg, String btn1Text, String btn2Text, int dismissTime) {
		ImageView iconView = dialog.findViewById(R.id.dcloud_dialog_icon);
		if (icon != null) {
			iconView.setImageBitmap(icon);
		} else {
			// Without an icon, the view is hidden so it takes no space.
			iconView.setVisibility(View.GONE);
		}
		((TextView) dialog.findViewById(R.id.dcloud_dialog_title)).setText(title);
		((TextView) dialog.findViewById(R.id.dcloud_dialog_msg)).setText(msg);
		Button btn1 = dialog.findViewById(R.id.dcloud_dialog_btn1);
		btn1.setText(btn1Text);
		// Both buttons share one listener, which must tell them apart by view id, such as
		// RInformation.ID_DCLOUD_DIALOG_BTN1.
		btn1.setOnClickListener(listener);
		Button btn2 = dialog.findViewById(R.id.dcloud_dialog_btn2);
		btn2.setText(btn2Text);
		btn2.setOnClickListener(listener);
		dialog.show();
		// Dismissal is posted to the main looper whatever thread called this; the isShowing check
		// skips a dialog already closed, for example by a button. A dismissTime of 5000 closes it
		// after 5 s.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}, dismissTime);
	}
}
