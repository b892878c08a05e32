/*
 * Static helpers: decodeScaledBitmap reads only the bounds first to pick a power-of-two
 * inSampleSize, then decodes; getRotatedBitmap turns an already decoded bitmap by its file's EXIF
 * orientation.
 */
package com.quademex.tripshow.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Decodes image files at a reduced size and turns them upright.
 */
public class ImageManager {

	/**
	 * Decodes the file, subsampled by the largest power of two that keeps it at least w x h. Null
	 * when the file is missing or cannot be decoded.
	 */
	public static Bitmap decodeScaledBitmap(String path, int w, int h) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
		// outHeight; an undecodable file leaves them at -1, so sample stays 1.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (w > 0 && h > 0) {
			// E.g. 4000 x 3000 for 200 x 200: halving gives 2, 4 and 8, and stops before 16
			// because 3000 / 16 = 187 < 200, so the file decodes at 1/8, 500 x 375.
			while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
				sample *= 2;
			}
		}
		// Fresh options so inJustDecodeBounds is off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * As decodeScaledBitmap, for a file on the external storage (e.g. a camera output).
	 */
	public static Bitmap decodeScaledBitmapFromSdCard(String path, int w, int h) {
		return decodeScaledBitmap(path, w, h);
	}

	/**
	 * Rotates bitmap by the orientation in the EXIF data of the file at path (90, 180 or 270
	 * degrees). The bitmap itself is returned when no turn is needed or the file has no EXIF data.
	 */
	public static Bitmap getRotatedBitmap(String path, Bitmap bitmap) {
		if (bitmap == null || path == null) {
			return bitmap;
		}
		int degrees;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				return bitmap;
			}
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For 90 and 270 degrees the result has width and height swapped; filtering smooths the
		// rotated pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
