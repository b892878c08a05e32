/*
 * A single static helper that scales a bitmap with a Matrix.
 */
package com.quademex.tripshow.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap transformations.
 */
public class ImageUtils {

	/**
	 * A copy of bitmap scaled to exactly w x h (the aspect ratio may change). Null gives null.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// E.g. 400 x 200 to 100 x 100 scales x by 0.25 and y by 0.5.
		matrix.postScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
