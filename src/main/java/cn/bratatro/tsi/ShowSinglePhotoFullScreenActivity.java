/*
 * Shows one photo full screen by loading it in three passes, small then medium then large, each
 * into its own gesture-enabled view in the same layout. The photo comes from the application-wide
 * shared list at the index passed in the intent, or, when a single URL is passed, from a one-item
 * list built around that URL. Each pass is started from the completion callback given to the
 * loading listener of the pass before it. The same chain runs again from the shared list when the
 * configuration changes.
 */
package cn.bratatro.tsi;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import cn.bratatro.tsi.common.DefaultTSIImageLoadingListener;
import cn.bratatro.tsi.common.ITSIImageOnLoadingCompleteListener;
import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.imageview2.ImageViewGestureSupported;
import cn.bratatro.tsi.object.Photo;

import com.alvetro.pixelverse.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Collections;
import java.util.List;

/**
 * Full-screen view of one photo from the list shared through TSIApp, or of the image at "PhotoURL",
 * loaded in three steps: small, then medium, then large.
 */
public class ShowSinglePhotoFullScreenActivity extends Activity {
	
	/**
	 * Index into the photo list. It stays 0 when the intent has no extras or no "PhotoIndex" key,
	 * because Bundle.getInt defaults to 0. It is kept as a field so onConfigurationChanged can
	 * find the same photo again.
	 */
	private int photoIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_single_photo_full_screen);
		
		Bundle b = this.getIntent().getExtras();
		String photoURL = null;
		if (b != null) {
			photoIndex = b.getInt("PhotoIndex");
			photoURL = b.getString("PhotoURL");
		}
		
		List<Photo> photoList = ((TSIApp) getApplicationContext()).getSharedPhotoList();
		// ShowSinglePhotoActivity hands over one image by "PhotoURL" instead of an index.
		if (photoURL != null) {
			// All three sizes point at the same URL, so the three-pass chain below runs unchanged
			// and loads that one image into each of the three views.
			Photo photoOfURL = new Photo();
			photoOfURL.setUrlForSmall(photoURL);
			photoOfURL.setUrlForMedium(photoURL);
			photoOfURL.setUrlForLarge(photoURL);
			// The one-item list only has index 0. If "PhotoIndex" was also sent as, say, 2, the
			// check below (2 < 1) fails and nothing is loaded.
			photoList = Collections.singletonList(photoOfURL);
		}
		
		// The shared list may be null. An index at or past the end skips all loading, which leaves
		// the layout's views as they are.
		if (photoList != null && photoIndex < photoList.size()) {
			final Photo photo = photoList.get(photoIndex);
			
			if (photo != null) {
				// One options object serves all three passes. It shows a placeholder when a URL is
				// null or empty, caches on disk and in memory, and decodes with an integer
				// subsampling factor to limit bitmap size.
				final DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_placeholder)
				.cacheOnDisc()
				.cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
				
				final ImageViewGestureSupported show_single_photo_full_screen_image_for_small_iv = (ImageViewGestureSupported) findViewById(R.id.show_single_photo_full_screen_image_for_small_iv);
				// This is the first pass. Its listener gets no earlier view, and its completion
				// callback starts the medium pass.
				ImageLoader.getInstance().displayImage(photo.getUrlForSmall(), show_single_photo_full_screen_image_for_small_iv, 
						defaultDisplayImageOptions, 
						new DefaultTSIImageLoadingListener(
								this, 
								show_single_photo_full_screen_image_for_small_iv, 
								new ITSIImageOnLoadingCompleteListener() {
									
									@Override
									public void onLoadingComplete(ImageView view, Bitmap image) {
										final ImageViewGestureSupported show_single_photo_full_screen_image_for_medium_iv = (ImageViewGestureSupported) findViewById(R.id.show_single_photo_full_screen_image_for_medium_iv);
										// This is the medium pass. Its listener is also handed the
										// small view, the stage it follows, and its completion
										// callback starts the large pass.
										ImageLoader.getInstance().displayImage(photo.getUrlForMedium(), show_single_photo_full_screen_image_for_medium_iv, 
												defaultDisplayImageOptions, 
												new DefaultTSIImageLoadingListener(
														ShowSinglePhotoFullScreenActivity.this, 
														show_single_photo_full_screen_image_for_medium_iv, 
														show_single_photo_full_screen_image_for_small_iv,
														new ITSIImageOnLoadingCompleteListener() {
															
															@Override
															public void onLoadingComplete(ImageView view, Bitmap image) {
																final ImageViewGestureSupported show_single_photo_full_screen_image_for_large_iv = (ImageViewGestureSupported) findViewById(R.id.show_single_photo_full_screen_image_for_large_iv);
																// This is the last pass and has no further callback.
																// The medium view is handed over as the stage it
																// follows.
																ImageLoader.getInstance().displayImage(photo.getUrlForLarge(), show_single_photo_full_screen_image_for_large_iv, 
																		defaultDisplayImageOptions, 
																		new DefaultTSIImageLoadingListener(
																				ShowSinglePhotoFullScreenActivity.this, 
																				show_single_photo_full_screen_image_for_large_iv, 
																				show_single_photo_full_screen_image_for_medium_iv));
															}
														}));
									}
								}));
			}
		}
	}
	
	/**
	 * Repeats the onCreate chain for the photo at photoIndex, taken from the shared list, so the
	 * small, medium and large views are loaded again after a handled configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		List<Photo> photoList = ((TSIApp) getApplicationContext()).getSharedPhotoList();
		
		if (photoList != null && photoIndex < photoList.size()) {
			final Photo photo = photoList.get(photoIndex);
			
			if (photo != null) {
				// The options are built again here with the same settings as in onCreate. The
				// anonymous listeners capture both these options and photo, which is why both are
				// declared final.
				final DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_placeholder)
				.cacheOnDisc()
				.cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
				
				final ImageViewGestureSupported show_single_photo_full_screen_image_for_small_iv = (ImageViewGestureSupported) findViewById(R.id.show_single_photo_full_screen_image_for_small_iv);
				ImageLoader.getInstance().displayImage(photo.getUrlForSmall(), show_single_photo_full_screen_image_for_small_iv, 
						defaultDisplayImageOptions, 
						new DefaultTSIImageLoadingListener(
								this, 
								show_single_photo_full_screen_image_for_small_iv, 
								new ITSIImageOnLoadingCompleteListener() {
									
									@Override
									public void onLoadingComplete(ImageView view, Bitmap image) {
										final ImageViewGestureSupported show_single_photo_full_screen_image_for_medium_iv = (ImageViewGestureSupported) findViewById(R.id.show_single_photo_full_screen_image_for_medium_iv);
										ImageLoader.getInstance().displayImage(photo.getUrlForMedium(), show_single_photo_full_screen_image_for_medium_iv, 
												defaultDisplayImageOptions, 
												new DefaultTSIImageLoadingListener(
														ShowSinglePhotoFullScreenActivity.this, 
														show_single_photo_full_screen_image_for_medium_iv, 
														show_single_photo_full_screen_image_for_small_iv,
														new ITSIImageOnLoadingCompleteListener() {
															
															@Override
															public void onLoadingComplete(ImageView view, Bitmap image) {
																final ImageViewGestureSupported show_single_photo_full_screen_image_for_large_iv = (ImageViewGestureSupported) findViewById(R.id.show_single_photo_full_screen_image_for_large_iv);
																ImageLoader.getInstance().displayImage(photo.getUrlForLarge(), show_single_photo_full_screen_image_for_large_iv, 
																		defaultDisplayImageOptions, 
																		new DefaultTSIImageLoadingListener(
																				ShowSinglePhotoFullScreenActivity.this, 
																				show_single_photo_full_screen_image_for_large_iv, 
																				show_single_photo_full_screen_image_for_medium_iv));
															}
														}));
									}
								}));
			}
		}
	}
}
