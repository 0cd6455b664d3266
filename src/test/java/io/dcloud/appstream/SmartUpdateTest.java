/*
 * Robolectric tests of the smart update for the stub web app hello. checkUpdate installs hello's
 * www from the stub data, marks it complete, opens it in WebAppRuntime at a chosen version and
 * runs WebAppSmartUpdater until its check has answered. Below version 1.1 a restart dialog
 * follows: 0.9 gets the whole update.wgt and 1.0 gets a patch. The dialog's first button applies
 * the update, while the second leaves www as it is and keeps the pending flags in the smart_update
 * preferences.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.appstream.example.WebAppRuntime;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.stub.StubServer;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartUpdateTest extends AppTestSupport {
	private WebAppRuntime.App webApp;
	/**
	 * Set from the check's callback and polled by waitFor; volatile keeps the write visible if the
	 * callback runs on another thread.
	 */
	private volatile boolean checked;

	/** hello installed and complete at this version, then the runtime's update check */
	private void checkUpdate(String version) throws Exception {
		DHFile.copyFile(new File(StubServer.DATA, "apps/hello/www").getPath(), AppidUtils.getWWWFilePathByAppid("hello"));
		// Marks hello's app directory as completely downloaded before the check runs.
		StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid("hello"));
		webApp = new WebAppRuntime.App(Robolectric.buildActivity(WebAppRuntime.class).setup().get(), "hello", "你好", version);
		new WebAppSmartUpdater(webApp) {
			@Override
			public void onCheckUpdate(boolean needUpdate, int type, String url, String oldVersion, String updateVersion) {
				// The super call does the real handling, download and dialog included; the flag is
				// set only after it returns, so the wait covers all of it.
				super.onCheckUpdate(needUpdate, type, url, oldVersion, updateVersion);
				checked = true;
			}
		}.checkUpdate();
		waitFor(() -> checked);
	}

	private Dialog restartDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("你好", ((TextView) dialog.findViewById(R.id.dcloud_dialog_title)).getText().toString());
		return dialog;
	}

	private String www(String file) throws Exception {
		return new String(Files.readAllBytes(new File(AppidUtils.getWWWFilePathByAppid("hello"), file).toPath()), "UTF-8");
	}

	private SharedPreferences bundle() {
		return app.getSharedPreferences("smart_update", 0);
	}

	@Test
	public void olderAppGetsTheWholePackageOnRestart() throws Exception {
		checkUpdate("0.9");
		Dialog dialog = restartDialog();
		assertTrue(new File(AppidUtils.getAppFilePathByAppid("hello"), "update.wgt").isFile());
		dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_BTN1).performClick();
		assertTrue(www("index.html").contains("1.1"));
		// about.html disappears because the whole package replaces www instead of merging into it,
		// and both preference flags are cleared once it is applied.
		assertFalse(new File(AppidUtils.getWWWFilePathByAppid("hello"), "about.html").exists());
		assertEquals(1, webApp.smartUpdatesApplied);
		assertFalse(bundle().contains("hello_need_update"));
		assertFalse(bundle().contains("hello_packge_success"));
	}

	@Test
	public void patchFromTheCurrentVersionRemovesListedFiles() throws Exception {
		checkUpdate("1.0");
		restartDialog().findViewById(RInformation.ID_DCLOUD_DIALOG_BTN1).performClick();
		assertTrue(www("index.html").contains("1.1"));
		assertTrue(www("manifest.json").contains("1.1"));
		assertEquals("h1 { color: #1e6ec8; }\n", www("css/main.css"));
		// The patch rewrites changed files such as css/main.css and deletes the files it lists,
		// here idle/greetings.json.
		assertFalse(new File(AppidUtils.getWWWFilePathByAppid("hello"), "idle/greetings.json").exists());
	}

	@Test
	public void ignoreLeavesWwwAndFlags() throws Exception {
		checkUpdate("1.0");
		restartDialog().findViewById(RInformation.ID_DCLOUD_DIALOG_BTN2).performClick();
		assertTrue(www("about.html").contains("1.0"));
		assertEquals(0, webApp.smartUpdatesApplied);
		// Declining keeps the pending update recorded, its value starting true|1|, and the package
		// flag set to true.
		assertTrue(bundle().getString("hello_need_update", "").startsWith("true|1|"));
		assertEquals("true", bundle().getString("hello_packge_success", null));
	}

	@Test
	public void upToDateAppDownloadsNothing() throws Exception {
		checkUpdate("1.1");
		// An app already at the server's version gets no package, so nothing is pending and no
		// flag is written.
		assertFalse(AppStreamUpdateManager.needImplementUpdate("hello"));
		assertFalse(bundle().contains("hello_need_update"));
	}
}
