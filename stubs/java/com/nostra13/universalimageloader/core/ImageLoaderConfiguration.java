/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

/** Settings of ImageLoader.init. Unset values get the defaults below; no disc cache by default. */
public final class ImageLoaderConfiguration {
	Context context;
	/**
	 * The library's default is a size-limited memory cache, not a WeakMemoryCache.
	 */
	WeakMemoryCache memoryCache = new WeakMemoryCache();
	int threadPriority = Thread.NORM_PRIORITY - 1;
	/** Recorded only: a weak memory cache has no size cap. */
	int memoryCacheSize;
	/**
	 * Null unless set; the library defaults to an UnlimitedDiscCache in the app's cache directory.
	 */
	UnlimitedDiscCache discCache;
	ImageDownloader imageDownloader = new URLConnectionImageDownloader(5 * 1000, 20 * 1000);
	int threadPoolSize = 3;
	/** One decoded size per URI in memory: a new size replaces the others. */
	boolean denyCacheImageMultipleSizesInMemory;
	/** Used by displayImage calls without options. */
	DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder().build();
	/** Null means first in, first out. */
	QueueProcessingType tasksProcessingOrder;
	/** Logs where each image came from (tag ImageLoader). */
	boolean loggingEnabled;

	private ImageLoaderConfiguration() {
	}

	public static class Builder {
		private final ImageLoaderConfiguration config = new ImageLoaderConfiguration();

		public Builder(Context context) {
			config.context = context.getApplicationContext();
		}

		public Builder memoryCache(WeakMemoryCache memoryCache) {
			config.memoryCache = memoryCache;
			return this;
		}

		public Builder threadPriority(int threadPriority) {
			config.threadPriority = threadPriority;
			return this;
		}

		public Builder memoryCacheSize(int memoryCacheSize) {
			config.memoryCacheSize = memoryCacheSize;
			return this;
		}

		public Builder discCache(UnlimitedDiscCache discCache) {
			config.discCache = discCache;
			return this;
		}

		/** The last one set is used. */
		public Builder imageDownloader(ImageDownloader imageDownloader) {
			config.imageDownloader = imageDownloader;
			return this;
		}

		public Builder threadPoolSize(int threadPoolSize) {
			config.threadPoolSize = threadPoolSize;
			return this;
		}

		public Builder denyCacheImageMultipleSizesInMemory() {
			config.denyCacheImageMultipleSizesInMemory = true;
			return this;
		}

		public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
			config.defaultDisplayImageOptions = options;
			return this;
		}

		public Builder tasksProcessingOrder(QueueProcessingType tasksProcessingOrder) {
			config.tasksProcessingOrder = tasksProcessingOrder;
			return this;
		}

		public Builder enableLogging() {
			config.loggingEnabled = true;
			return this;
		}

		public ImageLoaderConfiguration build() {
			// Returns the one shared object, so later builder calls still change it; the library's
			// build makes a new configuration.
			return config;
		}
	}
}
