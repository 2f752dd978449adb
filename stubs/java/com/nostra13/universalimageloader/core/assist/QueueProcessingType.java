/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.core.assist;

/** Order of queued loads; without it they run first in, first out. */
public enum QueueProcessingType {
	/** Newest request first. */
	LIFO
}
