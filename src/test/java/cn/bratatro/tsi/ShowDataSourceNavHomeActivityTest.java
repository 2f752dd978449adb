/*
 * Tests the home screen that the app's launcher intent opens. The test resolves that activity from
 * the package manager instead of naming it. The first test checks that all six tiles are square,
 * sized from the screen, and show either the stored tile image or the source's icon. The second
 * test taps every tile and checks that each one starts ShowPhotoActivity with its source number.
 * It then opens the Reddit intent and checks that Reddit's tab is underlined, loaded and scrolled
 * into view.
 */
package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.bratatro.tsi.common.TSIApp;

import com.alvetro.pixelverse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import photoservices.PhotoServicesStub;

/** The home screen the launcher opens, and its tiles opening a source. */
@RunWith(RobolectricTestRunner.class)
public class ShowDataSourceNavHomeActivityTest {
	/**
	 * Tile, container and icon arrays are all indexed by source number, Flickr 0 through Facebook
	 * 5.
	 */
	private static final int[] TILES = { R.id.show_data_source_nav_home_flickr_trigger_iv,
			R.id.show_data_source_nav_home_instagram_trigger_iv, R.id.show_data_source_nav_home_px500_trigger_iv,
			R.id.show_data_source_nav_home_imgur_trigger_iv, R.id.show_data_source_nav_home_reddit_trigger_iv,
			R.id.show_data_source_nav_home_facebook_trigger_iv };
	private static final int[] CONTAINERS = { R.id.show_data_source_nav_home_flickr_trigger_container_ll,
			R.id.show_data_source_nav_home_instagram_trigger_container_ll,
			R.id.show_data_source_nav_home_px500_trigger_container_ll,
			R.id.show_data_source_nav_home_imgur_trigger_container_ll,
			R.id.show_data_source_nav_home_reddit_trigger_container_ll,
			R.id.show_data_source_nav_home_facebook_trigger_container_ll };
	private static final int[] ICONS = { R.drawable.flickr_nav_icon, R.drawable.instagram_nav_icon,
			R.drawable.px500_nav_icon, R.drawable.imgur_nav_icon, R.drawable.reddit_nav_icon,
			R.drawable.facebook_nav_icon };

	private PhotoServicesStub stub;
	private TSIApp app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		stub = TestSupport.startServices(8);
		app = (TSIApp) RuntimeEnvironment.getApplication();
		// a user's taps put the screen in touch mode, where lists take no focus
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServices(stub);
	}

	/**
	 * Whatever the manifest marks as the launcher activity is built, so the test checks the real
	 * entry point. asSubclass throws if the launcher activity is not an Activity.
	 */
	private Activity launch() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
	}

	@Test
	public void launcherShowsSixScreenSizedTilesWithStoredImageOrIcon() throws Exception {
		// Only Imgur gets a stored tile image, so its tile must fetch that image while the others
		// keep their icons.
		app.setImgurNavHomeTriggerImageURL("http://i.imgur.com/255tm.png");
		Activity home = launch();
		assertTrue(home instanceof ShowDataSourceNavHomeActivity);

		DisplayMetrics dm = new DisplayMetrics();
		home.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The width term is integer arithmetic and is truncated before the float subtraction. For
		// example, a 320 by 470 screen at density 1 gives (470 − 136 − 120) / 3 = 71.33, cast to
		// 71.
		int edge = (int) ((dm.heightPixels - dm.widthPixels * 342 / 800 - 120 * dm.density) / 3);
		// Guards against a screen so short that the formula gives no size at all.
		assertTrue(edge > 0);
		ImageView imgur = (ImageView) home.findViewById(TILES[3]);
		// Waits until the downloaded image has replaced the placeholder. The width of 64 is what
		// the test expects of the stub's image.
		TestSupport.waitUntil(() -> imgur.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) imgur.getDrawable()).getBitmap().getWidth() == 64);
		for (int i = 0; i < 6; i++) {
			LinearLayout.LayoutParams size = (LinearLayout.LayoutParams) home.findViewById(CONTAINERS[i])
					.getLayoutParams();
			assertEquals(edge, size.width);
			assertEquals(edge, size.height);
			ImageView tile = (ImageView) home.findViewById(TILES[i]);
			assertEquals(View.VISIBLE, tile.getVisibility());
			// The Imgur tile shows the downloaded bitmap, so only the other tiles are checked
			// against their resource icons.
			if (i != 3) {
				assertEquals(ICONS[i], shadowOf(tile.getDrawable()).getCreatedFromResId());
			}
		}
		// The tile image came from the stub, so it was fetched rather than bundled.
		assertTrue(stub.requests().contains("GET i.imgur.com /255tm.png"));
	}

	@Test
	public void tappingTileOpensItsSourceUnderlinedAndLoaded() throws Exception {
		Activity home = launch();
		Intent reddit = null;
		for (int i = 0; i < 6; i++) {
			// getNextStartedActivity consumes intents in order, so each click's intent is read
			// before the next click.
			home.findViewById(TILES[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(ShowPhotoActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(i, started.getIntExtra("DataSourceType", -1));
			if (i == 4) {
				reddit = started;
			}
		}
		ShowPhotoActivity photos = Robolectric.buildActivity(ShowPhotoActivity.class, reddit).setup().get();
		int[] lines = { R.id.show_photo_tab_bar_flickr_selected_line_ll,
				R.id.show_photo_tab_bar_instagram_selected_line_ll, R.id.show_photo_tab_bar_px500_selected_line_ll,
				R.id.show_photo_tab_bar_imgur_selected_line_ll, R.id.show_photo_tab_bar_reddit_selected_line_ll,
				R.id.show_photo_tab_bar_facebook_selected_line_ll };
		for (int i = 0; i < 6; i++) {
			// Only the opened source's underline shows; the other five are GONE.
			assertEquals(i == 4 ? View.VISIBLE : View.GONE, photos.findViewById(lines[i]).getVisibility());
		}
		ListView list = (ListView) photos.findViewById(R.id.show_photo_reddit_photo_list_lv);
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		assertTrue(stub.requests().contains("GET www.reddit.com /r/pics.json?limit=8"));
		View content = photos.findViewById(R.id.show_photo_photo_container_chsv);
		// Pages are one content width apart, so source 4 sits at four widths of scroll.
		assertEquals(4 * content.getWidth(), content.getScrollX());
	}
}
