/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/** How one display is done. Built with Builder; read by ImageLoader. */
public final class DisplayImageOptions {
	/** Drawable shown for a null or empty URI; 0 shows nothing. */
	int imageForEmptyUri;
	boolean cacheOnDisc;
	boolean cacheInMemory;
	/** Recorded only: IN_SAMPLE_INT, the one scale type, is always applied. */
	ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_INT;

	private DisplayImageOptions() {
	}

	public static class Builder {
		private final DisplayImageOptions options = new DisplayImageOptions();

		public Builder showImageForEmptyUri(int imageRes) {
			options.imageForEmptyUri = imageRes;
			return this;
		}

		public Builder cacheOnDisc() {
			options.cacheOnDisc = true;
			return this;
		}

		public Builder cacheInMemory() {
			options.cacheInMemory = true;
			return this;
		}

		public Builder imageScaleType(ImageScaleType imageScaleType) {
			options.imageScaleType = imageScaleType;
			return this;
		}

		public DisplayImageOptions build() {
			// Returns the builder's own object, so later builder calls still change it; the
			// library's build makes a new DisplayImageOptions.
			return options;
		}
	}
}
