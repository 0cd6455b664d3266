/*
 * Robolectric tests of the files behind a stream app: applying update.wgt and update.wgtu
 * packages, stripping a BOM, parsing the app's JSON description, reporting page and app status
 * from what is on disk, and the per-URL download progress records kept by StreamDao. The helpers
 * write zips and plain files with their parent directories created and read them back as UTF-8.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.dcloud.appstream.AppTestSupport;
import io.dcloud.appstream.StreamAppUtil;
import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFilesTest extends AppTestSupport {

	/**
	 * Arguments alternate entry name and content, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static void zip(File file, String... namesAndContents) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndContents[i]));
				zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static File write(String path, String content) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void wgtReplacesWww() throws Exception {
		String app = AppidUtils.getAppFilePathByAppid("demo");
		File old = write(app + "/www/old.html", "old");
		zip(new File(app, "update.wgt"), "index.html", "v2", "css/a.css", "a{}");
		assertTrue(AppStreamUpdateManager.needImplementUpdate("demo"));
		assertTrue(AppStreamUpdateManager.implementUpdate("demo"));
		assertEquals("v2", read(new File(app, "www/index.html")));
		assertEquals("a{}", read(new File(app, "www/css/a.css")));
		// A .wgt replaces www outright: old.html is gone afterwards, and the package is consumed
		// so no update stays pending.
		assertFalse(old.exists());
		assertFalse(AppStreamUpdateManager.needImplementUpdate("demo"));

		// A package that is not a zip fails and leaves the previous www untouched.
		write(app + "/update.wgt", "not a zip");
		assertFalse(AppStreamUpdateManager.implementUpdate("demo"));
		assertEquals("v2", read(new File(app, "www/index.html")));
	}

	@Test
	public void wgtuPatchesWwwAndRemovesListedFilesInsideIt() throws Exception {
		String app = AppidUtils.getAppFilePathByAppid("demo");
		write(app + "/www/index.html", "v1");
		File gone = write(app + "/www/gone.js", "x");
		File outside = write(app + "/keep.txt", "keep");
		// Entries under www/ overwrite or add files, and update.xml lists removals relative to
		// www; ../keep.txt points outside www, so keep.txt must survive.
		zip(new File(app, "update.wgtu"), "www/index.html", "v2", "www/new.js", "n",
				"update.xml", "<update appid=\"demo\"><remove><item path=\"gone.js\"/><item path=\"../keep.txt\"/></remove></update>");
		assertTrue(AppStreamUpdateManager.implementUpdate("demo"));
		assertEquals("v2", read(new File(app, "www/index.html")));
		assertEquals("n", read(new File(app, "www/new.js")));
		assertFalse(gone.exists());
		assertTrue(outside.exists());
		// After applying, both the package and the extraction directory updateDir are gone.
		assertFalse(new File(app, "update.wgtu").exists());
		assertFalse(new File(app, "updateDir").exists());
	}

	@Test
	public void stringToUnicodeDropsTheBom() {
		assertEquals("{\"a\":\"你好\"}", StreamAppUtil.stringToUnicode("\uFEFF{\"a\":\"你好\"}"));
		assertEquals("{}", StreamAppUtil.stringToUnicode("{}"));
		assertNull(StreamAppUtil.stringToUnicode(null));
	}

	@Test
	public void pageStatusFollowsTheFiles() throws Exception {
		String www = AppidUtils.getWWWFilePathByAppid("demo");
		// Describes an index page with one resource, a second page list and an idle resource; only
		// index.html and a.css exist on disk at first.
		write(AppStreamUtils.getJsonFilePath("demo"), "{\"rooturl\":\"http://stream.example/apps/demo/www/\","
				+ "\"index\":{\"href\":\"index.html\",\"resources\":[\"a.css\"]},"
				+ "\"pages\":{\"list\":{\"href\":\"list.html\"}},\"idle\":{\"resources\":[\"idle/b.json\"]}}");
		write(www + "/index.html", "i");
		write(www + "/a.css", "a");
		AppInfo appInfo = AppStreamUtils.parseAppJson(AppStreamUtils.getJsonFilePath("demo"), "demo");
		// index, list and idle give three page infos, the first flagged as main page.
		assertEquals(3, appInfo.getPageInfos().size());
		assertTrue(appInfo.getMainPageInfo().isMainPage());
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkPageStatus("file://" + www + "/index.html", "demo"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_UNFINISHED, AppStreamUtils.checkPageStatus(www + "/list.html", "demo"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_NOT_FOUND, AppStreamUtils.checkPageStatus(www + "/a.css", "demo"));
		// The app stays UNFINISHED while list.html and the idle resource are missing;
		// checkPageOrResourceStatus gives SUCCESS for a present resource and FAIL for a missing
		// page, and only paths named in the JSON count as valid.
		assertEquals(AppStreamUtils.CONTRACT_STATUS_UNFINISHED, AppStreamUtils.checkAppStatus("demo"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkPageOrResourceStatus(www + "/a.css", "demo"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_FAIL, AppStreamUtils.checkPageOrResourceStatus(www + "/list.html", "demo"));
		assertTrue(AppStreamUtils.checkFilepathValidity(www + "/idle/b.json"));
		assertFalse(AppStreamUtils.checkFilepathValidity(www + "/other.js"));

		write(www + "/list.html", "l");
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkPageStatus(www + "/list.html", "demo"));
	}

	@Test
	public void brokenAppJsonOrIndexZipIsAFailure() throws Exception {
		String json = AppStreamUtils.getJsonFilePath("demo");
		// An index without href, or a page without href, makes parsing return null.
		write(json, "{\"rooturl\":\"http://stream.example/apps/demo/www/\",\"index\":{\"resources\":[\"a.css\"]}}");
		assertNull(AppStreamUtils.parseAppJson(json, "demo"));
		write(json, "{\"rooturl\":\"http://stream.example/apps/demo/www/\",\"pages\":{\"list\":{}}}");
		assertNull(AppStreamUtils.parseAppJson(json, "demo"));

		write(json, "{\"rooturl\":\"http://stream.example/apps/demo/www/\",\"index\":{\"href\":\"index.html\",\"resources\":[\"a.css\"]}}");
		write(AppStreamUtils.getIndexZipFilePath("demo"), "not a zip");
		// An index zip that is not a zip does not fail parsing; the main page still reports two
		// files to download.
		assertEquals(2, AppStreamUtils.parseAppJson(json, "demo").getMainPageInfo().checkDownloadFile().size());
	}

	@Test
	public void progressRecordIsKeptPerUrl() {
		StreamDao dao = StreamDao.getInstance(app);
		dao.openDateBase();
		// Records are keyed by URL and hold complete size and total length; update changes only
		// the complete size, and delete removes the record.
		assertTrue(dao.insert(new StreamDownloadModel("u.download", 10, 100)));
		assertEquals(10, dao.isExist("u.download").getCompleteSize());
		dao.update("u.download", 60);
		StreamDownloadModel model = dao.query("u.download");
		assertEquals(60, model.getCompleteSize());
		assertEquals(100, model.getLength());
		dao.delete(model);
		assertNull(dao.isExist("u.download"));
		dao.closeDatabase();
	}
}
