/*
 * Robolectric tests of DownloadService through its AIDL interface: tasks queued while threads are
 * busy, a stream app delivered in stages, whole-package downloads, missing files and resumed
 * downloads. Each result comes back as a broadcast on the package name plus
 * CONTRACT_BROADCAST_ACTION, which the receiver registered in bind appends to results in arrival
 * order, and result waits until the broadcast at a given index has arrived. In these checks status
 * 1 marks success and 3 failure, while type tells which stage or kind of task answered.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.dcloud.appstream.AppTestSupport;
import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.stub.StubServer;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends AppTestSupport {
	private IDownloadService service;
	/**
	 * Filled by the receiver and read by index in result; a fresh list per test keeps indexes
	 * counting from that test's first broadcast.
	 */
	private final List<Intent> results = new ArrayList<Intent>();

	@Before
	public void bind() {
		// Binds in-process by calling onBind directly and wraps the returned binder as the AIDL
		// interface.
		service = IDownloadService.Stub.asInterface(Robolectric.setupService(DownloadService.class).onBind(null));
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter(app.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION));
	}

	private Intent result(int index) throws Exception {
		waitFor(() -> results.size() > index);
		return results.get(index);
	}

	private static byte[] data(String path) throws Exception {
		return Files.readAllBytes(new File(StubServer.DATA, path).toPath());
	}

	@Test
	public void taskQueuedWhileCallbacksHoldEveryThreadStillRuns() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger held = new AtomicInteger();
		// Each callback counts itself and then blocks on the latch, so the three tasks keep their
		// threads until release.
		DownloadTaskCallback hold = (url, filePath, flag, status, code) -> {
			held.incrementAndGet();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};
		for (int i = 0; i < 3; i++) {
			DownloadTaskListManager.getInstance().scheduleTask(app, new DownloadTaskListManager.DownloadTaskInfo(
					"http://stream.vendor-two.example/resource/icon?appid=hello&width=" + i, StorageUtils.FILE_ROOT + "/held" + i + ".png", 0, "", hold));
		}
		// With all three callbacks blocked, the fourth task is queued and must still finish with
		// status 1 once they are released.
		waitFor(() -> held.get() == 3);
		service.addSimpleFileTask("http://stream.vendor-two.example/resource/icon?appid=hello&width=3", 0, StorageUtils.FILE_ROOT + "/next.png", "next");
		release.countDown();
		assertEquals(1, result(0).getIntExtra("status", -1));
	}

	@Test
	public void streamAppArrivesInPieces() throws Exception {
		service.scheduleAppTask("hello");
		// Stages arrive in this order: type 2 for the app JSON, then 4, then 5, each with status
		// 1.
		int[] types = {2, 4, 5};
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], result(i).getIntExtra("type", -1));
			assertEquals(1, result(i).getIntExtra("status", -1));
		}
		assertEquals("appstreamjson", results.get(0).getStringExtra("flag"));
		assertEquals("appstream", results.get(2).getStringExtra("flag"));
		String www = AppidUtils.getWWWFilePathByAppid("hello");
		for (String file : new String[] {"index.html", "css/main.css", "about.html", "idle/greetings.json"}) {
			assertArrayEquals(file, data("apps/hello/www/" + file), Files.readAllBytes(new File(www, file).toPath()));
		}
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkAppStatus("hello"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkPageOrResourceStatus("file://" + www + "/about.html", "hello"));

		// a complete app answers at once
		service.scheduleAppTask("hello");
		// Results 3 and 4 follow the first run's three; the JSON stage is skipped, so no type 2
		// comes first.
		assertEquals(4, result(3).getIntExtra("type", -1));
		assertEquals(5, result(4).getIntExtra("type", -1));
	}

	@Test
	public void unknownStreamAppFailsAtItsJson() throws Exception {
		service.scheduleAppTask("missing");
		// An unknown appid fails at the first stage: type 2 with status 3.
		assertEquals(2, result(0).getIntExtra("type", -1));
		assertEquals(3, results.get(0).getIntExtra("status", -1));
	}

	@Test
	public void wholePackageArrivesUnzippedWithCompleteFlag() throws Exception {
		service.addWgtFileTask("news", "http://stream.vendor-two.example/resource/wgt?appid=news", 0, "StreamAppUpdata");
		assertEquals(1, result(0).getIntExtra("status", -1));
		assertEquals(AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, results.get(0).getIntExtra("type", -1));
		assertArrayEquals(data("apps/news/www/list.html"),
				Files.readAllBytes(new File(AppidUtils.getWWWFilePathByAppid("news"), "list.html").toPath()));
		// The package is unzipped into the www of news, and its app directory is marked complete.
		assertTrue(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid("news")));
	}

	@Test
	public void simpleFileNotFoundAnswersStatus3() throws Exception {
		String path = StorageUtils.FILE_ROOT + "/icons/notes.png";
		service.addSimpleFileTask("http://stream.vendor-two.example/resource/icon?appid=notes", 1, path, "icon");
		assertEquals(3, result(0).getIntExtra("status", -1));
		assertEquals("icon", results.get(0).getStringExtra("flag"));
		assertEquals(0, results.get(0).getIntExtra("type", -1));
		// A failed download leaves no file at the target path; type 0 marks a simple file task.
		assertTrue(!new File(path).exists());
	}

	@Test
	public void interruptedDownloadResumesWithRange() throws Exception {
		byte[] whole = data("apps/hello/www/idle/greetings.json");
		String path = StorageUtils.FILE_ROOT + "/greetings.json";
		String temp = path + ".download";
		new File(temp).getParentFile().mkdirs();
		// A 10-byte temp file plus a record of 10 of whole.length bytes sets up a resume.
		Files.write(new File(temp).toPath(), Arrays.copyOf(whole, 10));
		StreamDao dao = StreamDao.getInstance(app);
		dao.openDateBase();
		dao.insert(new StreamDownloadModel(temp, 10, whole.length));
		dao.closeDatabase();

		String url = StubServer.STREAM_ROOT + "/apps/hello/www/idle/greetings.json";
		service.addSimpleFileTask(url, 1, path, "file");
		assertEquals(1, result(0).getIntExtra("status", -1));
		// The service asked for the rest with Range bytes=10-<length>, the final file equals the
		// whole, and the record for the temp path is deleted.
		assertTrue(StubServer.ranges.contains("bytes=10-" + whole.length));
		assertArrayEquals(whole, Files.readAllBytes(new File(path).toPath()));
		dao.openDateBase();
		assertEquals(null, dao.isExist(temp));

		// a server that ignores Range sends the whole file again
		byte[] icon = data("apps/hello/icon.png");
		Files.write(new File(path + ".png.download").toPath(), Arrays.copyOf(icon, 10));
		dao.insert(new StreamDownloadModel(path + ".png.download", 10, icon.length));
		dao.closeDatabase();
		service.addSimpleFileTask("http://stream.vendor-two.example/resource/icon?appid=hello", 1, path + ".png", "file");
		assertEquals(1, result(1).getIntExtra("status", -1));
		// The result equals the icon exactly, so the 10 partial bytes are not left in front of the
		// full body the server sent again.
		assertArrayEquals(icon, Files.readAllBytes(new File(path + ".png").toPath()));
	}
}
