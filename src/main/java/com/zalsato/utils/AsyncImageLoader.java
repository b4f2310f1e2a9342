package com.zalsato.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images on a shared background pool and hands them to an ImageCallback on the UI
 * thread. Loaded bitmaps are kept per loader in a soft-reference cache keyed by url.
 */
public class AsyncImageLoader {
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Call on the UI thread. A cached bitmap is passed to the callback at once and returned;
	 * otherwise null is returned and the callback runs on the UI thread once the download has
	 * been decoded. A failed download does not call the callback.
	 */
	public Bitmap loadDrawable(final String imageUrl, final ImageView imageView,
			final ImageCallback callback) {
		SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
		if (softReference != null) {
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				callback.imageLoaded(bitmap, imageView, imageUrl);
				return bitmap;
			}
			imageCache.remove(imageUrl);
		}
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = PicUtil.getbitmap(imageUrl);
				if (bitmap != null) {
					handler.post(new Runnable() {
						public void run() {
							imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
							callback.imageLoaded(bitmap, imageView, imageUrl);
						}
					});
				}
			}
		});
		return null;
	}
}
