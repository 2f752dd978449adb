package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvetro.pixelverse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import photoservices.PhotoServicesStub;

/** ShowSinglePhotoActivity: one photo from its extras, full screen, back. */
@RunWith(RobolectricTestRunner.class)
public class ShowSinglePhotoActivityTest {
	/**
	 * Started in setUp on 30 photos, so photo 1 exists in the catalogue.
	 */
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

	private static String text(ShowSinglePhotoActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsExtrasFetchesFlickrDescriptionAndMagnifierShowsPhotoURL2FullScreen() throws Exception {
		// photo 1 of the catalogue: Flickr id 100002, its images as the Imgur host serves them
		String image = "i.imgur.com/" + Integer.toString(100002, 36);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowSinglePhotoActivity.class)
				.putExtra("DataSourceType", 0).putExtra("PhotoID", "100002")
				.putExtra("PhotoURL", "http://" + image + "m.png").putExtra("PhotoURL2", "http://" + image + "h.png")
				.putExtra("PhotoTitle", "Photo 1").putExtra("OwnerName", "owner1")
				.putExtra("PhotoDesc", "given").putExtra("PhotoDescBackgroundColor", 0xFF669900);
		ShowSinglePhotoActivity activity = Robolectric.buildActivity(ShowSinglePhotoActivity.class, intent).setup().get();
		assertEquals("Photo 1", text(activity, R.id.show_single_photo_top_desc_title_tv));
		assertEquals("Photo 1", text(activity, R.id.show_single_photo_bottom_desc_title_tv));
		assertEquals("owner1", text(activity, R.id.show_single_photo_top_desc_owner_name_tv));
		// The int extra is read as an ARGB colour for the top panel's background.
		assertEquals(0xFF669900, ((ColorDrawable) activity.findViewById(R.id.show_single_photo_top_desc_ll)
				.getBackground()).getColor());
		View magnifier = activity.findViewById(R.id.show_single_photo_magnifier_iv);
		// Both conditions in one wait, since the description and the magnifier arrive through
		// separate steps.
		TestSupport.waitUntil(() -> "Description 1".equals(text(activity, R.id.show_single_photo_bottom_desc_desc_tv))
				&& magnifier.getVisibility() == View.VISIBLE);
		assertTrue(((ImageView) activity.findViewById(R.id.show_single_photo_image_iv)).getDrawable() instanceof BitmapDrawable);

		magnifier.performClick();
		// Robolectric records started activities instead of launching them, so the next one has to
		// be built by hand from this intent.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowSinglePhotoFullScreenActivity.class.getName(), started.getComponent().getClassName());
		ShowSinglePhotoFullScreenActivity full = Robolectric
				.buildActivity(ShowSinglePhotoFullScreenActivity.class, started).setup().get();
		View large = full.findViewById(R.id.show_single_photo_full_screen_image_for_large_iv);
		TestSupport.waitUntil(() -> large.getVisibility() == View.VISIBLE);
		// The request log holds entries like "GET i.imgur.com /...h.png", so replacing the one "/"
		// with " /" builds that form from the image path.
		assertTrue(stub.requests().contains("GET " + image.replace("/", " /") + "h.png"));
	}

	@Test
	public void backArrowAndTopIconFinishIt() {
		for (int id : new int[] { R.id.show_single_photo_go_back_iv, R.id.show_single_photo_top_icon_iv }) {
			// Built with no extras at all; both clicks must finish it all the same.
			ShowSinglePhotoActivity activity = Robolectric.buildActivity(ShowSinglePhotoActivity.class).setup().get();
			activity.findViewById(id).performClick();
			assertTrue(activity.isFinishing());
		}
	}
}
