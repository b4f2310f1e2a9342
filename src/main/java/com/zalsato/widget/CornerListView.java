/*
 * Measures with an AT_MOST height of Integer.MAX_VALUE >> 2, the largest size a MeasureSpec can
 * carry next to its two mode bits, so ListView reports the height of all its rows.
 */
package com.zalsato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 设置页用的列表。高度撑开到显示全部行，放在可滚动的页面里不会只显示一部分。
 */
public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 不限高度地量一次，列表就有全部行的高度
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
