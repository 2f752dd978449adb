/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.cache.disc.naming;

/** Names the disc cache file of an image. */
public interface FileNameGenerator {
	/** Returns the file name for the cache key (the encoded image URI). */
	String generate(String imageUri);
}
