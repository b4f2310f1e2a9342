/*
 * ImageViewTouch subclass that keeps its own hasBitmap flag, false at creation and read or set
 * through the overridden accessors.
 */
package com.zalsato.widget;

import android.content.Context;

public class SImageView extends ImageViewTouch {

	private boolean hasBitmap = false;

	public SImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isHasBitmap() {
		return hasBitmap;
	}

	@Override
	public void setHasBitmap(boolean hasBitmap) {
		this.hasBitmap = hasBitmap;
	}
	
}
