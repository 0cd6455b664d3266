/*
 * Robolectric tests of the app list rules: favourite-first ordering in StreamApp_SortMap, version
 * comparison in needUpdata, deferred saving after a resort, and file handling for installed apps,
 * icons and splashes. Tests that need a StreamAppManager take it from a freshly set up
 * StreamAppMainActivity once its list shows three rows, so the manager already holds the stub's
 * app list before any entry is read or changed. All files checked here sit under
 * StringConst.STREAMAPP_KEY_ROOTPATH, and each test builds its paths from that root.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import io.dcloud.common.constant.StringConst;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest extends AppTestSupport {

	/**
	 * Waiting for three child views makes sure the app list has been fetched and bound before a
	 * test reads or mutates the manager's entries.
	 */
	private StreamAppManager manager() throws Exception {
		StreamAppMainActivity activity = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
		LinearLayout list = activity.findViewById(R.id.app_list);
		waitFor(() -> list.getChildCount() == 3);
		return activity.mStreamAppManager;
	}

	/**
	 * Builds a bare node with only the two fields the sort map orders by: the sort key and the
	 * favourite flag.
	 */
	private static AppInfoNode node(String sortIndex, boolean favourite) {
		AppInfoNode node = new AppInfoNode();
		node.sSortIndexes = sortIndex;
		node.bIsStoreUp = favourite;
		return node;
	}

	@Test
	public void favouritesComeFirstThenSortIndex() {
		StreamApp_SortMap map = new StreamApp_SortMap();
		map.sortInsert("a", node("a", false));
		map.sortInsert("d", node("d", true));
		map.sortInsert("c", node("C", false));
		map.sortInsert("b", node("b", true));
		map.sortInsert("fc", node("c", true));
		map.sortInsert("pb", node("b", false));
		String order = "";
		for (int i = 0; i < map.length(); i++) {
			order += map.getAppidAtIndex(i) + " ";
		}
		// Favourites d, b and c come first as b, c, d (keys b fc d); the rest, a, C and b, follow
		// as a, b, C (keys a pb c). The uppercase C landing after lowercase b is what a
		// case-insensitive comparison gives, and the order follows the node's sort index, not the
		// key passed to sortInsert.
		assertEquals("b fc d a pb c ", order);
	}

	@Test
	public void needUpdataComparesLocalAndServerVersions() throws Exception {
		StreamAppManager manager = manager();
		assertTrue(manager.needUpdata("news"));
		manager.getAppInfoByAppid("news").sLocalVersion = "2.0";
		assertFalse(manager.needUpdata("news"));
		// Local 2.0 is not older than the server version, but 2.10 against 2.9 must count as
		// newer; a plain string comparison would rank 2.10 lower, so this pins down a numeric
		// comparison of each segment.
		manager.getAppInfoByAppid("news").sVersion = "2.10";
		manager.getAppInfoByAppid("news").sLocalVersion = "2.9";
		assertTrue(manager.needUpdata("news"));
	}

	@Test
	public void resortSavesOnceAfterABurst() throws Exception {
		StreamAppManager manager = manager();
		File info = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "streamAppList.info");
		// Deleting the file first lets the absence check below show that neither resort wrote it
		// at once.
		info.delete();
		manager.resortAppList();
		manager.getAppInfoByAppid("notes").bIsStoreUp = true;
		manager.resortAppList();
		assertEquals("notes", manager.getAppIDByIndex(0));
		// The order changes immediately while the write is still pending; after the sleep one save
		// holds the last state, with notes marked StoreUp.
		assertFalse(info.exists());
		Thread.sleep(800);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(info.toPath()), "UTF-8"));
		assertTrue(saved.getJSONObject("notes").getBoolean("StoreUp"));
	}

	@Test
	public void installedAppsIconsAndSplashesAreKeptUp() throws Exception {
		StreamAppManager manager = manager();
		String root = StringConst.STREAMAPP_KEY_ROOTPATH;
		File www = new File(root + "apps/news/www");
		www.mkdirs();
		Files.write(new File(www, "manifest.json").toPath(), "{}".getBytes());
		new File(root + "splash").mkdirs();
		Files.write(new File(root + "splash/news.png").toPath(), new byte[] {1});
		String renamed = manager.renameInstalledApplication("news");
		// Renaming moves the app directory aside with its www intact and deletes its splash, so
		// the appid no longer counts as installed.
		assertFalse(StreamAppUtil.checkAppisInstalledByID("news"));
		assertFalse(new File(root + "splash/news.png").exists());
		assertTrue(new File(renamed, "www/manifest.json").isFile());
		manager.removeInstalledApplication(renamed);
		assertFalse(new File(renamed).exists());

		File download = new File(root + "tmp.png");
		Files.write(download.toPath(), new byte[] {2});
		// Saving an icon moves the downloaded file to icons/<appid>.png and points the app's
		// sIconPath at it.
		StreamAppManager.savaAppIconFile("notes", download.getPath());
		assertFalse(download.exists());
		assertEquals(root + "icons/notes.png", manager.getAppInfoByAppid("notes").sIconPath);

		Files.write(download.toPath(), new byte[] {3});
		StreamAppManager.SaveAppSplashFiles("notes", download.getPath());
		assertNotNull(StreamAppManager.getAppSplashByAppid("notes"));
		StreamAppManager.removeAppSplash("notes");
		assertNull(StreamAppManager.getAppSplashByAppid("notes"));
	}
}
