/*
 * Subclass of the library's URLConnectionImageDownloader whose only change is the pair of timeouts
 * it hands to the parent constructor.
 */
package cn.bratatro.tsi.common;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

/**
 * The downloader every image goes through. Images are http or https URLs, opened with
 * HttpURLConnection (5 s to connect, 20 s to read); an answer other than 2xx fails the load.
 */
public class ExtendedImageDownloader extends URLConnectionImageDownloader {

	public ExtendedImageDownloader(Context context) {
		// The parent takes milliseconds, so these are 5000 and 20000.
		super(5 * 1000, 20 * 1000);
	}
}
