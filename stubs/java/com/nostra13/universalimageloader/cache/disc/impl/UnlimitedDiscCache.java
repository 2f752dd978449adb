/*
 * Stand-in for the 1.7-era Universal Image Loader, written for this project; not the library.
 */
package com.nostra13.universalimageloader.cache.disc.impl;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Image files in one folder, named by the generator, never removed. */
public class UnlimitedDiscCache {
	private final File cacheDir;
	private final FileNameGenerator fileNameGenerator;

	public UnlimitedDiscCache(File cacheDir, FileNameGenerator fileNameGenerator) {
		this.cacheDir = cacheDir;
		this.fileNameGenerator = fileNameGenerator;
	}

	/** The cached file of the key, or null while it is not on disc. */
	public File get(String key) {
		File file = new File(cacheDir, fileNameGenerator.generate(key));
		// Returns null while the file is absent; the library's get returns the File whether or not
		// it exists.
		return file.isFile() ? file : null;
	}

	/** Stores the bytes under the key; written aside first so get never sees half a file. */
	public void put(String key, byte[] data) throws IOException {
		cacheDir.mkdirs();
		File file = new File(cacheDir, fileNameGenerator.generate(key));
		File tmp = new File(cacheDir, file.getName() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("Cannot write " + file);
		}
	}
}
