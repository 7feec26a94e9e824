/*
 * Shows a URL's image in an ImageView, filling a per-instance map on a successful download so that
 * later calls for the same URL set the bitmap at once.
 */
package com.solvemex.gamesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows images from URLs: memory cache, else downloaded on a worker thread and set on the main
 * thread.
 */
public class ImageLoader {

	private final Context context;
	/**
	 * Synchronized because download threads write it while callers read it; entries are removed
	 * only by clearCache.
	 */
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// A null or empty URL leaves the view unchanged and starts no download.
		if (url == null || url.equals("")) return;
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Each cache miss starts its own thread, so two calls for the same URL made before either
		// finishes both download it.
		new Thread(new Runnable() {
			public void run() {
				byte[] data = WebUtil.readToByte(HttpUtils.get(context, "", url, null));
				final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				// A failed download or an undecodable body leaves the view as it was and caches
				// nothing.
				if (bitmap == null) return;
				cache.put(url, bitmap);
				// An ImageView must only be changed on the main thread, which is why the bitmap is
				// posted to the main-looper handler.
				handler.post(new Runnable() {
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	public void clearCache() {
		cache.clear();
	}
}
