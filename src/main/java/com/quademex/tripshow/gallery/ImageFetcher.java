/*
 * loadImage keys each request by path and size, serves hits from the ImageCache at once, and
 * otherwise starts a LoadTask on the thread pool. mTasks links each ImageView to its latest task,
 * so a recycled view given another image cancels the old task and ignores its result. setPauseWork
 * and setExitTasksEarly steer all running tasks through mPauseLock and volatile flags; results are
 * kept only after addImageCache.
 */
package com.quademex.tripshow.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.media.ImageManager;
import com.quademex.tripshow.util.StringUtils;

import java.util.WeakHashMap;

/**
 * Loads photo thumbnails into ImageViews: decodes the photo's file at about imageSize pixels on a
 * worker thread, keeps it in the ImageCache, and shows the loading image meanwhile. Call from the
 * main thread.
 */
public class ImageFetcher {
	private final Resources mResources;
	private final int mImageSize;
	/**
	 * volatile, since worker threads read it while the main thread may attach or drop it.
	 */
	private volatile ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private volatile boolean mExitTasksEarly;
	private boolean mPauseWork;
	private final Object mPauseLock = new Object();
	/**
	 * Weak keys let a view that is no longer referenced drop out with its task; the map is touched
	 * only from loadImage and onPostExecute, both on the main thread.
	 */
	private final WeakHashMap<ImageView, LoadTask> mTasks = new WeakHashMap<ImageView, LoadTask>();

	public ImageFetcher(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	/**
	 * data must be an Image; its thumbPath is shown, or its sourcePath when it has no thumbPath.
	 * 
	 * @throws IllegalArgumentException when data is not an Image or has no path
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (!(data instanceof Image)) {
			throw new IllegalArgumentException("not an Image: " + data);
		}
		Image image = (Image) data;
		String path = StringUtils.isEmpty(image.getThumbPath()) ? image.getSourcePath() : image
				.getThumbPath();
		if (StringUtils.isEmpty(path)) {
			throw new IllegalArgumentException("image has no path");
		}
		// E.g. "/sdcard/a.jpg" at size 200 gives the key "/sdcard/a.jpg@200", so the same file at
		// another size is cached apart.
		String key = path + "@" + mImageSize;
		LoadTask running = mTasks.get(imageView);
		ImageCache cache = mImageCache;
		Bitmap cached = cache == null ? null : cache.get(key);
		// The same key already loading for this view, with nothing cached yet, is left to finish
		// instead of being restarted.
		if (cached == null && running != null && key.equals(running.key)) {
			return;
		}
		if (running != null) {
			// cancel(true) interrupts the worker; a task waiting on mPauseLock then gets
			// InterruptedException and returns null.
			running.cancel(true);
			mTasks.remove(imageView);
		}
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Until setLoadingImage is called, mLoadingBitmap is null and the view is cleared.
		imageView.setImageBitmap(mLoadingBitmap);
		LoadTask task = new LoadTask(key, path, imageView);
		mTasks.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	/**
	 * Uses the cache kept in fm under cacheParams' name (see ImageCache).
	 */
	public void addImageCache(FragmentManager fm, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fm, cacheParams);
	}

	/**
	 * While true, loads wait before decoding (e.g. while the grid is flung).
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				mPauseLock.notifyAll();
			}
		}
	}

	/**
	 * While true, pending loads end without decoding or setting their image.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Waking paused tasks lets them see the flag and end at once instead of waiting.
		setPauseWork(false);
	}

	/**
	 * The cache is in memory only, so there is nothing to write out.
	 */
	public void flushCache() {
	}

	/**
	 * Stops using the cache; the cache itself stays with its activity.
	 */
	public void closeCache() {
		mImageCache = null;
	}

	/**
	 * Empties this fetcher's cache; does nothing before addImageCache.
	 */
	public void clearCache() {
		ImageCache cache = mImageCache;
		if (cache != null) {
			cache.clear();
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		final String key;
		private final String path;
		private final ImageView imageView;

		LoadTask(String key, String path, ImageView imageView) {
			this.key = key;
			this.path = path;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				synchronized (mPauseLock) {
					// The loop rechecks after each wake, since notifyAll wakes every waiter and
					// pausing may have been turned on again.
					while (mPauseWork && !isCancelled()) {
						mPauseLock.wait();
					}
				}
			} catch (InterruptedException e) {
				return null;
			}
			if (isCancelled() || mExitTasksEarly) {
				return null;
			}
			Bitmap bitmap = ImageManager.decodeScaledBitmap(path, mImageSize, mImageSize);
			ImageCache cache = mImageCache;
			if (bitmap != null && cache != null) {
				cache.put(key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A task replaced for this view, or removed by loadImage, must not set its bitmap, as
			// the view now shows another image.
			if (mTasks.get(imageView) != this) {
				return;
			}
			mTasks.remove(imageView);
			if (bitmap != null && !mExitTasksEarly) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
