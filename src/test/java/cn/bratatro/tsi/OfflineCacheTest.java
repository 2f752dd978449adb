/*
 * Checks that a source fetched before is first shown from the cache and refreshed later, and that
 * with neither network nor cache the network toast appears only once until a connected request is
 * made. Each test gets a fresh PhotoServicesStub from setUp, which tearDown stops. apiRequests
 * counts that stub's logged API calls per source. Network loss is simulated by clearing the active
 * NetworkInfo on Robolectric's ConnectivityManager shadow. finishTasks makes pending AsyncTask
 * results visible before toasts are read.
 */
package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import cn.bratatro.tsi.xlistview.XListView;

import com.alvetro.pixelverse.R;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import photoservices.PhotoServicesStub;

/** A source fetched before starts from TSIDatabank's cache; without network or cache a toast asks for network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	/**
	 * Indexed by source number, in the tab bar's order: 0 Flickr, 1 Instagram, 2 500px, 3 Imgur, 4
	 * Reddit, 5 Facebook.
	 */
	private static final String[] HOSTS = { "api.flickr.com", "api.instagram.com", "api.500px.com", "api.imgur.com",
			"www.reddit.com", "graph.facebook.com" };

	private PhotoServicesStub stub;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		stub = TestSupport.startServices(16);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServices(stub);
	}

	/** Requests source s's API has had (Facebook's owner pictures are images). */
	private int apiRequests(int s) {
		// Request lines read as "METHOD host path", so matching " host /" needs the whole host.
		// Excluding "/picture" keeps image fetches out of the API count. count() is a long, hence
		// the cast.
		return (int) stub.requests().stream().filter(r -> r.contains(" " + HOSTS[s] + " /") && !r.contains("/picture")).count();
	}

	/** AsyncTasks run one after another, so once this runnable has run the earlier ones have posted their results. */
	private static void finishTasks() throws InterruptedException {
		// The latch is queued behind every task already on the serial executor, so it counts down
		// only after they have finished.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Fails the test rather than hanging if the tasks take more than 20 s.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Finished tasks post onPostExecute to the main looper; idling runs them. It must come
		// after the await, or the results are not posted yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fetchedSourceStartsFromTheCacheThenRefreshesItself() throws Exception {
		// All six sources, each from a reset app so one source's cache cannot serve another.
		for (int s = 0; s < 6; s++) {
			TestSupport.resetApp();
			// A first, networked load that fills the cache and gives the titles to compare
			// against.
			ShowPhotoRefreshTest.open(s);
			List<String> fetched = ShowPhotoRefreshTest.titles(s);
			// Started again, as after a restart: empty lists, the stored refresh time kept.
			TestSupport.resetApp();
			// The marker "old" shows whether the header was read from storage, and its change
			// later shows that the refresh ran.
			ShowPhotoRefreshTest.setTime(s, "old");
			// Taken before reopening: the cached load must add no API request and no clock time
			// counts before this point.
			int requests = apiRequests(s);
			long start = SystemClock.uptimeMillis();

			// Not made visible yet, which would run the main looper past the first load.
			ActivityController<ShowPhotoActivity> controller = ShowPhotoRefreshTest.controller(s).create().start().resume();
			XListView list = ShowPhotoRefreshTest.list(controller.get(), s);
			// Stepping one message at a time stops at the first load, before anything else queued
			// can change the list.
			TestSupport.stepUntil(() -> list.getAdapter() != null);
			assertEquals(ShowPhotoRefreshTest.SOURCES[s], fetched, ShowPhotoRefreshTest.titles(s));
			assertEquals(ShowPhotoRefreshTest.SOURCES[s], requests, apiRequests(s));
			// The header shows the stored time, so the list came from the cache, not from a fetch.
			assertEquals(ShowPhotoRefreshTest.SOURCES[s], "old", ShowPhotoRefreshTest.headerTime(list));

			// The auto refresh comes AUTO_REFRESH_DELAY_MILLIS (60 s of Robolectric's clock) later.
			controller.visible();
			// An effectively final copy of the loop variable for the lambda.
			int source = s;
			TestSupport.waitUntil(() -> !"old".equals(ShowPhotoRefreshTest.time(source)));
			assertTrue(apiRequests(s) > requests);
			// With the default delay of 60000 ms, this proves the refresh waited for it rather
			// than firing on open.
			assertTrue(SystemClock.uptimeMillis() - start >= 60000);
		}
	}

	@Test
	public void noNetworkAndNoCacheShowsTheSettingsToastOnceUntilAConnectedRequest() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that connectivity can be restored later in the test.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network is what the app sees as no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity activity = ShowPhotoRefreshTest.controller(0).setup().get();
		// Instagram has no cache after the reset, so selecting it needs the network. Opening
		// Flickr and then selecting Instagram, both offline, give a single toast between them.
		activity.findViewById(R.id.show_photo_tab_bar_instagram_trigger_rl).performClick();
		finishTasks();
		assertEquals(1, ShadowToast.shownToastCount());
		// The exact text the app shows for a missing network.
		assertEquals("程序需要网络支持以获取相关数据，请先打开网络！", ShadowToast.getTextOfLatestToast());

		// A request made while connected re-arms the toast.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		activity.findViewById(R.id.show_photo_tab_bar_px500_trigger_rl).performClick();
		finishTasks();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.show_photo_tab_bar_imgur_trigger_rl).performClick();
		finishTasks();
		// Imgur offline after that connected request shows the toast a second time.
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
