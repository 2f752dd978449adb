/*
 * Tests that open the photo pager through PhotoPagerTest, take the page titled Photo 1 and its
 * photo from TSIApp's shared list, and check two paths from that page. Tapping the image starts
 * the full-screen activity, which loads the small, medium and large images in turn and lets the
 * large one be dragged and pinched. Tapping the share icon shows a chooser of apps registered for
 * image sends and starts the one picked with the cached file. Request order is read from the
 * service's request log.
 */
package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.bratatro.tsi.common.ShareAppChooserDialog;
import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.imageview2.ImageViewGestureSupported;
import cn.bratatro.tsi.object.Photo;

import com.alvetro.pixelverse.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import photoservices.PhotoServicesStub;

/** The pager's photo in full screen, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAndShareTest {
	private PhotoServicesStub stub;
	private ShowSinglePhotoActivity2 pager;
	private View page;
	private Photo photo;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		stub = TestSupport.startServices(30);
		pager = PhotoPagerTest.openPager(0);
		page = PhotoPagerTest.page(pager, "Photo 1");
		// The test treats index 1 of the shared list as the photo on that page; every URL check
		// below depends on the two matching.
		photo = ((TSIApp) pager.getApplication()).getSharedPhotoList().get(1);
		// the page takes taps once its small image is shown
		View small = page.findViewById(R.id.show_single_photo_list_item_thumbnail_iv);
		TestSupport.waitUntil(small::hasOnClickListeners);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServices(stub);
	}

	/** The stand-in's log line of a GET of the URL. */
	private static String get(String url) {
		return "GET " + url.replaceFirst("^https?://", "").replaceFirst("/", " /");
	}

	private static float[] values(ImageView view) {
		// getValues fills nine values in row order, which the tests index with constants such as
		// MTRANS_X and MSCALE_X.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	/** An app whose activity takes shared images. */
	private ComponentName install(String packageName) throws Exception {
		ComponentName app = new ComponentName(packageName, packageName + ".SendActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(pager.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(pager.getPackageManager()).addIntentFilterForActivity(app, filter);
		return app;
	}

	/** Opens the share dialog and picks the app of the package. */
	private Intent shareWith(String packageName) {
		page.findViewById(R.id.show_single_photo_list_item_top_desc_share_trigger_iv).performClick();
		ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.share_app_chooser_dialog_app_list_lv);
		// Clicks the row whose app matches the package. getNextStartedActivity then returns the
		// intent that click started.
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			if (packageName.equals(((ResolveInfo) apps.getAdapter().getItem(i)).activityInfo.packageName)) {
				shadowOf(apps).performItemClick(i);
			}
		}
		return shadowOf(pager).getNextStartedActivity();
	}

	@Test
	public void tappedImageOpensFullScreenSmallThenMediumThenLargeWithDragAndPinch() throws Exception {
		page.findViewById(R.id.show_single_photo_list_item_thumbnail_iv).performClick();
		// The started intent is recorded but not run, so the full-screen activity is built by hand
		// from it.
		Intent started = shadowOf(pager).getNextStartedActivity();
		assertEquals(ShowSinglePhotoFullScreenActivity.class.getName(), started.getComponent().getClassName());
		ShowSinglePhotoFullScreenActivity full = Robolectric
				.buildActivity(ShowSinglePhotoFullScreenActivity.class, started).setup().get();
		ImageView small = (ImageView) full.findViewById(R.id.show_single_photo_full_screen_image_for_small_iv);
		ImageView medium = (ImageView) full.findViewById(R.id.show_single_photo_full_screen_image_for_medium_iv);
		ImageViewGestureSupported large = (ImageViewGestureSupported) full
				.findViewById(R.id.show_single_photo_full_screen_image_for_large_iv);
		// The large view becoming visible marks the end of the chain of loads.
		TestSupport.waitUntil(() -> large.getVisibility() == View.VISIBLE);
		// each size replaces the one before
		assertEquals(View.GONE, small.getVisibility());
		assertEquals(View.GONE, medium.getVisibility());
		assertTrue(small.getDrawable() instanceof BitmapDrawable);
		assertTrue(medium.getDrawable() instanceof BitmapDrawable);
		assertTrue(large.getDrawable() instanceof BitmapDrawable);
		List<String> requests = stub.requests();
		int s = requests.indexOf(get(photo.getUrlForSmall()));
		int m = requests.indexOf(get(photo.getUrlForMedium()));
		int l = requests.indexOf(get(photo.getUrlForLarge()));
		// indexOf gives each URL's first request. s >= 0 shows small was fetched, and strictly
		// growing positions show small came before medium and medium before large; a missing URL
		// gives -1 and fails the check.
		assertTrue(requests.toString(), 0 <= s && s < m && m < l);

		// one finger drags the large image, two pinch it
		float[] before = values(large);
		large.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_DOWN, 100, 100));
		large.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_MOVE, 150, 130));
		large.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_UP, 150, 130));
		float[] dragged = values(large);
		// The finger moves from (100,100) to (150,130), so the translation grows by exactly 50 and
		// 30.
		assertEquals(before[Matrix.MTRANS_X] + 50, dragged[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 30, dragged[Matrix.MTRANS_Y], 0.01);
		large.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_DOWN, 100, 100));
		// A second finger is added at index 1 while the fingers are 100 px apart. The move puts
		// them 200 px apart about the same midpoint (150,100), so the scale doubles.
		large.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100));
		large.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		// Compared with dragged, because the pinch starts from the matrix the drag left behind.
		assertEquals(dragged[Matrix.MSCALE_X] * 2, values(large)[Matrix.MSCALE_X], 0.01);
	}

	@Test
	public void shareIconListsImageAppsAndPickingOneSendsTheCachedFile() throws Exception {
		install("org.example.gallery");
		View share = page.findViewById(R.id.show_single_photo_list_item_top_desc_share_trigger_iv);

		share.performClick();
		ShareAppChooserDialog dialog = (ShareAppChooserDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView apps = (ListView) dialog.findViewById(R.id.share_app_chooser_dialog_app_list_lv);
		// Only one app was registered for image sends, and the chooser lists exactly that one.
		assertEquals(1, apps.getAdapter().getCount());
		shadowOf(apps).performItemClick(0);
		Intent sent = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("org.example.gallery", sent.getPackage());
		assertEquals("image/*", sent.getType());
		// The stream must be the disc-cache file for the small URL, and the text must contain that
		// URL.
		File cached = ImageLoader.getInstance().getDiscCache().get(photo.getUrlForSmall());
		assertEquals(Uri.fromFile(cached), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(photo.getUrlForSmall()));
		// Picking an app dismisses the chooser.
		assertFalse(dialog.isShowing());

		// without the cached file nothing opens
		assertTrue(cached.delete());
		share.performClick();
		// Once the file is deleted, a tap opens no new dialog (the count stays at the earlier one)
		// and starts nothing.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(pager).getNextStartedActivity());
	}

	@Test
	public void googlePlusGetsItsPackageAndGmailItsActivityWithTheFileAsAnImage() throws Exception {
		install("com.google.android.apps.plus");
		ComponentName gmail = install("com.google.android.gm");
		// Both apps must receive this same cached file.
		Uri cached = Uri.fromFile(ImageLoader.getInstance().getDiscCache().get(photo.getUrlForSmall()));

		Intent sent = shareWith("com.google.android.apps.plus");
		// For this package the intent is addressed by package name only.
		assertEquals("com.google.android.apps.plus", sent.getPackage());
		assertEquals("image/*", sent.getType());
		assertEquals(cached, sent.getParcelableExtra(Intent.EXTRA_STREAM));

		sent = shareWith("com.google.android.gm");
		// For this package the intent names the exact component instead.
		assertEquals(gmail, sent.getComponent());
		assertEquals("image/*", sent.getType());
		assertEquals(cached, sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
