package com.zalsato.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows images through the ImageLoader set up in MyApplication.
 */
public class AsynImageSetter {
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * Loads url into view in the background. A placeholder other than 0 is shown while loading
	 * and when the load fails.
	 */
	public void showImageAsyn(ImageView view, String url, int placeholder) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true);
		if (placeholder != 0) {
			builder.showImageOnLoading(placeholder)
					.showImageForEmptyUri(placeholder)
					.showImageOnFail(placeholder);
		}
		mImageLoader.displayImage(url, view, builder.build());
	}
}
