/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.cache.memory.impl;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Bitmaps held by weak references, so the garbage collector may drop any of them. */
public class WeakMemoryCache {
	private final Map<String, WeakReference<Bitmap>> map = new HashMap<String, WeakReference<Bitmap>>();

	public synchronized Bitmap get(String key) {
		WeakReference<Bitmap> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	public synchronized void put(String key, Bitmap bitmap) {
		map.put(key, new WeakReference<Bitmap>(bitmap));
	}

	public synchronized void remove(String key) {
		map.remove(key);
	}

	public synchronized List<String> keys() {
		return new ArrayList<String>(map.keySet());
	}
}
