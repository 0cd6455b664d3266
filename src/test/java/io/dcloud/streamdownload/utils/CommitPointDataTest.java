/*
 * Robolectric tests of CommitPointData, whose statistics queries StubServer records in collected.
 * A commit after clicking an app carries the timing points kept by TestUtil.PointTime and clears
 * them afterwards, activation reports go to the main or the spare host, and a failed commit is
 * saved in the stream_app_point_data preferences while its points are kept.
 */
package io.dcloud.streamdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.LinearLayout;

import io.dcloud.appstream.AppTestSupport;
import io.dcloud.appstream.R;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.TestUtil;
import io.dcloud.stub.StubServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommitPointDataTest extends AppTestSupport {

	/**
	 * Scans a copy so the server can keep appending while the list is read, and waits until a
	 * query names this appid; the last match wins.
	 */
	private static String collected(String appid) throws Exception {
		String[] found = new String[1];
		waitFor(() -> {
			for (String query : new ArrayList<String>(StubServer.collected)) {
				if (query.contains("appid=" + appid + "&")) {
					found[0] = query;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private SharedPreferences saved() {
		return app.getSharedPreferences("stream_app_point_data", 0);
	}

	@Test
	public void commitAfterADownloadCarriesItsPoints() throws Exception {
		StreamAppMainActivity activity = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
		LinearLayout list = activity.findViewById(R.id.app_list);
		waitFor(() -> list.getChildCount() == 3);
		list.findViewWithTag("notes").performClick();
		String points = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT).getPointsString();
		// Clicking the notes row records one point, 0_ followed by digits.
		assertTrue(points.matches("0_\\d+"));

		CommitPointData.commit(app, "notes", 2, 1, "");
		String query = collected("notes");
		assertTrue(query, query.startsWith("stream.vendor.example"));
		// The committed query carries s=2, c=1 and the point string URL-encoded as t.
		assertTrue(query, query.contains("&s=2&") && query.contains("&t=" + URLEncoder.encode(points, "utf-8") + "&") && query.contains("&c=1&"));
		// The points are cleared only after the send, so the test waits for that.
		waitFor(() -> !TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT));

		CommitPointData.commitActivate(app, "news", "2.0");
		String activate = collected("news");
		assertTrue(activate, activate.contains("&s=8&") && activate.endsWith("&v=2.0"));
		CommitPointData.spareCommitActivate(app, "http://stream.vendor.example/collect/startup?appid=spare&s=8");
		assertTrue(collected("spare").startsWith("streamapp.backup.example"));
	}

	@Test
	public void failedCommitsAreSavedForLater() throws Exception {
		// ghost has status 2; its commit fails, so the query, c=3 included, is saved and the
		// points are kept.
		AppStatus.setAppStatus("ghost", 2);
		TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT).point(0);
		CommitPointData.commit(app, "ghost", 2, 3, "");
		waitFor(() -> saved().contains("ghost_point_data"));
		assertTrue(saved().getString("ghost_point_data", "").contains("&c=3"));
		assertTrue(TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT));

		CommitPointData.commit(app, "ghost", "in_app", null, 5, "&f=1", "&x=2");
		waitFor(() -> saved().contains("ghost_in_app"));
		// The in_app overload saves only its last argument under ghost_in_app and records the
		// in_app status.
		assertEquals("&x=2", saved().getString("ghost_in_app", null));
		assertTrue(TestUtil.PointTime.hasStreamAppStatus(app, "ghost", "in_app"));
	}

	@Test
	public void appWithStatus0SendsNothing() throws Exception {
		TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT).point(0);
		CommitPointData.commit(app, "quiet", 2, 1, "&k=1");
		CommitPointData.commit(app, "quiet", "in_app", null, 5, "", "&k=1");
		// quiet has no status set, unlike ghost; the sleep gives any background send time to reach
		// the server before the check.
		Thread.sleep(500);
		List<String> all = new ArrayList<String>(StubServer.collected);
		for (String query : all) {
			assertFalse(query, query.contains("appid=quiet&"));
		}
	}
}
