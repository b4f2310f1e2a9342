package com.zalsato.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 看图页面用的 ViewPager，写在布局里。翻页的触摸由 PortPicActivity 的触摸监听决定是否交给它：
 * 图片放大到超出左右边缘时不交，此时拖动的是图片。
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
