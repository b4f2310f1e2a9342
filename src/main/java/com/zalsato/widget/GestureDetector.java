package com.zalsato.widget;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 单击、双击、拖动的识别，交给系统的 GestureDetector 去做。
 * 双击回调也会送到监听器。
 */
public class GestureDetector {

	/**
	 * 所有回调默认什么也不做，按需覆盖。
	 */
	public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
	}

	private final android.view.GestureDetector mDetector;

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		// 监听器同时实现了双击接口，系统的 GestureDetector 会一并注册
		mDetector = new android.view.GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		return mDetector.onTouchEvent(ev);
	}
}
