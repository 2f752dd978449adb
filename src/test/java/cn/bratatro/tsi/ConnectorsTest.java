/*
 * Robolectric tests that run the Flickr demo activity and ImgurConnector2 against
 * PhotoServicesStub, and that check TSIDatabank directly. The services are started fresh in setUp
 * and stopped in tearDown. The Flickr test reads what the activity logs under its tag. The Imgur
 * tests drive the connector through its render listener and compare its answers while online and
 * after the services stop.
 */
package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.bratatro.tsi.common.conn.TSIDatabank;
import cn.bratatro.tsi.flickr.DemoFlickrAPIActivity;
import cn.bratatro.tsi.imgur.conn.IImgurToRenderListener;
import cn.bratatro.tsi.imgur.conn.ImgurConnector2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import photoservices.PhotoServicesStub;

/** DemoFlickrAPIActivity and ImgurConnector2, and the cache they share. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorsTest {
	private PhotoServicesStub stub;
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		stub = TestSupport.startServices(3);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServices(stub);
	}

	private static List<String> demoLog() {
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps every Log call made during the test. Only this tag's messages are
		// returned, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JNSTesting")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void demoLogsConfigAndRecentIdsAndServedImageUrls() throws Exception {
		Robolectric.buildActivity(DemoFlickrAPIActivity.class).setup();
		// The work runs asynchronously, so the test waits for the entry numbered 2 before reading
		// the numbered entries.
		TestSupport.waitUntil(() -> demoLog().contains("2: id = 100003"));

		List<String> log = demoLog();
		// The first message reports only whether each credential is set, never its value.
		assertEquals("apiKey set = true, sharedSecret set = true, token set = true", log.get(0));
		assertTrue(log.containsAll(List.of("page = 1", "0: id = 100001", "1: id = 100002")));
		List<String> urls = new ArrayList<String>();
		for (String message : log) {
			// The prefix is stripped to leave the bare URL, and exactly three such URLs are
			// expected.
			if (message.startsWith("urlStrBuf.toString() = ")) {
				urls.add(message.substring("urlStrBuf.toString() = ".length()));
			}
		}
		assertEquals(3, urls.size());
		// Checks the shape: farm digit, numeric server, photo id 100001, a word segment and .jpg.
		assertTrue(urls.get(0), urls.get(0).matches("http://farm\\d\\.staticflickr\\.com/\\d+/100001_\\w+\\.jpg"));
		// the logged URL is one that the photo's answer leads to
		assertEquals(200, ((HttpURLConnection) new URL(urls.get(0)).openConnection()).getResponseCode());
		assertTrue(stub.requests().contains("POST api.flickr.com /services/rest/"));
	}

	private Map<String, Object> refresh(String params) throws Exception {
		// Carries the callback's answer from the connector to the waiting test thread.
		AtomicReference<Map<String, Object>> answer = new AtomicReference<Map<String, Object>>();
		new ImgurConnector2(app, new IImgurToRenderListener() {
			@Override
			public void toRender(Map<String, Object> imgurData) {
				answer.set(imgurData);
			}
		}).execute(params);
		// Also ends on a toast, so a failing request ends the wait too and this returns null.
		TestSupport.waitUntil(() -> answer.get() != null || ShadowToast.getTextOfLatestToast() != null);
		return answer.get();
	}

	@Test
	public void imgurRefreshTokenIsPostedAndAnsweredFromCacheOnceOffline() throws Exception {
		Map<String, Object> online = refresh("&refresh_token=r1");
		assertTrue(stub.requests().contains("POST api.imgur.com /oauth2/token/"));
		assertTrue(((String) online.get("access_token")).length() > 0);
		assertTrue(((String) online.get("refresh_token")).length() > 0);

		// With the services stopped, an equal answer can only come from what the first call
		// stored.
		stub.stop();
		assertEquals(online, refresh("&refresh_token=r1"));
	}

	@Test
	public void imgurRejectedRequestWithNothingCachedShowsNetworkMessage() throws Exception {
		// An empty refresh_token yields no rendered data, yet the request still reaches the token
		// endpoint.
		assertNull(refresh("&refresh_token="));
		assertTrue(stub.requests().contains("POST api.imgur.com /oauth2/token/"));
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
	}

	@Test
	public void databankUpdatesByRequestKeyAndMissesEmpty() {
		TSIDatabank databank = new TSIDatabank(app);
		databank.saveData("http://a/?x=1", "first");
		// Saving the same key twice keeps the later value. A key never saved gives back an empty
		// string, not null.
		databank.saveData("http://a/?x=1", "second");
		databank.saveData("http://a/?x=2", "other");
		assertEquals("second", databank.getData("http://a/?x=1"));
		assertEquals("", databank.getData("http://a/?x=3"));
		databank.closeDatabank();
	}
}
