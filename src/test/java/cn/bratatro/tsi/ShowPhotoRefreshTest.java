package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.common.conn.TSIDatabank;
import cn.bratatro.tsi.object.Photo;
import cn.bratatro.tsi.xlistview.XListView;

import com.alvetro.pixelverse.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import photoservices.PhotoServicesStub;

/** Pull-to-refresh and load-more of each source's list, driven through its XListView. */
@RunWith(RobolectricTestRunner.class)
public class ShowPhotoRefreshTest {
	/** By DataSourceType: the names in TSIApp's refresh-time accessors and in the list fields. */
	static final String[] SOURCES = { "Flickr", "Instagram", "PX500", "Imgur", "Reddit", "Facebook" };
	/**
	 * Same order as SOURCES; titles() appends "PhotoList", so index 2 reads the static field
	 * px500PhotoList.
	 */
	private static final String[] LISTS = { "flickr", "instagram", "px500", "imgur", "reddit", "facebook" };
	/**
	 * Also in SOURCES order; list(activity, s) picks the XListView of source s by this index.
	 */
	private static final int[] LIST_VIEWS = { R.id.show_photo_flickr_photo_list_lv, R.id.show_photo_instagram_photo_list_lv,
			R.id.show_photo_px500_photo_list_lv, R.id.show_photo_imgur_photo_list_lv, R.id.show_photo_reddit_photo_list_lv,
			R.id.show_photo_facebook_photo_list_lv };

	/**
	 * Reassigned inside tests whenever the catalogue changes, so tearDown stops the current server
	 * and not the one setUp started.
	 */
	private PhotoServicesStub stub;

	@Before
	public void setUp() throws Exception {
		// Clears the static photo lists and the Facebook token, which an earlier test may have
		// filled.
		TestSupport.resetApp();
		// Serves 16 photos, "Photo 0" to "Photo 15".
		stub = TestSupport.startServices(16);
	}

	@After
	public void tearDown() throws Exception {
		// Waits for requests still under way before stopping, so none spills into the next test.
		TestSupport.stopServices(stub);
	}

	/** ShowPhotoActivity on source s (Facebook signed in), not yet created. */
	static ActivityController<ShowPhotoActivity> controller(int s) {
		// Index 5 is Facebook, which needs a token before onCreate runs; resetApp sets it back to
		// null.
		if (s == 5) {
			TSIApp.setFacebookAccessToken("token");
		}
		// The activity chooses its source from the int extra "DataSourceType".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoActivity.class).putExtra("DataSourceType", s);
		return Robolectric.buildActivity(ShowPhotoActivity.class, intent);
	}

	static XListView list(Activity activity, int s) {
		return (XListView) activity.findViewById(LIST_VIEWS[s]);
	}

