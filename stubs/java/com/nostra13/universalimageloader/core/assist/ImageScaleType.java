/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core.assist;

/** How a decoded image is scaled down to its view. */
public enum ImageScaleType {
	/** Subsampled by a power of two while the image still covers the target size. */
	IN_SAMPLE_INT
}
