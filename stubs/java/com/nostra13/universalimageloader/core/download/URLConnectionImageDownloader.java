/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core.download;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Downloads http and https images with HttpURLConnection (the JVM's proxy settings apply). */
public class URLConnectionImageDownloader extends ImageDownloader {
	private final int connectTimeout;
	private final int readTimeout;

	public URLConnectionImageDownloader(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/** Any answer other than 2xx is an IOException. */
	@Override
	public InputStream getStream(String imageUri) throws IOException {
		URLConnection connection = new URL(imageUri).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			// Only http and https are opened here; the library's downloader also reads file URIs
			// from disc.
			throw new IOException("Not an http or https URL: " + imageUri);
		}
		HttpURLConnection http = (HttpURLConnection) connection;
		http.setConnectTimeout(connectTimeout);
		http.setReadTimeout(readTimeout);
		int code = http.getResponseCode();
		if (code / 100 != 2) {
			http.disconnect();
			throw new IOException("HTTP " + code + " for " + imageUri);
		}
		return new BufferedInputStream(http.getInputStream());
	}
}
