/*
 * Tests the image path as the app configures it. displayImage or loadImage hand a URI to the
 * loader, which downloads it from the services started in setUp, stores the file in the disc cache
 * and the bitmap in memory, and reports through DefaultTSIImageLoadingListener. Every listener
 * gets the same progress view, and tests wait until it becomes GONE. The last test calls the
 * file-name generator directly.
 */
package cn.bratatro.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import cn.bratatro.tsi.common.DefaultTSIImageLoadingListener;
import cn.bratatro.tsi.common.ITSIImageOnLoadingCompleteListener;
import cn.bratatro.tsi.common.TSIImageLoaderFileNameGenerator;

import com.alvetro.pixelverse.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import photoservices.PhotoServicesStub;

/**
 * Images through the loader as TSIApp sets it up (ExtendedImageDownloader, disc cache
 * named by TSIImageLoaderFileNameGenerator, memory cache) and DefaultTSIImageLoadingListener.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {
	/** The first catalogue photo's Imgur image, as the Imgur answers give it. */
	private static final String URL = "http://i.imgur.com/255tl.png";

	private PhotoServicesStub stub;
	private Application app;
	/**
	 * Bitmaps passed to onLoadingComplete, in call order. An empty list after a wait means there
	 * was no completion.
	 */
	private final List<Bitmap> completed = new ArrayList<Bitmap>();
	private View progress;

	@Before
	public void setUp() throws Exception {
		stub = TestSupport.startServices(2);
		app = RuntimeEnvironment.getApplication();
		progress = new View(app);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServices(stub);
	}

	/** The app's listener, recording completions and whether they come on the main thread. */
	private DefaultTSIImageLoadingListener listener(ImageView view) {
		return new DefaultTSIImageLoadingListener(app, view, progress, new ITSIImageOnLoadingCompleteListener() {
			@Override
			public void onLoadingComplete(ImageView imageView, Bitmap bitmap) {
				// Fails the test if completion is reported off the main thread.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				completed.add(bitmap);
			}
		});
	}

	private static File discFile(String url) {
		// Looked up under Uri.encode of the URL, with the listed characters left as they are.
		// Returns null while nothing is cached, which the tests check both before a download and
		// after a failed one.
		return ImageLoader.getInstance().getDiscCache().get(Uri.encode(url, "@#&=*+-_.,:!?()/~'%"));
	}

	private int requestsFor(String path) {
		// Counts request-log entries for one path on i.imgur.com, so a repeated fetch would show
		// as a count above 1.
		return Collections.frequency(stub.requests(), "GET i.imgur.com " + path);
	}

	@Test
	public void displayDownloadsOnceCachesOnDiscAndInMemory() throws Exception {
		// The URL must start uncached, or the single request counted below would not prove that a
		// download happened.
		assertNull(discFile(URL));
		ImageView first = new ImageView(app);
		ImageLoader.getInstance().displayImage(URL, first, listener(first));
		TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);

		assertEquals(1, completed.size());
		// The listener receives the very bitmap the view shows.
		assertSame(completed.get(0), ((BitmapDrawable) first.getDrawable()).getBitmap());
		File file = discFile(URL);
		assertNotNull(file);
		// The .png suffix comes from the file-name generator keeping the URI's extension.
		assertTrue(file.getName().endsWith(".png"));
		assertEquals(1, requestsFor("/255tl.png"));

		// a second view of the same size is served from memory at once, with no request
		ImageView second = new ImageView(app);
		ImageLoader.getInstance().displayImage(URL, second, listener(second));
		// Checked with no wait, so completion must have run synchronously inside displayImage.
		assertEquals(2, completed.size());
		assertNotNull(second.getDrawable());
		// and so is loadImage, which has no view
		progress.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().loadImage(app, URL, null, listener(null));
		TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
		// Still one request after three loads of the same URL.
		assertEquals(1, requestsFor("/255tl.png"));
	}

	@Test
	public void emptyUriShowsPlaceholderWithoutRequest() {
		ImageView view = new ImageView(app);
		ImageLoader.getInstance().displayImage("", view, listener(view));
		// getCreatedFromResId tells which resource the shown drawable was built from.
		assertEquals(R.drawable.ic_launcher, shadowOf(view.getDrawable()).getCreatedFromResId());
		assertTrue(stub.requests().isEmpty());
	}

	@Test
	public void failingUrlCallsOnLoadingFailed() throws Exception {
		String missing = "http://i.imgur.com/zzzzzl.png";
		ImageView view = new ImageView(app);
		ImageLoader.getInstance().displayImage(missing, view, listener(view));
		TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
		assertEquals(1, requestsFor("/zzzzzl.png"));
		assertTrue(completed.isEmpty());
		// A failed load leaves no completion, no drawable and no disc file. The URL was requested
		// exactly once, with no retry.
		assertNull(view.getDrawable());
		assertNull(discFile(missing));
	}

	@Test
	public void fileNameIsStablePerUriAndKeepsExtension() {
		TSIImageLoaderFileNameGenerator names = new TSIImageLoaderFileNameGenerator();
		String jpg = names.generate("http://farm1.staticflickr.com/7000/100001_ab_m.jpg");
		// The same URI always gives the same name, and a URI differing in one letter gives a
		// different one.
		assertEquals(jpg, names.generate("http://farm1.staticflickr.com/7000/100001_ab_m.jpg"));
		assertNotEquals(jpg, names.generate("http://farm1.staticflickr.com/7000/100001_ab_z.jpg"));
		// 32 lowercase hex digits followed by the kept extension.
		assertTrue(jpg.matches("[0-9a-f]{32}\\.jpg"));
		// The query ?1 is dropped before the extension is read.
		assertTrue(names.generate("http://i.imgur.com/255tl.png?1").endsWith(".png"));
		// The last segment, picture, has no dot, so the name is the bare hash.
		assertFalse(names.generate("https://graph.facebook.com/100001/picture").contains("."));
	}
}
