/*
 * Checks under Robolectric that the launcher fills its list with three apps in order and writes
 * streamAppList.info under the stream-app root. It then checks that a second launcher, only
 * created and checked without waiting, shows the same rows at once.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.common.constant.StringConst;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppListTest extends AppTestSupport {

	private static String rowName(LinearLayout list, int i) {
		// Each row holds its name in an R.id.app_name TextView, and i is the row's index in the
		// list.
		return ((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString();
	}

	@Test
	public void listIsDownloadedShownSavedAndReadBack() throws Exception {
		ActivityController<StreamAppMainActivity> controller = Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		final LinearLayout list = controller.get().findViewById(R.id.app_list);
		// waitFor runs the main looper until the rows arrive and fails after 20 s.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("News", rowName(list, 0));
		assertEquals("你好", rowName(list, 1));
		assertEquals("Notes", rowName(list, 2));
		assertTrue(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "streamAppList.info").isFile());
		controller.pause().stop().destroy();

		StreamAppMainActivity again = Robolectric.buildActivity(StreamAppMainActivity.class).create().get();
		LinearLayout shown = again.findViewById(R.id.app_list);
		assertEquals(3, shown.getChildCount());
		assertEquals("News", rowName(shown, 0));
	}
}
