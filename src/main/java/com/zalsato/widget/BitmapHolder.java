/*
 * Wraps one replaceable Bitmap reference so the displayed image can be swapped or freed in one
 * place; after recycle it holds null.
 */
package com.zalsato.widget;

import android.graphics.Bitmap;

/**
 * ImageViewTouch 当前显示的图片。recycle 之后持有的图片变为 null。
 */
public class BitmapHolder {

	private Bitmap mBitmap;

	public BitmapHolder(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * 回收持有的图片并放开引用。没有图片时什么也不做。
	 */
	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
