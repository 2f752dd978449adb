/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;

/** Callbacks of one load, all on the main thread. */
public interface ImageLoadingListener {
	void onLoadingStarted();

	/** Also called with null for an empty URI. */
	void onLoadingComplete(Bitmap loadedImage);

	void onLoadingFailed(FailReason failReason);

	/** The view was handed another URI before this image arrived. */
	void onLoadingCancelled();
}
