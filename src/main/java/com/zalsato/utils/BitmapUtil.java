package com.zalsato.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

	/**
	 * Decodes the drawable resource resId and scales it to width x height.
	 */
	public static Bitmap ReadBitmapById(Context context, int resId, int width,
			int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
