/*
 * Tests the photo pager, ShowSinglePhotoActivity2, reached by tapping a photo in a source's list.
 * openPager drives a ShowPhotoActivity until its second photo is tappable, checks the intent that
 * the tap starts, and builds the pager from that same intent. page and text find a built pager
 * page by its title and read its TextViews. The pager works on the list's photos and list view
 * through TSIApp's shared getters, so paging near the end grows that shared list. The tests cover
 * fetched details per source, when loading more fires, and a recycled list row that must drop its
 * old photos.
 */
package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.facebook.FacebookAccessFragment;
import cn.bratatro.tsi.object.Photo;
import cn.bratatro.tsi.xlistview.XListView;

import com.alvetro.pixelverse.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import photoservices.PhotoServicesStub;

/** The photo pager opened from a source's list. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPagerTest {
	/**
	 * List view ids indexed by source number, Flickr 0 through Facebook 5.
	 */
	private static final int[] LISTS = { R.id.show_photo_flickr_photo_list_lv, R.id.show_photo_instagram_photo_list_lv,
			R.id.show_photo_px500_photo_list_lv, R.id.show_photo_imgur_photo_list_lv,
			R.id.show_photo_reddit_photo_list_lv, R.id.show_photo_facebook_photo_list_lv };
	private PhotoServicesStub stub;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		stub = TestSupport.startServices(30);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServices(stub);
	}

	/** Opens the source's list, taps its second photo once shown and starts the pager it asks for. */
	static ShowSinglePhotoActivity2 openPager(int source) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoActivity.class);
		intent.putExtra("DataSourceType", source);
		ShowPhotoActivity list = Robolectric.buildActivity(ShowPhotoActivity.class, intent).setup().get();
		// Facebook's list loads only after sign-in, so its access page's button is clicked first.
		if (source == 5) {
			Fragment access = list.getSupportFragmentManager().findFragmentById(R.id.show_photo_facebook_access_container_ll);
			((FacebookAccessFragment) access).getView().findViewById(R.id.authButton).performClick();
		}
		View listView = list.findViewById(LISTS[source]);
		// A row is tappable only once its photos are bound, which sets the listener. Waiting only
		// for the view's existence would tap an unbound image.
		TestSupport.waitUntil(() -> {
			View photo = listView.findViewById(R.id.show_photo_list_item_first_image_2_iv);
			return photo != null && photo.hasOnClickListeners();
		});
		listView.findViewById(R.id.show_photo_list_item_first_image_2_iv).performClick();
		// The tap starts the pager through an intent that Robolectric records instead of
		// launching.
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(ShowSinglePhotoActivity2.class.getName(), started.getComponent().getClassName());
		assertEquals(source, started.getIntExtra("DataSourceType", -1));
		// Index 1 is the second photo, titled "Photo 1" by the stub.
		assertEquals(1, started.getIntExtra("PhotoIndex", -1));
		return Robolectric.buildActivity(ShowSinglePhotoActivity2.class, started).setup().get();
	}

	/** The pager's page showing the photo titled so. */
	static View page(ShowSinglePhotoActivity2 pager, String title) {
		// The ViewPager holds only the pages it has built (the current one and its neighbours), so
		// a title outside them gives null.
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.show_single_photo2_viewpager);
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			View page = viewPager.getChildAt(i);
			if (title.equals(text(page, R.id.show_single_photo_list_item_top_desc_title_tv))) {
				return page;
			}
		}
		return null;
	}

	static String text(View page, int id) {
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if the
		// page lacks it.
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedFlickrPhotoOpensPagerWithFetchedDetailsAndPagingLoadsMore() throws Exception {
		ShowSinglePhotoActivity2 pager = openPager(0);
		TSIApp app = (TSIApp) pager.getApplication();
		// The pager opens on the tapped photo's index.
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.show_single_photo2_viewpager)).getCurrentItem());
		View page = page(pager, "Photo 1");
		assertNotNull(page);
		// Details arrive from a fetch after the page is built, hence the wait.
		TestSupport.waitUntil(() -> "Description 1".equals(text(page, R.id.show_single_photo_list_item_bottom_desc_desc_tv))
				&& "owner1".equals(text(page, R.id.show_single_photo_list_item_top_desc_owner_name_tv))
				&& "101".equals(text(page, R.id.show_single_photo_list_item_top_desc_like_counter_tv))
				&& "201".equals(text(page, R.id.show_single_photo_list_item_top_desc_comments_counter_tv)));
		// Flickr pages show no dislike count.
		assertEquals(View.GONE, page.findViewById(R.id.show_single_photo_list_item_top_desc_dislike_counter_tv).getVisibility());
		// page 1 of 8 photos is near the end: the list loads Flickr's page 2
		TestSupport.waitUntil(() -> app.getSharedPhotoList().size() == 16);
	}

	@Test
	public void imgurAndRedditPagesShowDislikesAndImgurFacebookFetchMissingCounts() throws Exception {
		int[] counter = { R.id.show_single_photo_list_item_top_desc_like_counter_tv,
				R.id.show_single_photo_list_item_top_desc_comments_counter_tv,
				R.id.show_single_photo_list_item_top_desc_dislike_counter_tv };
		// Sources 3 to 5: Imgur, Reddit and Facebook. The app is reset each time so the shared
		// photo list starts empty.
		for (int source = 3; source <= 5; source++) {
			TestSupport.resetApp();
			ShowSinglePhotoActivity2 pager = openPager(source);
			View page = page(pager, "Photo 1");
			// Imgur fetches the comment count, Facebook likes and comments; Reddit's list has them all
			TestSupport.waitUntil(() -> "101".equals(text(page, counter[0])) && "201".equals(text(page, counter[1])));
			// Dislikes show for Imgur and Reddit; Facebook hides them.
			assertEquals(source == 5 ? View.GONE : View.VISIBLE, page.findViewById(counter[2]).getVisibility());
			if (source != 5) {
				assertEquals("301", text(page, counter[2]));
			}
			if (source == 3) {
				// Imgur's description goes into the photo only, for the page built next
				List<Photo> photos = ((TSIApp) pager.getApplication()).getSharedPhotoList();
				// Index 1 holds "Photo 1", the tapped photo.
				TestSupport.waitUntil(() -> "Description 1".equals(photos.get(1).getDesc()));
			}
		}
	}

	@Test
	public void loadMoreFiresOncePerApproachToTheEndAndRearmsFarFromIt() throws Exception {
		ShowSinglePhotoActivity2 pager = openPager(0);
		TSIApp app = (TSIApp) pager.getApplication();
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.show_single_photo2_viewpager);
		// The footer spinner of the list view the pager shares shows whether a load-more is
		// running.
		View loading = app.getSharedPhotoListView().findViewById(R.id.xlistview_footer_progressbar);
		// The first load-more, fired on opening, took the list from 8 to 16.
		TestSupport.waitUntil(() -> app.getSharedPhotoList().size() == 16);
		assertEquals(View.INVISIBLE, loading.getVisibility());
		// page 9 of 16 is near the end again, but the pager has not been more than 7 pages back from it
		viewPager.setCurrentItem(9, false);
		assertEquals(View.INVISIBLE, loading.getVisibility());
		// Page 3 is far enough back to re-arm the trigger, so going back to 9 fires it.
		viewPager.setCurrentItem(3, false);
		viewPager.setCurrentItem(9, false);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// A third batch of 8 makes 24.
		TestSupport.waitUntil(() -> app.getSharedPhotoList().size() == 24);
	}

	@Test
	public void aPageReusedForTheNextOneOpensOnlyItsOwnPhotos() throws Exception {
		// The Flickr list, built through the refresh test's helpers.
		ShowPhotoActivity list = ShowPhotoRefreshTest.controller(0).setup().get();
		XListView listView = ShowPhotoRefreshTest.list(list, 0);
		TestSupport.waitUntil(() -> listView.getAdapter() != null);
		// The footer click loads the next batch so that a second row appears.
		listView.findViewById(R.id.xlistview_footer_content).performClick();
		ListAdapter adapter = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		TestSupport.waitUntil(() -> adapter.getCount() == 2);
		// Built without a convertView, so this is a fresh second row.
		View secondPage = adapter.getView(1, null, listView);
		View photo = secondPage.findViewById(R.id.show_photo_list_item_image_1_iv);
		// Its first image becomes tappable once the second row's photos are bound.
		TestSupport.waitUntil(photo::hasOnClickListeners);
		// the list hands the second page's view on to the third page, whose images are still loading
		assertSame(secondPage, adapter.getView(2, secondPage, listView));
		// The row now stands for the third row, whose images are not bound yet, so the tap must
		// not open the second row's photo.
		photo.performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		TestSupport.waitUntil(photo::hasOnClickListeners);
		photo.performClick();
		// The first row shows photos 0 to 4 and the second shows 5 to 12, so the third row's first
		// image is photo 13.
		assertEquals(13, shadowOf(list).getNextStartedActivity().getIntExtra("PhotoIndex", -1));
	}
}
