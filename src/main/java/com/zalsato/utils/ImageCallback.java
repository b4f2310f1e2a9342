/*
 * Callback that receives a loaded bitmap with its target ImageView and source URL.
 */
package com.zalsato.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 数据显示回调
 */
public interface ImageCallback {
	public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl);
}
