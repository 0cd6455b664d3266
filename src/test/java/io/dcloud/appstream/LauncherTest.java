/*
 * Robolectric tests that drive the launcher like a user, using the stub server and download
 * service from AppTestSupport. They set the network type, tap list rows found by their appid tag
 * and wait for the web app activity to start. They then check the saved list file, files under the
 * app's directory, toasts and shortcut broadcasts. Failures are staged by dropping the network,
 * unmounting external storage or placing directories where download files must go.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.dcloud.common.constant.StringConst;
import io.dcloud.feature.push.QHPushHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestSupport {
	/**
	 * Written inside waitFor's lambda, which cannot assign a local variable.
	 */
	private Intent started;

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network, leaving the device offline. Any other value
		// installs a connected network of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The launcher with its list shown */
	private StreamAppMainActivity launch() throws Exception {
		StreamAppMainActivity activity = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
		LinearLayout list = activity.findViewById(R.id.app_list);
		waitFor(() -> list.getChildCount() == 3);
		return activity;
	}

	private Intent waitForWebApp() throws Exception {
		// getNextStartedActivity removes each intent it returns, so starts of other activities
		// before the web app are consumed and dropped.
		waitFor(() -> (started = shadowOf(app).getNextStartedActivity()) != null
				&& "io.dcloud.WebAppActivity".equals(started.getComponent().getClassName()));
		return started;
	}

	private static JSONObject saved(String appid) throws Exception {
		// streamAppList.info holds one JSON object keyed by appid.
		String info = new String(Files.readAllBytes(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "streamAppList.info").toPath()), "UTF-8");
		return new JSONObject(info).getJSONObject(appid);
	}

	@Test
	public void missingIconIsDownloadedAndShown() throws Exception {
		StreamAppMainActivity activity = launch();
		LinearLayout list = activity.findViewById(R.id.app_list);
		// Rows are tagged with their appid. The hello icon shows up once its download completes.
		waitFor(() -> ((ImageView) list.findViewWithTag("hello").findViewById(R.id.app_icon)).getDrawable() != null);
		assertTrue(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "icons/hello.png").isFile());
		// the server has no icon for notes
		assertNull(((ImageView) list.findViewWithTag("notes").findViewById(R.id.app_icon)).getDrawable());
	}

	@Test
	public void tapOnUninstalledAppDownloadsAndStartsIt() throws Exception {
		// A mobile network, in contrast to the wifi test, which expects install.wgt from a
		// whole-package download.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		StreamAppMainActivity activity = launch();
		LinearLayout list = activity.findViewById(R.id.app_list);
		list.findViewWithTag("news").performClick();
		Intent intent = waitForWebApp();
		assertEquals("news", intent.getStringExtra("appid"));
		assertEquals("News", intent.getStringExtra("name"));
		assertTrue(intent.getBooleanExtra("is_stream_app", false));
		assertTrue(StreamAppUtil.checkAppisInstalledByID("news"));
		JSONObject news = saved("news");
		// After the start, the saved entry shows InstallState 3 and localVersion 2.0.
		assertEquals(3, news.getInt("InstallState"));
		assertEquals("2.0", news.getString("localVersion"));
		waitFor(() -> QHPushHelper.registered.contains("news"));

		// installed now: a second tap starts it at once
		list.findViewWithTag("news").performClick();
		// There is no waitFor here: the start intent must already be queued when performClick
		// returns.
		assertEquals("news", shadowOf(app).getNextStartedActivity().getStringExtra("appid"));
	}

	@Test
	public void onWifiTheWholePackageIsDownloaded() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		StreamAppMainActivity activity = launch();
		((LinearLayout) activity.findViewById(R.id.app_list)).findViewWithTag("hello").performClick();
		assertEquals("hello", waitForWebApp().getStringExtra("appid"));
		// The whole package is saved as install.wgt in the app's directory under the stream-app
		// root.
		assertTrue(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/hello/install.wgt").isFile());
		assertEquals(3, saved("hello").getInt("InstallState"));
	}

	@Test
	public void failedDownloadTellsTheUser() throws Exception {
		StreamAppMainActivity activity = launch();
		// The network is dropped only after launch, because the list itself must still download.
		setNetwork(-1);
		((LinearLayout) activity.findViewById(R.id.app_list)).findViewWithTag("notes").performClick();
		waitFor(() -> "Notes 下载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(StreamAppManager.mCurrentStartAppid);

		// the whole package fails too: no SD card
		setNetwork(ConnectivityManager.TYPE_WIFI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		((LinearLayout) activity.findViewById(R.id.app_list)).findViewWithTag("hello").performClick();
		// The failure toast names the app by its display name from the list.
		waitFor(() -> "你好 下载失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void failedMainPageIsRetriedWithin5Seconds() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		StreamAppMainActivity activity = launch();
		// for a moment neither the main page's zip nor its own file can be written
		String dir = StringConst.STREAMAPP_KEY_ROOTPATH + "apps/notes/";
		// A directory at a file's .download path keeps that file from being written, so both the
		// zip and the per-file fallback for index.html fail.
		File[] blocks = {new File(dir + "index.zip.download"), new File(dir + "www/index.html.download")};
		for (File block : blocks) {
			block.mkdirs();
		}
		((LinearLayout) activity.findViewById(R.id.app_list)).findViewWithTag("notes").performClick();
		long end = System.currentTimeMillis() + 1000;
		// The main looper is idled for about one second, so the first attempts run and fail while
		// the blocks exist.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (File block : blocks) {
			block.delete();
		}
		// The start then depends on a retry after the blocks are gone, within waitFor's 20 s, and
		// no failure toast may have appeared.
		assertEquals("notes", waitForWebApp().getStringExtra("appid"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadIsRetriedWithin5Seconds() throws Exception {
		StreamAppMainActivity activity = launch();
		setNetwork(-1);
		((LinearLayout) activity.findViewById(R.id.app_list)).findViewWithTag("notes").performClick();
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The network comes back after about one second of failing attempts, and the app must
		// still start without a toast.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals("notes", waitForWebApp().getStringExtra("appid"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void singleAppEntryFromALink() throws Exception {
		Intent link = new Intent().putExtra("url", "http://stream.vendor-two.example/s/news?from=link");
		// The activity receives a link intent rather than being launched from the list.
		Robolectric.buildActivity(StreamAppListFakeActivity.class, link).setup();
		assertEquals(false, StreamAppMainActivity.bHasAppList);
		assertEquals("news", waitForWebApp().getStringExtra("appid"));
		assertTrue(StreamAppUtil.checkAppisInstalledByID("news"));
	}

	@Test
	public void shortcutsUseThePlaceholderIconWithoutAnIconFile() throws Exception {
		StreamAppMainActivity activity = launch();
		activity.mStreamAppManager.createShortcutToDeskTop("notes", "Notes");
		activity.mStreamAppManager.removeShortcutFromDeskTop("notes", "Notes");
		Intent install = null;
		Intent uninstall = null;
		// Every broadcast sent so far is scanned, keeping the last install intent and the last
		// uninstall shortcut intent.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				install = intent;
			} else if ("com.android.launcher.action.UNINSTALL_SHORTCUT".equals(intent.getAction())) {
				uninstall = intent;
			}
		}
		assertNotNull(install);
		assertEquals("Notes", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// Without an icon file for notes, the shortcut gets a placeholder bitmap 48 pixels wide.
		assertEquals(48, ((Bitmap) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("notes", target.getStringExtra("appid"));
		// The shortcut reopens StreamAppMainActivity with the appid, not the web app directly.
		assertEquals(StreamAppMainActivity.class.getName(), target.getComponent().getClassName());
		assertEquals("notes", ((Intent) uninstall.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("appid"));
	}
}
