/*
 * Plain unit checks of StreamAppUtil's appid extraction from shared links and scheme intents, and
 * of the defaults reported by BaseTrafficFree and Version.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.dcloud.appstream.js.BaseTrafficFree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void appidFromLinksAndSchemes() {
		Intent link = new Intent().putExtra("url", "http://www.vendor-one.example/s/news/list.html?x=1");
		// For a link on a recognised host, the appid is the path segment after /s/. The url extra
		// is removed, and the rest of the path with its query becomes the intent's data. A link on
		// another host gives null.
		assertEquals("news", StreamAppUtil.getAppidString(link));
		assertNull(link.getStringExtra("url"));
		assertEquals("list.html?x=1", link.getDataString());
		assertNull(StreamAppUtil.getAppidString(new Intent().putExtra("url", "http://other.example/s/news")));

		Intent scheme = new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open/s/hello?from=qr"));
		assertEquals("hello", StreamAppUtil.getAppidFromScheme(scheme));
		// The scheme form cuts the s/ segment, the appid and the ? out of the data. The appid may
		// also follow s used as the host, but s/ appearing only inside the query gives null.
		assertEquals("streamapp://open/from=qr", scheme.getDataString());
		assertEquals("notes", StreamAppUtil.getAppidFromScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://s/notes/index.html"))));
		assertNull(StreamAppUtil.getAppidFromScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://open?from=s/news"))));
	}

	@Test
	public void runtimeDefaults() throws Exception {
		BaseTrafficFree trafficFree = new BaseTrafficFree();
		assertTrue(trafficFree.freetrafficIsValid(null, null));
		assertNull(trafficFree.toJSONObject());
		assertEquals("1.0.0.20710", Version.Version);
	}
}
