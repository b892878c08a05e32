// Stand-in for FinalBitmap of the afinal library (net.tsz.afinal), which no package registry serves:
// a local file is decoded at the asked size and set at once; an http uri goes to Universal Image
// Loader. Only what the app calls is here.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;
import java.util.WeakHashMap;

public class FinalBitmap {
	private final Context context;
	private boolean recycleImmediately;
	// the bitmaps this instance decoded and set, by view, for recycleImmediately
	private final Map<ImageView, Bitmap> shown = new WeakHashMap<ImageView, Bitmap>();

	private FinalBitmap(Context context) {
		this.context = context.getApplicationContext();
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	// when true, the bitmap this instance set on a view is recycled once the view gets a new one
	public FinalBitmap configRecycleImmediately(boolean recycle) {
		recycleImmediately = recycle;
		return this;
	}

	public void display(ImageView view, String uri, int width, int height) {
		display(view, uri, width, height, null, null);
	}

	public void display(ImageView view, String uri, int width, int height, Bitmap loading, Bitmap failed) {
		if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
			DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true);
			if (loading != null)
				options.showImageOnLoading(new BitmapDrawable(context.getResources(), loading));
			if (failed != null)
				options.showImageOnFail(new BitmapDrawable(context.getResources(), failed));
			ImageLoader.getInstance().displayImage(uri, view, options.build());
			return;
		}
		// This stub decodes a local file on the calling thread and sets it at once, so the loading
		// bitmap is never shown for it. afinal instead loads images in a background task through
		// its own caches.
		Bitmap bitmap = uri == null || uri.length() == 0 ? null : decode(uri, width, height);
		if (bitmap == null) {
			if (failed != null)
				view.setImageBitmap(failed);
			return;
		}
		view.setImageBitmap(bitmap);
		Bitmap old = shown.put(view, bitmap);
		if (recycleImmediately && old != null && old != bitmap)
			old.recycle();
	}

	// the largest power-of-two step that keeps the image at least width x height
	private static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
