/*
 * Drives the stream-app launcher inside Robolectric and prints what happens to standard output.
 * run() takes one of three paths from system properties. A link opens the single-app entry
 * activity. Otherwise the launcher list is built and printed, and a row may be clicked. With
 * smartupdate set, that app is opened and then checked for an update through WebAppRuntime.App and
 * WebAppSmartUpdater. Every action is followed by run(seconds, done), which pumps the main looper
 * and prints each activity start, because the app's work arrives as posted tasks and background
 * downloads.
 */
package io.dcloud.appstream.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.appstream.AppTestSupport;
import io.dcloud.appstream.R;
import io.dcloud.appstream.StreamAppListFakeActivity;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.WebAppSmartUpdater;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, the host, with the stub server, and prints what the screen shows and
 * each activity started. Run through the README's start command; options -Dapp.tap, -Dapp.link,
 * -Dapp.smartupdate.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppTestSupport {

	/** After the host's part (AppTestSupport: stub server, SD card, phone state, the bind to the download service) */
	@Test
	public void run() throws Exception {
		// A non-empty app.link takes priority over every other option; on this path the launcher
		// list is never built.
		String link = System.getProperty("app.link");
		if (link != null && !link.isEmpty()) {
			System.out.println("> link " + link);
			// The link travels as the "url" extra, which the activity's appid lookup reads when no
			// "appid" extra is present.
			Robolectric.buildActivity(StreamAppListFakeActivity.class, new Intent().putExtra("url", link)).setup();
			// The done check is always false, so this waits the full 15 s unless a WebAppActivity
			// start pulls the deadline in to about one second later.
			run(15, () -> false);
			return;
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StreamAppMainActivity activity = Robolectric.buildActivity(StreamAppMainActivity.class, launcher).setup().get();
		LinearLayout list = activity.findViewById(R.id.app_list);
		// Gives work posted through runOnUiThread, such as the list rebuild, time to run before
		// the rows are printed.
		run(5, () -> false);
		printScreen(list);
		String tap = System.getProperty("app.tap", "");
		String smartUpdate = System.getProperty("app.smartupdate", "");
		// smartupdate overrides app.tap, so the app is opened (downloaded first if needed) before
		// its update is checked.
		if (!smartUpdate.isEmpty()) {
			tap = smartUpdate;
		}
		if (!tap.isEmpty()) {
			System.out.println("> tap " + tap);
			// Rows carry their appid as tag, so findViewWithTag finds the row; an appid not in the
			// list yields null here and a NullPointerException.
			list.findViewWithTag(tap).performClick();
			run(15, () -> false);
			printScreen(list);
		}
		if (!smartUpdate.isEmpty()) {
			smartUpdate(smartUpdate, activity.mStreamAppManager.getAppNameByAppid(smartUpdate));
		}
	}

	/** The runtime runs the app at its installed version and checks for an update */
	private void smartUpdate(String appid, String name) throws Exception {
		// Waits up to 15 s for the app's files to be complete before reading its manifest.
		run(15, () -> StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid)));
		File manifest = new File(AppidUtils.getWWWFilePathByAppid(appid), "manifest.json");
		// Reads version.name; for example {"version":{"name":"1.0.0"}} gives "1.0.0".
		String version = new org.json.JSONObject(new String(Files.readAllBytes(manifest.toPath()), "UTF-8"))
				.getJSONObject("version").getString("name");
		System.out.println("> runtime runs " + appid + " " + version + ", checkUpdate");
		WebAppRuntime.App webApp = new WebAppRuntime.App(Robolectric.buildActivity(WebAppRuntime.class).setup().get(),
				appid, name, version);
		new WebAppSmartUpdater(webApp).checkUpdate();
		// Waits for a plain Dialog, the kind ViewHelper.createDefaultDialog makes, so an
		// AlertDialog left by the list does not count as the update prompt.
		run(10, () -> ShadowDialog.getLatestDialog() instanceof Dialog && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// After the timeout, null or an AlertDialog means no update prompt appeared.
		if (dialog == null || dialog instanceof AlertDialog) {
			System.out.println("no update");
			return;
		}
		printDialog(dialog);
		System.out.println("> tap 重启");
		// Clicks the first button, then rereads the manifest to show whether the www content
		// changed.
		dialog.findViewById(io.dcloud.RInformation.ID_DCLOUD_DIALOG_BTN1).performClick();
		String now = new org.json.JSONObject(new String(Files.readAllBytes(manifest.toPath()), "UTF-8"))
				.getJSONObject("version").getString("name");
		System.out.println("applySmartUpdate called " + webApp.smartUpdatesApplied + " time(s); www is now version " + now);
	}

	/** Runs the main looper for up to seconds, printing what starts, until done says so */
	private void run(int seconds, BooleanSupplier done) throws InterruptedException {
		// The deadline is mutable so a WebAppActivity start can shorten it.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
			// idle runs every task already due on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// Drains every intent recorded as started since the last pass, so none is printed
			// twice.
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				printStarted(started);
				if (started.getComponent() != null && "io.dcloud.WebAppActivity".equals(started.getComponent().getClassName())) {
					// Example: with 12 s left when WebAppActivity starts at time t, the end
					// becomes t + 1000 ms.
					end = Math.min(end, System.currentTimeMillis() + 1000);
				}
			}
			// Sleeping between idles lets background threads make progress and post their results.
			Thread.sleep(50);
		}
	}

	private static void printStarted(Intent intent) {
		// Explicit intents print the target class; implicit ones print action and data.
		System.out.println("started " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()
				+ " " + intent.getData()));
		if (intent.getComponent() != null && "io.dcloud.WebAppActivity".equals(intent.getComponent().getClassName())) {
			for (String key : new String[] {"appid", "name", "app_icon", "app_splash_path", "is_stream_app", "from_short_cut_start"}) {
				System.out.println("  " + key + " = " + intent.getExtras().get(key));
			}
		}
	}

	private void printScreen(LinearLayout list) {
		System.out.println("screen: " + list.getChildCount() + " app(s)");
		for (int i = 0; i < list.getChildCount(); i++) {
			// The icon counts as shown only when the row's ImageView has a drawable, which needs a
			// non-null icon path when the row was built.
			boolean icon = ((ImageView) list.getChildAt(i).findViewById(R.id.app_icon)).getDrawable() != null;
			System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText()
					+ " [" + list.getChildAt(i).getTag() + "] icon " + (icon ? "shown" : "not shown"));
		}
		// Only the latest alert dialog is reported, and only while it is still showing.
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("dialog: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage() + " ["
					+ alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "] [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		}
		// The latest toast may come from an earlier step, so it can repeat across printouts.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void printDialog(Dialog dialog) {
		// Reads the title, message and two button labels that ViewHelper.showDefaultDialog filled
		// in.
		System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.dcloud_dialog_title)).getText() + ": "
				+ ((TextView) dialog.findViewById(R.id.dcloud_dialog_msg)).getText() + " ["
				+ ((Button) dialog.findViewById(R.id.dcloud_dialog_btn1)).getText() + "] ["
				+ ((Button) dialog.findViewById(R.id.dcloud_dialog_btn2)).getText() + "]");
	}
}
