/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core.assist;

/** Why an image did not load. */
public enum FailReason {
	/** Download or disc read failed, or the server answered other than 2xx. */
	IO_ERROR,
	/** No memory to decode the image. */
	OUT_OF_MEMORY,
	/** The data could not be decoded, or anything else went wrong. */
	UNKNOWN
}
