/*
 * sRequests records the latest url asked for each ImageView; the worker downloads on one of three
 * shared threads and posts the result to the main looper, where it is set only if the view's
 * latest url still matches. The pool and the map are static, so every instance shares them.
 */
package com.quademex.tripshow.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows remote images in ImageViews. The placeholder is shown at once, the image is downloaded and
 * decoded on a worker thread and set on the main thread, unless the view has been given another
 * url meanwhile (list rows are recycled).
 */
public class BitmapManager {
	private static final ExecutorService sPool = Executors.newFixedThreadPool(3);
	/**
	 * Weak keys let views that are no longer used drop out; the wrapper synchronizes every access
	 * so the map can be reached from any thread.
	 */
	private static final Map<ImageView, String> sRequests = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public void loadBitmap(String url, ImageView imageView, Bitmap placeholder) {
		loadBitmap(url, imageView, placeholder, 0, 0);
	}

	/**
	 * As loadBitmap(url, imageView, placeholder), with the image scaled to w x h when both are
	 * positive.
	 */
	public void loadBitmap(final String url, final ImageView imageView, Bitmap placeholder,
			final int w, final int h) {
		// Recorded before the download starts, so a later call for the same view overrides this
		// one's result even if this one finishes last.
		sRequests.put(imageView, url);
		if (placeholder != null) {
			imageView.setImageBitmap(placeholder);
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		sPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = download(url);
				if (bitmap != null && w > 0 && h > 0) {
					// Scaling ignores the aspect ratio: a 400 x 300 image asked for at 100 x 100
					// comes out square.
					bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread, where touching the view is allowed.
						if (result != null && url.equals(sRequests.get(imageView))) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * GETs the url and decodes the body; null on any failure.
	 */
	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status but 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			byte[] data = out.toByteArray();
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
