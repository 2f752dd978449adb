/*
 * Builds disc-cache file names for the image loader from nothing but the URI text: a fixed-width
 * hash, then the URI's extension appended only when it looks like a short file type.
 */
package cn.bratatro.tsi.common;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * Names a cached image after its URI: the MD5 of the URI plus the extension of the URI's last path
 * segment (.jpg, .png...), so a URI always gets the same file and a shared file keeps its type.
 */
public class TSIImageLoaderFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		String hash;
		try {
			// The URI's UTF-8 bytes are hashed. Java requires every platform to support MD5 and
			// UTF-8, so the two checked exceptions below cannot occur and are rethrown unchecked.
			byte[] digest = MessageDigest.getInstance("MD5").digest(imageUri.getBytes("UTF-8"));
			// Signum 1 reads the digest as a positive number, and %032x pads with leading zeros,
			// so the hash is always 32 hex digits even when the digest starts with zero bytes.
			hash = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}

		// Extension of the last path segment, without query or fragment; none if it has no short one
		String name = imageUri.replaceFirst("[?#].*$", "");
		// With no slash, lastIndexOf gives -1 and the whole string is kept.
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
			return hash + name.substring(dot);
		}
		return hash;
	}
}