	/** Opens source s and waits until its list is shown. */
	static XListView open(int s) throws InterruptedException {
		// setup() takes the activity through create, start and resume, but the first page loads in
		// the background, so the adapter is set only later.
		XListView list = list(controller(s).setup().get(), s);
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** The titles of source s's photo list, in list order. */
	@SuppressWarnings("unchecked")
	static List<String> titles(int s) throws Exception {
		// For example, s = 4 gives "redditPhotoList"; get(null) works because the field is static,
		// and a list still null after resetApp makes the loop throw a NullPointerException.
		Field field = ShowPhotoActivity.class.getDeclaredField(LISTS[s] + "PhotoList");
		field.setAccessible(true);
		List<String> titles = new ArrayList<String>();
		for (Photo photo : (List<Photo>) field.get(null)) {
			titles.add(photo.getTitle());
		}
		return titles;
	}

	static String time(int s) {
		try {
			// For example, s = 3 calls getImgurLastRefreshTime on the application; a reflective
			// failure becomes an AssertionError, so callers declare no checked exception.
			return (String) TSIApp.class.getMethod("get" + SOURCES[s] + "LastRefreshTime").invoke(RuntimeEnvironment.getApplication());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void setTime(int s, String time) throws Exception {
		// Tests set the sentinel "old" with this, so a later different value proves a refresh
		// stamped a new time.
		TSIApp.class.getMethod("set" + SOURCES[s] + "LastRefreshTime", String.class).invoke(RuntimeEnvironment.getApplication(), time);
	}

	static String headerTime(XListView list) {
		return ((TextView) list.findViewById(R.id.xlistview_header_time)).getText().toString();
	}

	/** The pages that the list shows: 5 photos on the first, 8 on each later one. */
	private static int pages(XListView list) {
		// Counts the wrapped adapter's rows, leaving out the header and footer that
		// HeaderViewListAdapter adds; with 16 photos at the listing's end that is 5 + 8 + 3, so 3
		// rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** "prefix 0" .. "prefix n-1". */
	private static List<String> names(String prefix, int n) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			names.add(prefix + i);
		}
		return names;
	}

	private static List<String> sorted(List<String> list) {
		// Sorts in place and returns the same list; both sides of an assertion are sorted alike,
		// so string order ("New 10" before "New 2") does no harm.
		Collections.sort(list);
		return list;
	}

	/** Taps the load-more footer and waits until the load ends. */
	private static void tapFooter(XListView list) throws InterruptedException {
		// The same click as a user tap on the footer; it starts the load that XListView reports to
		// its listener.
		list.findViewById(R.id.xlistview_footer_content).performClick();
		View progress = list.findViewById(R.id.xlistview_footer_progressbar);
		// Checks only that the bar is not visible, so a load that ends before the first check also
		// passes.
		TestSupport.waitUntil(() -> progress.getVisibility() != View.VISIBLE);
	}

	/** Drags the top of the list down well past the header, releases, and waits until the refresh ends. */
	private static void pullToRefresh(XListView list) throws InterruptedException {
		// Every event gets the same down time and event time.
		long now = SystemClock.uptimeMillis();
		// DOWN at y = 100, then MOVEs at 400, 700, 1000 and 1300, a 1200 px drag in steps of 300.
		for (int y = 100; y <= 1300; y += 300) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		// Releasing past the header's threshold is what starts the refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 1300, 0));
		View progress = list.findViewById(R.id.xlistview_header_progressbar);
		// Must hold straight after release, before the looper runs, which proves the refresh began
		// and has not yet ended.
		assertEquals("refreshing", View.VISIBLE, progress.getVisibility());
		TestSupport.waitUntil(() -> progress.getVisibility() != View.VISIBLE);
	}

	@Test
	public void pullToRefreshRefetchesWhatWasLoadedAndSwapsItIn() throws Exception {
		// Instagram refreshes one batch of 5; Reddit stops at the page holding its own "after";
		// Facebook re-reads the 5 albums read so far, answers arriving in any order.
		int[] refreshed = { 16, 5, 16, 16, 8, 15 };
		// The services meanwhile have new photos.
		File catalogue = File.createTempFile("catalogue", ".txt");
		// The temp file is deleted when the JVM exits.
		catalogue.deleteOnExit();
		List<String> lines = new ArrayList<String>();
		for (String title : names("New ", 16)) {
			// Same line format as TestSupport.startServices builds: title, owner, description and
			// three counts, separated by "|".
			lines.add(title + "|new owner|New description|1|2|3");
		}
		Files.write(catalogue.toPath(), lines);
		for (int s = 0; s < 6; s++) {
			// Each source starts from cleared static state and a fresh 16-photo catalogue.
			TestSupport.resetApp();
			stub.stop();
			stub = TestSupport.startServices(16);
			XListView list = open(s);
			// A first load-more, so the refresh has more than the opening page to fetch again.
			tapFooter(list);
			stub.stop();
			// The services now hold only "New 0" to "New 15"; any title still from the old
			// catalogue fails the assertion below.
			stub = PhotoServicesStub.start(catalogue);
			setTime(s, "old");

			pullToRefresh(list);
			// Both sides are sorted because Facebook's answers arrive in any order; for Reddit the
			// expected titles are "New 0" to "New 7".
			assertEquals(SOURCES[s], sorted(names("New ", refreshed[s])), sorted(titles(s)));
			assertNotEquals(SOURCES[s], "old", time(s));
			// The header label must show the very string TSIApp stored.
			assertEquals(SOURCES[s], time(s), headerTime(list));
		}
	}

	@Test
	public void loadMoreAppendsTheNextPagesUntilTheEnd() throws Exception {
		for (int s = 0; s < 6; s++) {
			TestSupport.resetApp();
			XListView list = open(s);
			View footer = list.findViewById(R.id.xlistview_footer_content);
			// At most three taps; the loop stops early once a source turns load-more off and hides
			// the footer.
			for (int tap = 0; tap < 3 && footer.getVisibility() == View.VISIBLE; tap++) {
				tapFooter(list);
			}
			// Instagram has no cursor and appends the first 8 again each time (Facebook's offset
			// moves past the albums read, so none comes twice). Instagram and Imgur never turn
			// load-more off.
			List<String> expected = new ArrayList<String>();
			// Instagram is the only source expecting 32 titles, "Photo 0" to "Photo 7" four times
			// over; the others expect the 16 photos once.
			for (int i = 0; i < (s == 1 ? 32 : 16); i++) {
				expected.add("Photo " + (s == 1 ? i % 8 : i));
			}
			assertEquals(SOURCES[s], expected, titles(s));
			// The footer stays VISIBLE only for Instagram (1) and Imgur (3); for the others it is
			// GONE.
			assertEquals(SOURCES[s], s == 1 || s == 3 ? View.VISIBLE : View.GONE, footer.getVisibility());
			// At the listing's end the trailing part page (photos 13 to 15) is shown too; while
			// more may come, it waits for the next load.
			assertEquals(SOURCES[s], s == 1 ? 4 : s == 3 ? 2 : 3, pages(list));
		}
	}

	@Test
	public void onePageListingTurnsLoadMoreOffAndStillRefreshes() throws Exception {
		stub.stop();
		// Six photos fit in 5 + 1, so the first answer already reaches the listing's end.
		stub = TestSupport.startServices(6);
		// Flickr, PX500, Reddit and Facebook.
		for (int s : new int[] { 0, 2, 4, 5 }) {
			TestSupport.resetApp();
			XListView list = open(s);
			assertEquals(SOURCES[s], View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
			// Two rows: the page of 5 and the trailing part page holding "Photo 5".
			assertEquals(SOURCES[s], 2, pages(list));
			// Reddit's refresh chain ends on a page without "after" instead of restarting
			pullToRefresh(list);
			assertEquals(SOURCES[s], names("Photo ", 6), sorted(titles(s)));
			assertEquals(SOURCES[s], 2, pages(list));
		}
	}

	@Test
	public void refreshThatReachesTheEndTurnsLoadMoreOffAndShowsTheLastPhotos() throws Exception {
		for (int s : new int[] { 2, 4 }) {
			TestSupport.resetApp();
			stub.stop();
			stub = TestSupport.startServices(16);
			// Opened on 16 photos, so load-more is still on before the refresh.
			XListView list = open(s);
			stub.stop();
			// The shrunken catalogue lets the refresh reach the end and turn load-more off.
			stub = TestSupport.startServices(6);

			pullToRefresh(list);
			assertEquals(SOURCES[s], View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
			assertEquals(SOURCES[s], 2, pages(list));
		}
	}

	@Test
	public void flickrFailAnswerEndsRefreshAndLoadMoreAndTheNextOnesRun() throws Exception {
		XListView list = open(0);
		// Flickr answered "fail" to pages 1 and 2 once, and those answers are what the cache holds
		TSIDatabank databank = new TSIDatabank(RuntimeEnvironment.getApplication());
		// The cache key is the full request URL with per_page=8, one entry each for pages 1 and 2.
		for (int page = 1; page <= 2; page++) {
			databank.saveData("http://api.flickr.com/services/rest/?api_key=YOUR_FLICKR_API_KEY&format=json&nojsoncallback=1"
					+ "&method=flickr.interestingness.getList&per_page=8&page=" + page,
					"{\"stat\":\"fail\",\"code\":105,\"message\":\"Service currently unavailable\"}");
		}
		// The saves are done; the databank is closed before the activity reads it.
		databank.closeDatabank();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network means offline, so the next answers come from the cached fail
		// entries.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		setTime(0, "old");

		pullToRefresh(list);
		tapFooter(list);
		// Still the 8 titles loaded on opening, before the fail entries were cached: neither the
		// refresh nor the load-more changed the list.
		assertEquals(names("Photo ", 8), titles(0));
		// A failed refresh leaves the stored time as it was.
		assertEquals("old", time(0));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		tapFooter(list);
		// Online again, the load-more adds page 2, giving 16 titles.
		assertEquals(names("Photo ", 16), titles(0));
		pullToRefresh(list);
		assertNotEquals("old", time(0));
	}
}
