/*
 * One static helper for path text.
 */
package com.quademex.tripshow.util;

/**
 * File path helpers.
 */
public class FileUtils {

	/**
	 * The last part of a path, after its last '/'; e.g. "/sdcard/a/trip1.amr" gives "trip1.amr".
	 * Null or empty gives "".
	 */
	public static String getFileName(String path) {
		if (path == null || path.length() == 0) {
			return "";
		}
		// With no '/', lastIndexOf gives -1, so the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
