/*
 * Robolectric tests of the host app's self-update flow: the update dialog shown at start,
 * downloading the new APK through DownloadManager, starting its install, and remembering a
 * declined version. The shadowed DownloadManager answers every query with the file the test wrote,
 * and completeDownload fills that file from the enqueued request's URI and gives the APK and the
 * installed package one shared signature. Each test opens the dialog through updateDialog, presses
 * a button, then idles the main looper so the click's work has run before the checks.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfUpdateTest.CompletingDownloadManager.class)
public class SelfUpdateTest extends AppTestSupport {

	/** The host's DownloadManager: a query answers with the file that the test downloaded */
	@Implements(DownloadManager.class)
	public static class CompletingDownloadManager extends ShadowDownloadManager {
		/**
		 * Static because Robolectric creates the shadow instance itself; completeDownload sets it
		 * before the app queries the finished download.
		 */
		static String localFile;

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// Every query, whatever download id it asks for, gets one row whose local file name is
			// localFile.
			MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_LOCAL_FILENAME});
			cursor.addRow(new Object[] {localFile});
			return cursor;
		}
	}

	/**
	 * Kept so a test can destroy the first activity before starting a second one.
	 */
	private ActivityController<StreamAppMainActivity> controller;

	private AlertDialog updateDialog() throws Exception {
		controller = Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		// The dialog follows an asynchronous version check, hence the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本：下载更快", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** The host's DownloadManager finishes the download: the APK of this app, signed with the installed app's key */
	private File completeDownload(long id) throws Exception {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request the app enqueued under this id; null would mean the download was never
		// started.
		DownloadManager.Request request = ((ShadowDownloadManager) shadowOf(dm)).getRequest(id);
		assertNotNull(request);
		File apk = new File(app.getCacheDir(), "appstream-1.1.0.apk");
		Files.write(apk.toPath(), NetTool.httpGetThrows(shadowOf(request).getUri().toString()));
		CompletingDownloadManager.localFile = apk.getPath();
		PackageManager pm = app.getPackageManager();
		Signature key = new Signature(new byte[] {1, 2, 3});
		// The installed package and the downloaded archive get the same signature, so a signature
		// comparison between them matches.
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {key};
		PackageInfo parsed = pm.getPackageArchiveInfo(apk.getPath(), 0);
		parsed.signatures = new Signature[] {key};
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), parsed);
		return apk;
	}

	private void assertInstallStarted(File apk) throws Exception {
		Intent[] install = new Intent[1];
		// Skips other started activities until a VIEW intent appears; the one-element array hands
		// the matching intent out of the lambda.
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(apk.getPath(), install[0].getData().getPath());
	}

	@Test
	public void downloadInstallsTheApkOfThisApp() throws Exception {
		updateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The id the updater kept when it enqueued the download, used both to find the request and
		// to address the completion broadcast.
		long id = Streamapp_updataer.updataHandle.currentDownTaskID;
		File apk = completeDownload(id);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		assertInstallStarted(apk);
	}

	@Test
	public void apkDownloadedWhileAwayIsOfferedAtNextStart() throws Exception {
		updateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity is destroyed before the download completes and no completion broadcast is
		// sent, so only the next start can find the APK and offer it.
		controller.pause().stop().destroy();
		File apk = completeDownload(Streamapp_updataer.updataHandle.currentDownTaskID);
		Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		assertInstallStarted(apk);
	}

	@Test
	public void cancelRemembersTheVersion() throws Exception {
		// The positive button declines here, and the declined version, 1.1.0, is written to
		// StreamappUpdata.info.
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject config = new JSONObject(new String(Files.readAllBytes(
				new File(StringConst.STREAMAPP_KEY_ROOTPATH + "StreamappUpdata.info").toPath()), "UTF-8"));
		assertEquals("1.1.0", config.getString(Streamapp_updataer.UPDATAINFO_LASTCANCELVERSION));

		controller.pause().stop().destroy();
		// Clearing dialogs and broadcasts ensures that what is seen next comes only from the
		// second start.
		ShadowAlertDialog.reset();
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		// The BaseUpdata broadcast marks the second start's update check; after idling, no dialog
		// means the remembered version was skipped.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "BaseUpdata".equals(i.getStringExtra("flag"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
