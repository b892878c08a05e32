/*
 * ImageFetcher obtains a cache through getInstance and then reads and writes bitmaps by key.
 * sizeOf reports each entry in KB, so memCacheSize from ImageCacheParams is a KB budget; once the
 * total passes it, the least recently used entries are evicted.
 */
package com.quademex.tripshow.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * Memory cache of decoded thumbnails, sized in kilobytes. One cache per unique name is kept in a
 * retained fragment of the activity, so it outlives the activity being recreated.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	private final LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// E.g. a 200 x 200 ARGB_8888 bitmap is 160000 bytes, so it costs 156; the floor of
				// 1 keeps tiny bitmaps from costing nothing.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/**
	 * The cache kept in fm under params' unique name; made on first use.
	 */
	static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
		String tag = TAG + params.uniqueName;
		// The tag includes the unique name, so two params with the same name share one cache.
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			// commitAllowingStateLoss lets the add go through even after the activity's state was
			// saved, where commit would throw.
			fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		// A retained fragment keeps its cache across a configuration change; a new one, or one
		// that comes back without it, gets a fresh cache here.
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(params);
		}
		return fragment.cache;
	}

	Bitmap get(String key) {
		return mMemoryCache.get(key);
	}

	void put(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	void clear() {
		mMemoryCache.evictAll();
	}

	/**
	 * Settings of a cache: its unique name and its memory size (5 MB unless set).
	 */
	public static class ImageCacheParams {
		final String uniqueName;
		int memCacheSize = 5 * 1024;

		/**
		 * The context is not needed by a memory cache; uniqueName tells caches apart.
		 */
		public ImageCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
		}

		/**
		 * Sets the memory size to a share of the VM's maximum heap, from 0.01 to 0.8.
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("percent must be between 0.01 and 0.8");
			}
			// E.g. 0.25 of a 64 MB heap: 0.25 * 67108864 / 1024 = 16384 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/**
	 * Holds a cache across activity recreation.
	 */
	public static class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
