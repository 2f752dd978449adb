/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;

/** Opens the data of an image; called on the loader's worker threads. */
public abstract class ImageDownloader {
	/**
	 * Returns the image's stream, which the loader reads and closes. Throws IOException when the
	 * image cannot be had.
	 */
	public abstract InputStream getStream(String imageUri) throws IOException;
}
