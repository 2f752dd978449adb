/*
 * Tests ShowPhotoActivity against a PhotoServicesStub with 30 items. First loads of the five
 * public sources must show the first row, store a refresh time and a home-tile image, and not grow
 * the list when the screen reopens. Facebook must sign in through its access page, including after
 * a recreate, and must skip that page when a token is already held. Tab taps and horizontal swipes
 * must select and load each source only once, and both back controls must finish the activity.
 * Photo lists are read reflectively from ShowPhotoActivity's static fields. swipe and settle stand
 * in for a finger dragging the paging container and the scroller snapping to a page.
 */
package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import cn.bratatro.tsi.adapter.PhotoListAdapter;
import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.facebook.FacebookAccessFragment;
import cn.bratatro.tsi.object.Photo;
import cn.bratatro.tsi.xlistview.XListView;

import com.alvetro.pixelverse.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import photoservices.PhotoServicesStub;

/** ShowPhotoActivity: first loads, Facebook sign-in, tabs and back. */
@RunWith(RobolectricTestRunner.class)
public class ShowPhotoActivityTest {
	private PhotoServicesStub stub;
	private TSIApp app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		stub = TestSupport.startServices(30);
		app = (TSIApp) RuntimeEnvironment.getApplication();
		// a user's taps and swipes put the screen in touch mode, where lists take no focus
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServices(stub);
	}

	/**
	 * Builds but does not start the activity, so a test can choose the lifecycle steps itself.
	 */
	private static ActivityController<ShowPhotoActivity> controller(int dataSourceType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoActivity.class);
		intent.putExtra("DataSourceType", dataSourceType);
		return Robolectric.buildActivity(ShowPhotoActivity.class, intent);
	}

	private static ShowPhotoActivity open(int dataSourceType) {
		return controller(dataSourceType).setup().get();
	}

	/** The source's photo adapter once the list shows, else null. */
	private static PhotoListAdapter adapter(ShowPhotoActivity activity, int listId) {
		ListAdapter adapter = ((XListView) activity.findViewById(listId)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return (PhotoListAdapter) adapter;
	}

	@SuppressWarnings("unchecked")
	private static List<Photo> photos(String source) throws Exception {
		// Reads a static field named by the source plus "PhotoList". It is static, so the list
		// outlives any one activity, which is why reopening must not append to it.
		Field field = ShowPhotoActivity.class.getDeclaredField(source + "PhotoList");
		field.setAccessible(true);
		return (List<Photo>) field.get(null);
	}

	@Test
	public void firstLoadOfEachSourceShowsPagesAndStoresTimeAndTileImage() throws Exception {
		String[] sources = { "flickr", "instagram", "px500", "imgur", "reddit" };
		int[] lists = { R.id.show_photo_flickr_photo_list_lv, R.id.show_photo_instagram_photo_list_lv,
				R.id.show_photo_px500_photo_list_lv, R.id.show_photo_imgur_photo_list_lv,
				R.id.show_photo_reddit_photo_list_lv };
		// Prefixes of the first request for each source, matched by assertRequested. Flickr's is a
		// POST.
		String[] requests = { "POST api.flickr.com /services/rest/",
				"GET api.instagram.com /v1/media/popular?count=8&",
				"GET api.500px.com /v1/photos?feature=popular&page=1&rpp=8&",
				"GET api.imgur.com /3/gallery/hot/viral/0.json", "GET www.reddit.com /r/pics.json?limit=8" };
		List<Supplier<String>> times = Arrays.asList(app::getFlickrLastRefreshTime,
				app::getInstagramLastRefreshTime, app::getPX500LastRefreshTime, app::getImgurLastRefreshTime,
				app::getRedditLastRefreshTime);
		List<Supplier<String>> tiles = Arrays.asList(app::getFlickrNavHomeTriggerImageURL,
				app::getInstagramNavHomeTriggerImageURL, app::getPX500NavHomeTriggerImageURL,
				app::getImgurNavHomeTriggerImageURL, app::getRedditNavHomeTriggerImageURL);
		for (int s = 0; s < 5; s++) {
			ShowPhotoActivity activity = open(s);
			int list = lists[s];
			// The fifth image of the first row marks that row as fully shown.
			TestSupport.waitUntil(() -> adapter(activity, list) != null
					&& activity.findViewById(R.id.show_photo_list_item_first_image_5_iv) != null);
			assertRequested(requests[s]);
			List<Photo> photos = photos(sources[s]);
			assertEquals(8, photos.size());
			for (int i = 0; i < 8; i++) {
				assertEquals("Photo " + i, photos.get(i).getTitle());
			}
			// 8 photos: the first page shows 5, the other 3 wait for a full page of 8
			assertEquals(1, adapter(activity, list).getCount());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.show_photo_list_item_first_image_5_iv).getVisibility());
			assertNotNull(times.get(s).get());
			// The first photo's small URL becomes the source's home tile image.
			assertNotNull(photos.get(0).getUrlForSmall());
			assertEquals(photos.get(0).getUrlForSmall(), tiles.get(s).get());
			// opened again in the same process, it shows page 1 once, not after the photos shown before.
			// With a refresh time stored it loads from the cache and then starts an auto refresh, due at
			// once on Robolectric's clock (Instagram's keeps one batch of 5). Not made visible, which
			// runs the main looper, and stepped one message at a time, the list is read as that first
			// load left it.
			ShowPhotoActivity again = controller(s).create().start().resume().get();
			TestSupport.stepUntil(() -> adapter(again, list) != null);
			// Still 8: reopening with a cache must not add the photos again.
			assertEquals(8, photos(sources[s]).size());
		}
	}

	@Test
	public void facebookSignInStoresTokenAndLoadsAlbumsUntilFivePhotos() throws Exception {
		ShowPhotoActivity activity = open(5);
		View access = activity.findViewById(R.id.show_photo_facebook_access_container_ll);
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.show_photo_facebook_access_container_ll);
		assertTrue(page instanceof FacebookAccessFragment);
		assertEquals(View.VISIBLE, access.getVisibility());
		// No Facebook call may happen before sign-in.
		assertTrue(stub.requests().stream().noneMatch(line -> line.contains("graph.facebook.com")));

		page.getView().findViewById(R.id.authButton).performClick();
		// The click stores the token at once, with no wait needed.
		String token = TSIApp.getFacebookAccessToken();
		assertNotNull(token);
		assertEquals(View.GONE, access.getVisibility());
		TestSupport.waitUntil(() -> adapter(activity, R.id.show_photo_facebook_photo_list_lv) != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.show_photo_facebook_photo_list_lv).getVisibility());
		// albums hold 3 photos each: the second album brings the list to 5 or more, the third is left
		List<Photo> photos = photos("facebook");
		// Two albums of 3 give 6 photos.
		assertEquals(6, photos.size());
		assertEquals("Photo 5", photos.get(5).getTitle());
		// Each Graph request carries the stored token.
		assertRequested("GET graph.facebook.com /me/albums?access_token=" + token + "&");
		assertRequested("GET graph.facebook.com /900001/photos?access_token=" + token + "&");
		assertRequested("GET graph.facebook.com /900002/photos?access_token=" + token + "&");
		assertTrue(stub.requests().stream().noneMatch(line -> line.contains("/900003/")));
		assertNotNull(app.getFacebookLastRefreshTime());
		assertEquals(photos.get(0).getUrlForSmall(), app.getFacebookNavHomeTriggerImageURL());
		// A reopened Facebook screen reuses the held token and its 6 photos without appending.
		ShowPhotoActivity again = open(5);
		TestSupport.waitUntil(() -> adapter(again, R.id.show_photo_facebook_photo_list_lv) != null);
		assertEquals(6, photos("facebook").size());
	}

	@Test
	public void withTokenHeldNoSignInPageIsAddedAndAlbumsLoad() throws Exception {
		// A token is already stored, so the screen must skip the sign-in page.
		TSIApp.setFacebookAccessToken("held");
		ShowPhotoActivity activity = open(5);
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.show_photo_facebook_access_container_ll));
		TestSupport.waitUntil(() -> adapter(activity, R.id.show_photo_facebook_photo_list_lv) != null);
		assertRequested("GET graph.facebook.com /me/albums?access_token=held&");
	}

	@Test
	public void recreatedActivitySignsInThroughRestoredPage() throws Exception {
		ActivityController<ShowPhotoActivity> controller = controller(5).setup();
		// Recreation destroys the activity and restores its fragments from saved state.
		controller.recreate();
		ShowPhotoActivity activity = controller.get();
		ViewGroup access = (ViewGroup) activity.findViewById(R.id.show_photo_facebook_access_container_ll);
		// A single child shows that the restored access page was not added a second time.
		assertEquals(1, access.getChildCount());
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.show_photo_facebook_access_container_ll);
		// The restored page's button must still sign in and hide the container.
		page.getView().findViewById(R.id.authButton).performClick();
		assertEquals(View.GONE, access.getVisibility());
		TestSupport.waitUntil(() -> adapter(activity, R.id.show_photo_facebook_photo_list_lv) != null);
	}

	@Test
	public void tabBarAndSwipeSelectAndLoadEachSourceOnce() throws Exception {
		ShowPhotoActivity activity = open(0);
		TestSupport.waitUntil(() -> adapter(activity, R.id.show_photo_flickr_photo_list_lv) != null);
		View content = activity.findViewById(R.id.show_photo_photo_container_chsv);
		// One source page is one content width wide, so the scroll position divided by the width
		// gives the page index.
		int width = content.getWidth();
		activity.findViewById(R.id.show_photo_tab_bar_instagram_trigger_rl).performClick();
		assertSelected(activity, 1);
		TestSupport.waitUntil(() -> adapter(activity, R.id.show_photo_instagram_photo_list_lv) != null);
		settle(content);
		assertEquals(width, content.getScrollX());

		// A leftward drag of 0.9 of the width moves to the next page, 500px.
		swipe(content, -0.9f * width);
		settle(content);
		assertEquals(2 * width, content.getScrollX());
		assertSelected(activity, 2);
		TestSupport.waitUntil(() -> adapter(activity, R.id.show_photo_px500_photo_list_lv) != null);
		// The same drag to the right returns to Instagram.
		swipe(content, 0.9f * width);
		settle(content);
		assertEquals(width, content.getScrollX());
		assertSelected(activity, 1);

		// a second selection starts no second first load: its spinner stays hidden
		activity.findViewById(R.id.show_photo_tab_bar_px500_trigger_rl).performClick();
		assertSelected(activity, 2);
		assertEquals(View.GONE, activity.findViewById(R.id.show_photo_px500_photo_list_pb_ll).getVisibility());
		settle(content);
		assertEquals(2 * width, content.getScrollX());
		// One first request each for Instagram and 500px after all the moves.
		assertEquals(1, stub.requests().stream().filter(line -> line.contains("/v1/media/popular")).count());
		assertEquals(1, stub.requests().stream().filter(line -> line.contains("/v1/photos?")).count());
	}

	@Test
	public void backArrowAndTopIconFinish() throws Exception {
		// Both the back arrow and the top icon must finish the activity.
		for (int id : new int[] { R.id.show_photo_go_back_iv, R.id.show_photo_top_icon_iv }) {
			ShowPhotoActivity activity = open(0);
			activity.findViewById(id).performClick();
			assertTrue(activity.isFinishing());
		}
	}

	private void assertRequested(String prefix) {
		// The prefix doubles as the failure message.
		assertTrue(prefix, stub.requests().stream().anyMatch(line -> line.startsWith(prefix)));
	}

	private static void assertSelected(ShowPhotoActivity activity, int tab) {
		int[] lines = { R.id.show_photo_tab_bar_flickr_selected_line_ll,
				R.id.show_photo_tab_bar_instagram_selected_line_ll, R.id.show_photo_tab_bar_px500_selected_line_ll,
				R.id.show_photo_tab_bar_imgur_selected_line_ll, R.id.show_photo_tab_bar_reddit_selected_line_ll,
				R.id.show_photo_tab_bar_facebook_selected_line_ll };
		for (int i = 0; i < 6; i++) {
			// Exactly the given tab's underline shows.
			assertEquals(i == tab ? View.VISIBLE : View.GONE, activity.findViewById(lines[i]).getVisibility());
		}
	}

	/** Lets the scroller snap to its page 200 ms after the finger lifts, then draws a frame to end the animation. */
	private static void settle(View view) {
		// 600 ms covers the 200 ms snap delay with room for the scroll itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View root = view.getRootView();
		// Drawing runs computeScroll, which ends the animation. createBitmap throws if the root
		// has zero width or height.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A finger dragged across the view by dx pixels, held still and lifted (a drag, not a fling). */
	private static void swipe(View view, float dx) {
		long down = SystemClock.uptimeMillis();
		// The drag starts near the edge it moves away from, so 0.9 of the width stays inside the
		// view; for example, dx of −0.9w goes from 0.95w to 0.05w.
		float x = dx < 0 ? view.getWidth() * 0.95f : view.getWidth() * 0.05f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 30 ms apart, each covering a tenth of dx.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		}
		// Held at the end point until 550 ms and lifted at 600 ms, so the measured velocity is
		// near zero and the gesture counts as a drag, not a fling.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 550, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
