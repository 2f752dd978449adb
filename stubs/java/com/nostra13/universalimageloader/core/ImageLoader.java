/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images from memory, else the disc cache, else the configured downloader on a thread pool,
 * and hands them to the view and listener on the main thread. init must run first.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	/** Left unescaped in the disc cache key, as PhotoPagerAdapter.sharePhoto encodes it. */
	private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
	private static final ImageLoadingListener NO_LISTENER = new ImageLoadingListener() {
		public void onLoadingStarted() {}
		public void onLoadingComplete(Bitmap loadedImage) {}
		public void onLoadingFailed(FailReason failReason) {}
		public void onLoadingCancelled() {}
	};

	private static ImageLoader instance;

	private ImageLoaderConfiguration configuration;
	private ExecutorService executor;
	/** The URI each view was handed last; an older result for the view is dropped. */
	private final Map<ImageView, String> viewUris = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/** One lock per disc key, so a URI is fetched once even when asked for twice at a time. */
	private final Map<String, Object> keyLocks = new HashMap<String, Object>();

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/** A later call replaces the configuration and its thread pool. */
	public synchronized void init(ImageLoaderConfiguration configuration) {
		// The library instead ignores a second init, with a warning, until destroy is called.
		if (executor != null) {
			executor.shutdown();
		}
		this.configuration = configuration;
		final int priority = configuration.threadPriority;
		BlockingQueue<Runnable> queue;
		if (configuration.tasksProcessingOrder == QueueProcessingType.LIFO) {
			queue = new LinkedBlockingDeque<Runnable>() {
				@Override
				public boolean offer(Runnable task) {
					return offerFirst(task);
				}
			};
		} else {
			queue = new LinkedBlockingQueue<Runnable>();
		}
		executor = new ThreadPoolExecutor(configuration.threadPoolSize,
				configuration.threadPoolSize, 0L, TimeUnit.MILLISECONDS, queue,
				new ThreadFactory() {
					public Thread newThread(Runnable task) {
						Thread thread = new Thread(task, TAG);
						thread.setPriority(priority);
						thread.setDaemon(true);
						return thread;
					}
				});
	}

	/** Uses the configuration's default options. */
	public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
		displayImage(uri, imageView, null, listener);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
			ImageLoadingListener listener) {
		load(uri, imageView, options, listener);
	}

	/** Loads into the caches only, sized to the screen; listener may be null. */
	public void loadImage(Context context, String uri, DisplayImageOptions options,
			ImageLoadingListener listener) {
		// The context is ignored here; the library makes an ImageView from it and displays into
		// that.
		load(uri, null, options, listener);
	}

	public UnlimitedDiscCache getDiscCache() {
		return configuration.discCache;
	}

	private void load(final String uri, final ImageView view, DisplayImageOptions options,
			ImageLoadingListener listener) {
		// Before init, config is null and a non-empty URI fails with NullPointerException; the
		// library throws IllegalStateException instead.
		final ImageLoaderConfiguration config = configuration;
		final DisplayImageOptions opts = options != null ? options : config.defaultDisplayImageOptions;
		final ImageLoadingListener l = listener != null ? listener : NO_LISTENER;
		if (uri == null || uri.length() == 0) {
			if (view != null) {
				viewUris.remove(view);
			}
			l.onLoadingStarted();
			if (view != null && opts.imageForEmptyUri != 0) {
				view.setImageResource(opts.imageForEmptyUri);
			}
			l.onLoadingComplete(null);
			return;
		}
		final String key = Uri.encode(uri, ALLOWED_URI_CHARS);
		DisplayMetrics screen = config.context.getResources().getDisplayMetrics();
		final int width = side(view, true, screen.widthPixels);
		final int height = side(view, false, screen.heightPixels);
		final String memoryKey = key + "_" + width + "x" + height;
		if (view != null) {
			viewUris.put(view, uri);
		}
		l.onLoadingStarted();
		Bitmap cached = config.memoryCache.get(memoryKey);
		if (cached != null) {
			log(config, "From memory: " + uri);
			if (view != null) {
				view.setImageBitmap(cached);
			}
			l.onLoadingComplete(cached);
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				FailReason reason = FailReason.UNKNOWN;
				try {
					bitmap = fetch(config, opts, uri, key, memoryKey, width, height);
				} catch (IOException e) {
					reason = FailReason.IO_ERROR;
					log(config, e + ": " + uri);
				} catch (OutOfMemoryError e) {
					reason = FailReason.OUT_OF_MEMORY;
				} catch (RuntimeException e) {
					log(config, e + ": " + uri);
				}
				final Bitmap result = bitmap;
				final FailReason failReason = reason;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (view != null && !uri.equals(viewUris.get(view))) {
							l.onLoadingCancelled();
						} else if (result == null) {
							l.onLoadingFailed(failReason);
						} else {
							if (view != null) {
								view.setImageBitmap(result);
							}
							l.onLoadingComplete(result);
						}
					}
				});
			}
		});
	}

	/** Worker thread: memory again (another task may have loaded it), disc, then download. */
	private Bitmap fetch(ImageLoaderConfiguration config, DisplayImageOptions opts, String uri,
			String key, String memoryKey, int width, int height) throws IOException {
		Object lock;
		synchronized (keyLocks) {
			lock = keyLocks.get(key);
			if (lock == null) {
				lock = new Object();
				keyLocks.put(key, lock);
			}
		}
		synchronized (lock) {
			WeakMemoryCache memory = config.memoryCache;
			Bitmap bitmap = memory.get(memoryKey);
			if (bitmap != null) {
				return bitmap;
			}
			byte[] data;
			UnlimitedDiscCache disc = config.discCache;
			File file = disc != null ? disc.get(key) : null;
			if (file != null) {
				log(config, "From disc: " + uri);
				data = read(new FileInputStream(file));
			} else {
				log(config, "From network: " + uri);
				data = read(config.imageDownloader.getStream(key));
				if (opts.cacheOnDisc && disc != null) {
					disc.put(key, data);
				}
			}
			bitmap = decode(data, width, height);
			if (bitmap != null && opts.cacheInMemory) {
				if (config.denyCacheImageMultipleSizesInMemory) {
					for (String other : memory.keys()) {
						if (other.substring(0, other.lastIndexOf('_')).equals(key)) {
							memory.remove(other);
						}
					}
				}
				memory.put(memoryKey, bitmap);
			}
			return bitmap;
		}
	}

	/** IN_SAMPLE_INT: halves the image while it still covers width x height. */
	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Steps by powers of two, where the library's IN_SAMPLE_INT divides by min(outWidth /
		// width, outHeight / height). Example: a 1000x1000 image for 300x300 gets 2 here, because
		// 500 still covers 300 and 250 does not; the library gives it 3.
		while (bounds.outWidth / (options.inSampleSize * 2) >= width
				&& bounds.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The view's size, else its layout size, else the screen's. */
	private static int side(ImageView view, boolean isWidth, int screen) {
		if (view == null) {
			return screen;
		}
		int size = isWidth ? view.getWidth() : view.getHeight();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (size <= 0 && params != null) {
			size = isWidth ? params.width : params.height;
		}
		return size > 0 ? size : screen;
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void log(ImageLoaderConfiguration config, String message) {
		if (config.loggingEnabled) {
			Log.d(TAG, message);
		}
	}
}
