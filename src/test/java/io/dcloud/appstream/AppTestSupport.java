package io.dcloud.appstream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.common.util.TestUtil;
import io.dcloud.stub.StubServer;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part, for the tests and the start command: stub server, SD card, phone-state permission, the bind to the real download service. */
public abstract class AppTestSupport {
	protected Application app;

	@Before
	public void setUpHost() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// the progress database belongs to this test's context
		Field dao = StreamDao.class.getDeclaredField("mDao");
		dao.setAccessible(true);
		dao.set(null, null);
		StreamAppManager.mCurrentStartAppid = null;
		TestUtil.PointTime.destroyPointTime(TestUtil.STREAM_APP_POINT);
		StorageUtils.initFILE_ROOT();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(null));
	}

	/** Runs the main looper until the condition holds (20 s at most) */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
