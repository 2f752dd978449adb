/*
 * Drives ImageViewGestureSupported inside the full-screen layout. load() sets a bitmap and calls
 * layoutCenter as the image loader does, show() attaches the layout and lets it lay out, and
 * imageRect() maps the image's bounds through the view's current image matrix. The first test
 * checks a centred fit both when the image is set before layout and when it is set after. The
 * second drags with one finger and pinches with two, then compares the resulting matrices.
 */
package cn.bratatro.tsi.imageview2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import cn.bratatro.tsi.TestSupport;

import com.alvetro.pixelverse.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The full-screen image view: centred fit on load, one-finger drag, two-finger pinch. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewGestureSupportedTest {
	private Activity activity;
	private ImageViewGestureSupported view;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Inflated with no parent, so the view has no size until show() attaches its parent.
		View screen = activity.getLayoutInflater().inflate(R.layout.show_single_photo_full_screen, null);
		view = (ImageViewGestureSupported) screen.findViewById(R.id.show_single_photo_full_screen_image_for_small_iv);
	}

	private void show() {
		// The view's parent is the layout's root, which becomes the whole content.
		activity.setContentView((View) view.getParent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where the matrix puts a w x h image. */
	private RectF imageRect(int w, int h) {
		RectF rect = new RectF(0, 0, w, h);
		view.getImageMatrix().mapRect(rect);
		return rect;
	}

	private void assertFitsCentred(RectF rect) {
		// Equal margins make left + right equal the view width: a 480-wide view with the image
		// from 0 to 480 sums to 480.
		assertEquals(view.getWidth(), rect.left + rect.right, 0.5f);
		assertEquals(view.getHeight(), rect.top + rect.bottom, 0.5f);
		// The fitted image must not start above or left of the view.
		assertEquals(true, rect.left >= -0.5f && rect.top >= -0.5f);
		// At least one side must fill the view, meaning the image was scaled to fit rather than
		// left at its own size.
		assertEquals(true, Math.abs(rect.width() - view.getWidth()) < 0.5f || Math.abs(rect.height() - view.getHeight()) < 0.5f);
	}

	/** As the image loader and DefaultTSIImageLoadingListener do on load. */
	private void load(int w, int h) {
		view.setImageBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		view.layoutCenter(w, h);
	}

	@Test
	public void layoutCenterFitsAndCentresBeforeAndAfterLayout() {
		// Called before show(), while the view still has no width or height.
		load(640, 480);
		show();
		assertFitsCentred(imageRect(640, 480));
		// A tall image set after layout must fit by height instead.
		load(100, 1000);
		assertFitsCentred(imageRect(100, 1000));
	}

	@Test
	public void dragMovesAndPinchZoomsAroundFingers() {
		load(640, 480);
		show();
		RectF start = imageRect(640, 480);
		view.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_DOWN, 50, 50));
		view.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_MOVE, 65, 70));
		// Two moves from (50, 50) to (80, 90), which should shift the image by 30 and 40.
		view.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_MOVE, 80, 90));
		view.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_UP, 80, 90));
		RectF dragged = imageRect(640, 480);
		assertEquals(start.left + 30, dragged.left, 0.01f);
		assertEquals(start.top + 40, dragged.top, 0.01f);

		// fingers 100 px apart around (150, 200) spread to 200 px: twice the size, (150, 200) stays put
		Matrix before = new Matrix(view.getImageMatrix());
		view.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_DOWN, 100, 200));
		// The second finger's index 1 is packed into the action bits, as Android does for
		// POINTER_DOWN.
		view.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		// Fingers go from 100 apart to 200 apart while their midpoint stays at (150, 200).
		view.dispatchTouchEvent(TestSupport.touchEvent(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		RectF zoomed = imageRect(640, 480);
		assertEquals(2 * dragged.width(), zoomed.width(), 0.01f);
		Matrix inverse = new Matrix();
		before.invert(inverse);
		float[] point = { 150, 200 };
		// Mapping with the old inverse gives the image point under (150, 200); the new matrix must
		// put it back at the same spot.
		inverse.mapPoints(point);
		view.getImageMatrix().mapPoints(point);
		assertEquals(150, point[0], 0.01f);
		assertEquals(200, point[1], 0.01f);
	}
}
